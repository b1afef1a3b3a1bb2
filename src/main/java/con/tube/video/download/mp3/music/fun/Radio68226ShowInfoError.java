/*
 * Runnable that removes dialog 3 on its Radio68226 owner and shows the unable_to_get_track_info
 * string in a long toast.
 */
package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class Radio68226ShowInfoError implements Runnable
{

	Radio68226ShowInfoError(Radio68226 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio68226 owner;
}
