package con.tube.video.download.mp3.music.fun;

final class Radio63380ShowItemInfo implements Runnable
{
  
  Radio63380ShowItemInfo(Radio63380 radio, final AudioItem t)
  {
    outer = radio;
    item = t;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.pendingTrackItem = null;
    outer.infoTask = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist =  "";
    outer.trackInfoAlbum =  "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  
  final AudioItem item;

  final Radio63380 outer;
}
