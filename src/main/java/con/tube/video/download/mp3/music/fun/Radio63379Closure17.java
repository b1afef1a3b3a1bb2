package con.tube.video.download.mp3.music.fun;

final class Radio63379Closure17 implements Runnable {
    final Radio63379 owner;
    final AudioItem item;

    Radio63379Closure17(final Radio63379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
	@Override 
    public final void run() {
        this.owner.removeDialog(3);
        Radio63379.access$5000(this.owner);
        Radio63379.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio63379.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
