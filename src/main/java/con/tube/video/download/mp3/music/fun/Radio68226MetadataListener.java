/*
 * Passes one metadata lookup result to its Radio68226 screen. A loaded track goes with the item to
 * showTrackInfo. ERROR_NO_PAGE and ERROR_BAD_PAGE record the url in owner.lastBadHtml, and other
 * codes match no case.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio68226MetadataListener implements MetadataTask.LookupListener
{

	Radio68226MetadataListener(Radio68226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupError(String url, int code)
	{
		switch (code)
		{
		case MetadataTask.ERROR_NO_PAGE: 
		case MetadataTask.ERROR_BAD_PAGE: 
			owner.lastBadHtml = url;
			break;
		}
	}

	final Radio68226 owner;
	final AudioItem item;
}
