/*
 * Runnable for a Radio63378 screen that first removes dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast, with the owner as the Context.
 */
package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class
    Radio63378ShowInfoError
        implements Runnable
{
    Radio63378ShowInfoError
        (Radio63378 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast
            .makeText
                (owner,
                 R.string.unable_to_get_track_info,
                 Toast.LENGTH_LONG)
                    .show();
    }

    final Radio63378 owner;
}
