package con.tube.video.download.mp3.music.fun;

final class Radio63380MetadataListener implements MetadataTask.LookupListener
{
  
  Radio63380MetadataListener(Radio63380 radio, final AudioItem t)
  {
    outer = radio;
    item = t;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata md)
  {
    outer.showTrackInfo(item, md);
  }

  @Override
  public final void onLookupError(final String msg, final int errid)
  {
    switch (errid)
    {
    case -3:
    case -1:
      outer.lastBadHtml = msg;
      break;

    default:
      break;
    }
  }
  
  final AudioItem item;

  final Radio63380 outer;
}
