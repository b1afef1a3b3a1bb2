package con.tube.video.download.mp3.music.fun;

final class  Radio63382TrackInfoListener implements InfoListener {
    final Radio63382 activity;
    final AudioItem item;

    Radio63382TrackInfoListener(Radio63382 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final InfoResult result) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        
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
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        
        activity.trackInfoTask = null;
        
        activity.showDialog(2);
    }

}
