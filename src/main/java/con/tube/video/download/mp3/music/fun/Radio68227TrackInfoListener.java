/*
 * Copies the item's title and description and the looked-up artist, album and year into the
 * owner's track-info fields. It then removes dialog 3 and shows dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

/**
 * Fills in and shows the track info dialog once the info for an item is available.
 */
final class Radio68227TrackInfoListener implements InfoListener {
	final Radio68227 owner;
	final AudioItem item;

	Radio68227TrackInfoListener(Radio68227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(InfoResult result) {
		owner.removeDialog(3);
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to blank strings
		// so nothing carries over from an earlier track.
		if(result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Resets the stored scroll offset so the info opens at its start.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingTask = null;
		owner.showDialog(2);
	}
}
