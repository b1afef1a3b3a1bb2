package con.tube.video.download.mp3.music.fun;

final class Radio63380Closure15 implements MetadataTask.LookupListener
{
  
  Radio63380Closure15(Radio63380 radio, final AudioItem t)
  {
    outer = radio;
    item = t;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata md)
  {
    Radio63380.access$2900(outer, item, md);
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
