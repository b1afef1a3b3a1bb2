/*
 * Finishes a track info request for one AudioItem on a Radio63379 screen. It removes dialog 3,
 * clears pendingTrackItem, and fills the owner's title, artist, album, year, shoutcast and
 * description fields. Last it clears trackInfoTask and shows dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63379TrackInfoListener implements InfoListener {
    final Radio63379 owner;
    final AudioItem item;

    Radio63379TrackInfoListener(final Radio63379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
	@Override
    public final void onResult(final InfoResult result) {
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;

        // If no result arrived, artist, album and year become empty strings, so none of them is
        // left null.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
        // Opens only once every field and showingTrackInfo hold their new values.
        this.owner.showDialog(2);
    }
}
