package con.tube.video.download.mp3.music.fun;

final class Radio63380Closure16 implements InfoListener
{

  
  Radio63380Closure16(Radio63380 radio, final AudioItem t)
  {
    outer = radio;
    item = t;
  }

  @Override
  public final void onResult(final InfoResult info)
  {
    outer.removeDialog(3);
    Radio63380.access$5000(outer);
    outer.trackInfoTitle = item.title;
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } 
    else
    {
      outer.trackInfoArtist ="";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio63380.access$4800(outer);
    
    outer.showingTrackInfo = true;
    Radio63380.access$5200(outer);
    
    outer.showDialog(2);
  }
  
  final AudioItem item;

  final Radio63380 outer;
}
