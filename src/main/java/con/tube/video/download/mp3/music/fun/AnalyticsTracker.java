package con.tube.video.download.mp3.music.fun;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {
    public static void trackPageView(String activityName) {
        if (a.a()) {
            Map<String, String> imple = new HashMap<String, String>();
            imple.put("package_name", "con.tube.video.download.mp3.music.fun");
            if(activityName != null && !activityName.equals("")) {
                imple.put("activity_type", activityName);
            }
            a.a("page_view", imple);
        }
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> imple = new HashMap<String, String>();
            imple.put("package_name", "con.tube.video.download.mp3.music.fun");
            a.a("banner_ad", imple);
        }
    }
}
