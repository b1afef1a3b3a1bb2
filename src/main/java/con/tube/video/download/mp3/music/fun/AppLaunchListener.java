package con.tube.video.download.mp3.music.fun;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {

    @Override
    public final void a() {
        a.a("package_name", "con.tube.video.download.mp3.music.fun");
        Map<String, String> imple = new HashMap<String, String>();
        imple.put("package_name", "con.tube.video.download.mp3.music.fun");
        a.a("app_launch", imple);
    }
}
