package con.tube.video.download.mp3.music.fun;

final class Radio68226ShowItemInfo implements Runnable
{

	Radio68226ShowItemInfo(Radio68226 radio68226, AudioItem audioitem)
	{
		radio1 = radio68226;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio1.removeDialog(3);
		radio1.pendingTrackItem = null;
		radio1.trackInfoTask = null;
		radio1.trackInfoTitle = item.title;
		radio1.trackInfoArtist = "";
		radio1.trackInfoAlbum = "";
		radio1.trackInfoYear = "";
		radio1.trackInfoShoutcast = "";
		radio1.trackInfoDescription = item.description;
		radio1.trackInfoScrollY = 0;
		radio1.showingTrackInfo = true;
		radio1.showDialog(2);
	}

	final Radio68226 radio1;
	final AudioItem item;
}
