/*
 * Runnable that shows dialog 2 on a Radio63380 screen from the AudioItem alone. Title and
 * description are copied from the item. Artist, album, year and shoutcast are emptied, and
 * pendingTrackItem and infoTask are cleared.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63380ShowItemInfo implements Runnable
{
  
  Radio63380ShowItemInfo(Radio63380 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.pendingTrackItem = null;
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist =  "";
    owner.trackInfoAlbum =  "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // Shown last, once all fields and showingTrackInfo are set.
    owner.showDialog(2);
  }
  
  final AudioItem item;

  final Radio63380 owner;
}
