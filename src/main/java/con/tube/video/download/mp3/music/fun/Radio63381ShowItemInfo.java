/*
 * Runnable that opens dialog 2 on a Radio63381 screen with info drawn only from the AudioItem.
 * Title and description come from the item, while artist, album, year and shoutcast are blanked.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63381ShowItemInfo
        implements Runnable {
    private final Radio63381 owner;
    private final AudioItem item;

    Radio63381ShowItemInfo(Radio63381 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        // The pending item and trackInfoTask are cleared before any field is written.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Shown after every track info field and showingTrackInfo have been assigned.
        owner.showDialog(2);
    }
}
