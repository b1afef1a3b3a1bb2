package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Radio68227ShowInfoError implements Runnable {
	final Radio68227 owner;

	Radio68227ShowInfoError(Radio68227 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
