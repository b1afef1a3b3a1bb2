package con.tube.video.download.mp3.music.fun;

final class Radio68226Closure15 implements MetadataTask.LookupListener
{

	Radio68226Closure15(Radio68226 radio68226, AudioItem audioitem)
	{
		radio1 = radio68226;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		Radio68226.access$2900(radio1, item, trackmetadata);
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
