package con.tube.video.download.mp3.music.fun;

final class  Radio63382$16 implements InfoListener {
    final Radio63382 activity;
    final AudioItem item;

    Radio63382$16(Radio63382 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final InfoResult result) {
        activity.removeDialog(3);
        Radio63382.access$5000(activity);
        
        activity.trackInfoTitle = item.title;
        
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        Radio63382.access$4800(activity);
        
        activity.showingTrackInfo = true;
        
        Radio63382.access$5200(activity);
        
        activity.showDialog(2);
    }

}
