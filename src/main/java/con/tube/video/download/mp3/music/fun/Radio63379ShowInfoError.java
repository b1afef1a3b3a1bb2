/*
 * Runnable that removes dialog 3 from its Radio63379 owner and then pops a long toast with the
 * unable_to_get_track_info string.
 */
package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class Radio63379ShowInfoError implements Runnable {
    final Radio63379 owner;

    Radio63379ShowInfoError(final Radio63379 owner) {
        this.owner = owner;
    }

    @SuppressWarnings("deprecation")
    @Override 
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
