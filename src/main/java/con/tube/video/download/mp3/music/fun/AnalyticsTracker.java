/*
 * Static helpers that send events to Flurry, each tagged with the app's package name, but only
 * while a Flurry session is active; otherwise every call does nothing.
 */
package con.tube.video.download.mp3.music.fun;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {
    public static void trackPageView(String activityName) {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "con.tube.video.download.mp3.music.fun");
            // A null or empty name leaves out activity_type, so trackPageView("") logs page_view
            // with package_name alone.
            if(activityName != null && !activityName.equals("")) {
                parameters.put("activity_type", activityName);
            }
            FlurryAgent.logEvent("page_view", parameters);
        }
    }

    /**
     * Reports whether the helpers in this class will log, by asking Flurry for an active session.
     */
    public static boolean isEnabled() {
        return FlurryAgent.isSessionActive();
    }

    public static void endSession() {
        if (FlurryAgent.isSessionActive()) {
            // No activity is passed: this ends a session that no activity controls.
            FlurryAgent.onEndSession(null);
        }
    }

    public static void trackBannerAd() {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "con.tube.video.download.mp3.music.fun");
            FlurryAgent.logEvent("banner_ad", parameters);
        }
    }
}
