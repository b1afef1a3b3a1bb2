package con.tube.video.download.mp3.music.fun;

final class Radio68592MetadataListener implements MetadataTask.LookupListener {
    final Radio68592 owner;
    final AudioItem item;

    Radio68592MetadataListener(final Radio68592 radio, final AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }
    @Override
    public final void onMetadataLoaded(final TrackMetadata result) {
        owner.showTrackInfoDialog(item, result);
    }
    @Override
    public final void onLookupError(final String msg, final int errorCode) {
        switch(errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = msg;
                break;
            default:
                break;
        }
    }


}
