/*
 * Runnable that shows dialog 2 on a Radio63378 screen with track info taken from the AudioItem
 * alone. Title and description are copied from the item, while artist, album, year and shoutcast
 * become empty strings.
 */
package con.tube.video.download.mp3.music.fun;

final class
    Radio63378ShowItemInfo
        implements Runnable
{
    Radio63378ShowItemInfo
        (Radio63378 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        // The pending item and infoTask are both cleared before the fields are filled.
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist
            = owner.trackInfoAlbum
            = owner.trackInfoYear
            = owner.trackInfoShoutcast
            = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Comes last, after every track info field and showingTrackInfo are set.
        owner.showDialog(2);
    }

    final Radio63378 owner;
    final AudioItem item;
}
