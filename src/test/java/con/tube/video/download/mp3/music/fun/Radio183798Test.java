/*
 * Runs the shared ScreenJobsTest checks for row 9, a screen that starts nothing until tapped.
 */
package con.tube.video.download.mp3.music.fun;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio183798Test extends ScreenJobsTest {
    int row() {
        return 9;
    }

    /* This screen waits for a tap. */
    boolean startsOnOpen() {
        return false;
    }
}
