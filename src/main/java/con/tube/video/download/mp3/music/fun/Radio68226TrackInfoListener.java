package con.tube.video.download.mp3.music.fun;

final class Radio68226TrackInfoListener implements InfoListener
{

	Radio68226TrackInfoListener(Radio68226 radio68226, AudioItem audioitem)
	{
		radio1 = radio68226;
		item = audioitem;
	}

	@Override
	public final void onResult(InfoResult inforesult)
	{
		radio1.removeDialog(3);
		radio1.pendingTrackItem = null;
		radio1.trackInfoTitle = item.title;
		if (inforesult != null)
		{
			radio1.trackInfoArtist = inforesult.artist;
			radio1.trackInfoAlbum = inforesult.album;
			radio1.trackInfoYear = inforesult.year;
		} else
		{
			radio1.trackInfoArtist = "";
			radio1.trackInfoAlbum = "";
			radio1.trackInfoYear = "";
		}
		radio1.trackInfoShoutcast = "";
		radio1.trackInfoDescription = item.description;
		radio1.trackInfoScrollY = 0;
		radio1.showingTrackInfo = true;
		radio1.trackInfoTask = null;
		radio1.showDialog(2);
	}

	final Radio68226 radio1;
	final AudioItem item;
}
