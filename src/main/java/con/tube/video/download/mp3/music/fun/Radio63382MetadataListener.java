/*
 * Delivers one metadata lookup back to its Radio63382 screen. On success the item and
 * TrackMetadata go to showTrackInfo. On ERROR_BAD_PAGE or ERROR_NO_PAGE the url is kept in
 * owner.lastBadHtml, and any other code has no effect.
 */
package con.tube.video.download.mp3.music.fun;

final class  Radio63382MetadataListener implements MetadataTask.LookupListener {
    final Radio63382 owner;
    final AudioItem item;

    Radio63382MetadataListener(Radio63382 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupError(final String url, final int code) {
        switch (code) {
        case MetadataTask.ERROR_BAD_PAGE:
        case MetadataTask.ERROR_NO_PAGE:
            owner.lastBadHtml = url;
            break;
            
        default:
            break;
        }
    }

}
