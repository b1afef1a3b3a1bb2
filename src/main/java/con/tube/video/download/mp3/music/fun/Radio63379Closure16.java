package con.tube.video.download.mp3.music.fun;

final class Radio63379Closure16 implements InfoListener {
    final Radio63379 owner;
    final AudioItem item;

    Radio63379Closure16(final Radio63379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
	@Override
    public final void onResult(final InfoResult infoResult) {
        this.owner.removeDialog(3);
        Radio63379.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.title;

        if (infoResult != null) {
            this.owner.trackInfoArtist = infoResult.artist;
            this.owner.trackInfoAlbum = infoResult.album;
            this.owner.trackInfoYear = infoResult.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio63379.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        Radio63379.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
