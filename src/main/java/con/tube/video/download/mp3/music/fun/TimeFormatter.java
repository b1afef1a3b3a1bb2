/*
 * Turns seconds into minutes and zero-padded seconds: 125 gives "2:05".
 */
package con.tube.video.download.mp3.music.fun;

public final class TimeFormatter {
    /* Seconds as "m:ss". */
    public static String format(int position) {
        return (position / 60) + ":" + String.format("%02d", position % 60);
    }
}
