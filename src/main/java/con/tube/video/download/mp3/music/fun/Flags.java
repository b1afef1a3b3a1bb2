/*
 * Tests bit 8; for example, 12 gives true and 7 gives false.
 */
package con.tube.video.download.mp3.music.fun;

public final class Flags {
    public static boolean isFlag8Set(int val) {
        return ((val & 8) != 0);
    }
}
