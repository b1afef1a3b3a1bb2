package con.tube.video.download.mp3.music.fun;

/**
 * Fills in and shows the track info dialog once the info for an item is available.
 */
final class Radio68227Closure16 implements InfoListener {
	final Radio68227 owner;
	final AudioItem item;

	Radio68227Closure16(Radio68227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(InfoResult result) {
		owner.removeDialog(3);
		Radio68227.access$5000(owner);

		owner.trackInfoTitle = item.title;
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

		Radio68227.access$4800(owner);
		owner.showingTrackInfo = true;

		Radio68227.access$5200(owner);
		owner.showDialog(2);
	}
}
