package con.tube.video.download.mp3.music.fun;

import android.content.Context;

/* The app's title, which the share text falls back on. */
public final class AppInfo {
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getTitle(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
