/*
 * Runnable that removes dialog 3 on its Radio63381 owner, then shows the unable_to_get_track_info
 * string in a long toast with the owner as Context.
 */
package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class Radio63381ShowInfoError
        implements Runnable {
    private final Radio63381 owner;

    Radio63381ShowInfoError(Radio63381 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
