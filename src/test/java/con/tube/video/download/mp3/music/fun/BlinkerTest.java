/*
 * Checks that Blinker runs its task repeatedly on the main looper until stop(), and that calling
 * start() twice does not add a second schedule.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
    @Test
    public void runsItsTaskAtItsIntervalUntilStopped() {
        final int[] runs = {0};
        Blinker blinker = new Blinker(() -> runs[0]++);
        blinker.start();
        blinker.start();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Three runs in 1600 ms; a doubled schedule from the second start() would raise this
        // count.
        assertEquals(3, runs[0]);
        blinker.stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // No runs may happen in the two seconds after stop().
        assertEquals(3, runs[0]);
    }
}
