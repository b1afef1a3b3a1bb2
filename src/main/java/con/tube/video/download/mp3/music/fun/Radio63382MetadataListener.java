package con.tube.video.download.mp3.music.fun;

final class  Radio63382MetadataListener implements MetadataTask.LookupListener {
    final Radio63382 activity;
    final AudioItem item;

    Radio63382MetadataListener(Radio63382 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onLookupError(final String html, final int error) {
        switch (error) {
        case -1:
        case -3:
            activity.lastBadHtml = html;
            break;
            
        default:
            break;
        }
    }

}
