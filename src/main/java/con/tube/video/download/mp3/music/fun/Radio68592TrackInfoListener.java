/*
 * Takes an InfoListener result for one item and fills the owner's track-info fields. It removes
 * dialog 3 and clears pendingTrackItem and trackInfoTask before showing dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio68592TrackInfoListener implements InfoListener {
    final Radio68592 owner;
    final AudioItem item;

    Radio68592TrackInfoListener(final Radio68592 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(final InfoResult result) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result gives blank artist, album and year, so values from an earlier track never
        // stay in the fields.
        if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
