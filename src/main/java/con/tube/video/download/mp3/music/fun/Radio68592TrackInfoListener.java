package con.tube.video.download.mp3.music.fun;

final class Radio68592TrackInfoListener implements InfoListener {
    final Radio68592 owner;
    final AudioItem item;

    Radio68592TrackInfoListener(final Radio68592 radio, final AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }
    @Override
    public final void onResult(final InfoResult res) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (res != null) {
			owner.trackInfoArtist = res.artist;
			owner.trackInfoAlbum = res.album;
			owner.trackInfoYear = res.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
