package con.tube.video.download.mp3.music.fun;

final class Radio63381MetadataListener
        implements MetadataTask.LookupListener {
    private final Radio63381 radio;
    private final AudioItem item;

    Radio63381MetadataListener(Radio63381 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupError(String lastHtml, int lookupStatus) {
        switch (lookupStatus) {
            case -3:
            case -1: {
                radio.lastBadHtml = lastHtml;
                break;
            }
            default:
                break;
        }
    }
}
