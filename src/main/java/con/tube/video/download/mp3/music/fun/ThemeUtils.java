package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/* Colours of a theme that a theme attribute names, such as the toolbar's. */
public final class ThemeUtils {
    /* The theme the attribute points to, 0 if none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /* The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /* The theme's accent colour, or the default. */
    public static int getActiveTextColor(Context themed, int defaultColor) {
        return getColor(themed, android.support.v7.appcompat.R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
