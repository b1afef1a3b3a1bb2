package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class Radio68226ShowInfoError implements Runnable
{

	Radio68226ShowInfoError(Radio68226 radio68226)
	{
		radio1 = radio68226;
	}

	@Override
	public final void run()
	{
		radio1.removeDialog(3);
		Toast.makeText(radio1, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio68226 radio1;
}
