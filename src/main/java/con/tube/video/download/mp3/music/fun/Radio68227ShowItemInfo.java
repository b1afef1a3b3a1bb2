/*
 * Runnable for a Radio68227 screen that removes dialog 3 and clears pendingItem and pendingTask.
 * It copies title and description from the item and sets artist, album, year and shoutcast to
 * empty strings. It then resets trackInfoScrollY to 0 and sets showingTrackInfo before opening
 * dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

/**
 * Shows the track info dialog for an item without looked-up info.
 */
final class Radio68227ShowItemInfo implements Runnable {
	final Radio68227 owner;
	final AudioItem item;

	Radio68227ShowItemInfo(Radio68227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Shown only after every track info field and showingTrackInfo have been assigned.
		owner.showDialog(2);
	}
}
