/*
 * Hands the result of one metadata lookup to its Radio63380 screen. A loaded track goes with the
 * item to showTrackInfo. ERROR_NO_PAGE and ERROR_BAD_PAGE keep the url in owner.lastBadHtml, and
 * other codes are dropped.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63380MetadataListener implements MetadataTask.LookupListener
{
  
  Radio63380MetadataListener(Radio63380 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onLookupError(final String url, final int code)
  {
    switch (code)
    {
    case MetadataTask.ERROR_NO_PAGE:
    case MetadataTask.ERROR_BAD_PAGE:
      owner.lastBadHtml = url;
      break;

    default:
      break;
    }
  }
  
  final AudioItem item;

  final Radio63380 owner;
}
