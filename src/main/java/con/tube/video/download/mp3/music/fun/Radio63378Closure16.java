package con.tube.video.download.mp3.music.fun;

final class
    Radio63378Closure16
        implements InfoListener
{
    Radio63378Closure16
        (Radio63378 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(InfoResult result) {
        radio.removeDialog(3);
        Radio63378.access$5000(radio);
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist
                = radio.trackInfoAlbum
                = radio.trackInfoYear
                = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio63378.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio63378.access$5200(radio);
        radio.showDialog(2);
    }

    final Radio63378 radio;
    final AudioItem item;
}
