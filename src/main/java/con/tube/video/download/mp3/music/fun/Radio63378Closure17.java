package con.tube.video.download.mp3.music.fun;

final class
    Radio63378Closure17
        implements Runnable
{
    Radio63378Closure17
        (Radio63378 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio63378.access$5000(radio);
        Radio63378.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist
            = radio.trackInfoAlbum
            = radio.trackInfoYear
            = radio.trackInfoShoutcast
            = "";
        radio.trackInfoDescription = item.description;
        Radio63378.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio63378 radio;
    final AudioItem item;
}
