/*
 * Runnable that shows dialog 2 on a Radio63382 screen using only the AudioItem. It clears
 * trackInfoItem and trackInfoTask, copies title and description from the item, and sets artist,
 * album, year and shoutcast to empty strings.
 */
package con.tube.video.download.mp3.music.fun;

final class  Radio63382ShowItemInfo implements Runnable {
    final Radio63382 owner;
    final AudioItem item;

    Radio63382ShowItemInfo(Radio63382 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTask = null;
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        
        // Comes after all track info fields and showingTrackInfo are set.
        owner.showDialog(2);
    }

}
