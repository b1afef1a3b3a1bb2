package con.tube.video.download.mp3.music.fun;

/**
 * Shows the track info dialog for an item without looked-up info.
 */
final class Radio68227Closure17 implements Runnable {
	final Radio68227 owner;
	final AudioItem item;

	Radio68227Closure17(Radio68227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio68227.access$5000(owner);
		Radio68227.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio68227.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
