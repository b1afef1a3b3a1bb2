package con.tube.video.download.mp3.music.fun;

final class
    Radio63378MetadataListener
        implements MetadataTask.LookupListener
{
    Radio63378MetadataListener
        (Radio63378 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String errText, int errCode)
    {
        switch (errCode) {
            case -3:
            case -1:
                radio.lastBadHtml = errText;
                break;
            default:
                break;
        }
    }

    final Radio63378 radio;
    final AudioItem item;
}
