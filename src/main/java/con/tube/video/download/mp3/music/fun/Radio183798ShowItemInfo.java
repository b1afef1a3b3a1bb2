/*
 * Runnable that shows dialog 2 with track info built from the AudioItem alone. Artist, album, year
 * and shoutcast are emptied, while title and description come from the item.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio183798ShowItemInfo implements Runnable {
    final Radio183798 owner;
    final AudioItem item;

    Radio183798ShowItemInfo(Radio183798 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        // Unlike Radio183798TrackInfoListener, the task is cleared here before the fields are filled.
        this.owner.trackInfoLoader = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
