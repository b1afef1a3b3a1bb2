/*
 * Runnable that opens dialog 2 on a Radio63379 screen using only what the AudioItem holds. It
 * first removes dialog 3 and clears pendingTrackItem and trackInfoTask. It then copies title and
 * description from the item and blanks artist, album, year and shoutcast.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63379ShowItemInfo implements Runnable {
    final Radio63379 owner;
    final AudioItem item;

    Radio63379ShowItemInfo(final Radio63379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
	@Override 
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        // The task reference is dropped before the fields are filled and before dialog 2 is shown.
        this.owner.trackInfoTask = null;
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
