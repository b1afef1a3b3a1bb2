package con.tube.video.download.mp3.music.fun;

import android.widget.Toast;

final class  Radio63382ShowInfoError implements Runnable {
    final Radio63382 activity;

    Radio63382ShowInfoError(Radio63382 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
