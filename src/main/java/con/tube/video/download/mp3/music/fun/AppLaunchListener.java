/*
 * Flurry session listener that, at each session start, attaches the package name as a session
 * property and also logs an app_launch event carrying it.
 */
package con.tube.video.download.mp3.music.fun;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener {

    @Override
    public final void onSessionStarted() {
        FlurryAgent.addSessionProperty("package_name", "con.tube.video.download.mp3.music.fun");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "con.tube.video.download.mp3.music.fun");
        FlurryAgent.logEvent("app_launch", parameters);
    }
}
