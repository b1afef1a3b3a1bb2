package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class Radio183797ShowInfoError implements Runnable {
    final Radio183797 owner;

    Radio183797ShowInfoError(Radio183797 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
