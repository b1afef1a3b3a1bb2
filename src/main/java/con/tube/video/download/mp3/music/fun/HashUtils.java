/*
 * Mixes a seed with the items' Arrays.hashCode as 31 * seed + hash.
 */
package con.tube.video.download.mp3.music.fun;

import java.util.Arrays;

public final class HashUtils {
    public static int hash(int seed, Object[] items) {
        return 31 * seed + Arrays.hashCode(items);
    }
}
