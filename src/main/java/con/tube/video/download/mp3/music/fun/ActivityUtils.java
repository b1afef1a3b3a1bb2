package con.tube.video.download.mp3.music.fun;

import android.app.Activity;

public final class ActivityUtils {
    /* Where a popup stands in its parent. */
    public static final class Placement {
        public static final int NONE = 0;
        public static final int TOP = 1;
        public static final int BOTTOM = 2;
    }

    public static final class AliveCheck {
        /* True while the activity is neither finishing nor destroyed. */
        public static boolean isAlive(Activity activity) {
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }
    }
}
