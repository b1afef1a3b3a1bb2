package con.tube.video.download.mp3.music.fun;

final class
    Radio63378ShowItemInfo
        implements Runnable
{
    Radio63378ShowItemInfo
        (Radio63378 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist
            = radio.trackInfoAlbum
            = radio.trackInfoYear
            = radio.trackInfoShoutcast
            = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio63378 radio;
    final AudioItem item;
}
