/*
 * Runnable that removes dialog 3 on its Radio63382 owner and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class  Radio63382ShowInfoError implements Runnable {
    final Radio63382 owner;

    Radio63382ShowInfoError(Radio63382 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
