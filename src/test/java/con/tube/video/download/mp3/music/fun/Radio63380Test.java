/*
 * Runs the shared ScreenJobsTest checks for the screen at row 2.
 */
package con.tube.video.download.mp3.music.fun;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio63380Test extends ScreenJobsTest {
    int row() {
        return 2;
    }
}
