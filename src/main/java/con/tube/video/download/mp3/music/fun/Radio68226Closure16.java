package con.tube.video.download.mp3.music.fun;

final class Radio68226Closure16 implements InfoListener
{

	Radio68226Closure16(Radio68226 radio68226, AudioItem audioitem)
	{
		radio1 = radio68226;
		item = audioitem;
	}

	@Override
	public final void onResult(InfoResult inforesult)
	{
		radio1.removeDialog(3);
		Radio68226.access$5000(radio1);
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
		Radio68226.access$4800(radio1);
		radio1.showingTrackInfo = true;
		Radio68226.access$5200(radio1);
		radio1.showDialog(2);
	}

	final Radio68226 radio1;
	final AudioItem item;
}
