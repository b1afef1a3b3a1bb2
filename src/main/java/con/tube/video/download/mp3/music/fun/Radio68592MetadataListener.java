/*
 * Receives the outcome of a MetadataTask lookup for one item. A loaded result opens the owner's
 * track info dialog for that item. A no-page or bad-page error stores the failing URL in the
 * owner's lastBadHtml.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio68592MetadataListener implements MetadataTask.LookupListener {
    final Radio68592 owner;
    final AudioItem item;

    Radio68592MetadataListener(final Radio68592 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }
    @Override
    public final void onLookupError(final String url, final int code) {
        switch(code) {
            case MetadataTask.ERROR_NO_PAGE:
            case MetadataTask.ERROR_BAD_PAGE:
                owner.lastBadHtml = url;
                break;
            // Every other error code is ignored.
            default:
                break;
        }
    }


}
