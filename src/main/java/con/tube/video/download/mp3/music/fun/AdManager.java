/* Stand-in for the ad service: no ad library can be had here, so it shows no ad. The screens
   call it where a banner would load, refresh and stop. */
package con.tube.video.download.mp3.music.fun;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
