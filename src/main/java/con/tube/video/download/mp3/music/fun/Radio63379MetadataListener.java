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
    public final void onLookupError(final String lastBadHtml, final int type) {
        switch (type) {
            case -1:
            case -3:
                this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
