package con.tube.video.download.mp3.music.fun;

final class
    Radio63378TrackInfoListener
        implements InfoListener
{
    Radio63378TrackInfoListener
        (Radio63378 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(InfoResult result) {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }

    final Radio63378 radio;
    final AudioItem item;
}
