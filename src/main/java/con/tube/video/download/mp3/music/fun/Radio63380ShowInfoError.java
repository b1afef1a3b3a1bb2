/*
 * Runnable that closes dialog 3 on its Radio63380 owner and shows the unable_to_get_track_info
 * text as a long toast.
 */
package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class Radio63380ShowInfoError implements Runnable
{
  
  Radio63380ShowInfoError(Radio63380 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio63380 owner;
}
