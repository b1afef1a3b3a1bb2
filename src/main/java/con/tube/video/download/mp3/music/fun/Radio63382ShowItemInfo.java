package con.tube.video.download.mp3.music.fun;

final class  Radio63382ShowItemInfo implements Runnable {
    final Radio63382 activity;
    final AudioItem item;

    Radio63382ShowItemInfo(Radio63382 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }

}
