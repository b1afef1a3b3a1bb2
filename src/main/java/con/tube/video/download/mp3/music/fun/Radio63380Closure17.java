package con.tube.video.download.mp3.music.fun;

final class Radio63380Closure17 implements Runnable
{
  
  Radio63380Closure17(Radio63380 radio, final AudioItem t)
  {
    outer = radio;
    item = t;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Radio63380.access$5000(outer);
    Radio63380.access$5200(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist =  "";
    outer.trackInfoAlbum =  "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio63380.access$4800(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  
  final AudioItem item;

  final Radio63380 outer;
}
