package con.tube.video.download.mp3.music.fun;

final class Radio68226MetadataListener implements MetadataTask.LookupListener
{

	Radio68226MetadataListener(Radio68226 radio68226, AudioItem audioitem)
	{
		radio1 = radio68226;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		radio1.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onLookupError(String s, int i)
	{
		switch (i)
		{
		case -3: 
		case -1: 
			radio1.lastBadHtml = s;
			break;
		}
	}

	final Radio68226 radio1;
	final AudioItem item;
}
