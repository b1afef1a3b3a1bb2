package con.tube.video.download.mp3.music.fun;

final class Radio63381Closure17
        implements Runnable {
    private final Radio63381 radio;
    private final AudioItem item;

    Radio63381Closure17(Radio63381 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio63381.access$5000(radio);
        Radio63381.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio63381.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
