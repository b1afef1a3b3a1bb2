/*
 * Builds whatever activity the package's launch intent names and runs it through setup, checking
 * its texts and which screen a click starts. Native graphics mode makes drawing give real pixels
 * for the picture. texts() is shared: ScreenJobsTest reads dialogs with it.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/* The start: the launcher that the manifest declares, laid out as a person sees it. Its texts
   are printed and its picture is written to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Depth first in child order. A TextView counts only when it is itself VISIBLE; its parents'
     * visibility is not checked. It appends to into and returns it, so a new list can be passed
     * inline.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it. PNG
        // ignores the quality value.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherListsTheTenScreensAndOpensTheTappedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        List<String> shown = texts(start.getWindow().getDecorView(), new ArrayList<String>());
        System.out.println("The start shows: " + shown);
        picture(start, "start.png");
        // Every title in TITLES must appear among the collected texts.
        for (int title : MainActivity.TITLES) {
            assertTrue(shown.contains(context.getString(title)));
        }

        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // Position 9, the tenth row, must start the Radio183798 screen.
        list.performItemClick(list.getChildAt(9), 9, 9);
        assertEquals(context.getPackageName() + ".Radio183798",
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
