package con.tube.video.download.mp3.music.fun;

final class Radio63380TrackInfoListener implements InfoListener
{

  
  Radio63380TrackInfoListener(Radio63380 radio, final AudioItem t)
  {
    outer = radio;
    item = t;
  }

  @Override
  public final void onResult(final InfoResult info)
  {
    outer.removeDialog(3);
    outer.pendingTrackItem = null;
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
    outer.trackInfoScrollY = 0;
    
    outer.showingTrackInfo = true;
    outer.infoTask = null;
    
    outer.showDialog(2);
  }
  
  final AudioItem item;

  final Radio63380 outer;
}
