/*
 * Tests two ints for equality with plain ==.
 */
package con.tube.video.download.mp3.music.fun;

public final class Equals {
    public static boolean areEqual(int a, int b) {
        return a == b;
    }
}
