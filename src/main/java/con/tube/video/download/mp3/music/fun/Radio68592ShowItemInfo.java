/*
 * Shows dialog 2 from the item alone. It clears the pending item and task, takes title and
 * description from the item, and blanks artist, album, year and shoutcast.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio68592ShowItemInfo implements Runnable {
    final Radio68592 owner;
    final AudioItem item;

    Radio68592ShowItemInfo(final Radio68592 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Blank strings rather than stale values keep fields from a previous track out of this
        // one.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
