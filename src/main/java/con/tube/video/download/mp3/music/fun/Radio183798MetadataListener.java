/*
 * Receives the result of a metadata lookup for one AudioItem. A resolved track is passed with
 * owner and item to Radio183798.showTrackInfo. An error message is kept in owner.lastBadHtml
 * only for codes -3 and -1; other codes are dropped.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio183798MetadataListener implements MetadataTask.LookupListener {
    final Radio183798 owner;
    final AudioItem item;

    Radio183798MetadataListener(Radio183798 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLookupError(String url, int code) {
        switch (code) {
            case MetadataTask.ERROR_NO_PAGE:
            case MetadataTask.ERROR_BAD_PAGE:
                this.owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
