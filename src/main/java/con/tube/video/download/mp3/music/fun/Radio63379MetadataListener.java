/*
 * Routes one metadata lookup for an AudioItem back to its Radio63379 screen. Success calls
 * showTrackInfoDialog with the item and the TrackMetadata. ERROR_BAD_PAGE and ERROR_NO_PAGE store
 * the url in owner.lastBadHtml, and all other codes change nothing.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63379MetadataListener implements MetadataTask.LookupListener {
    final Radio63379 owner;
    final AudioItem item;

    Radio63379MetadataListener(final Radio63379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.owner.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onLookupError(final String url, final int code) {
        switch (code) {
            case MetadataTask.ERROR_BAD_PAGE:
            case MetadataTask.ERROR_NO_PAGE:
                this.owner.lastBadHtml = url;
        }
    }
}
