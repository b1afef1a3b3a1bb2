/*
 * A loaded TrackMetadata is passed with the item to Radio68227.showTrackInfo. For ERROR_NO_PAGE or
 * ERROR_BAD_PAGE the url is stored in owner.lastBadHtml. Any other code reaches the default branch
 * and changes nothing.
 */
package con.tube.video.download.mp3.music.fun;


/**
 * Receives the results of a track lookup started for an item.
 */
final class Radio68227MetadataListener implements MetadataTask.LookupListener {
	final Radio68227 owner;
	final AudioItem item;

	Radio68227MetadataListener(Radio68227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupError(String url, int code) {
		switch(code) {
		case MetadataTask.ERROR_NO_PAGE:
		case MetadataTask.ERROR_BAD_PAGE:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
