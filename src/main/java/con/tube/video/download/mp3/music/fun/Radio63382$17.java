package con.tube.video.download.mp3.music.fun;

final class  Radio63382$17 implements Runnable {
    final Radio63382 activity;
    final AudioItem item;

    Radio63382$17(Radio63382 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio63382.access$5000(activity);
        Radio63382.access$5200(activity);
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        Radio63382.access$4800(activity);
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }

}
