/*
 * Lazily built singleton: the JVM creates the instance when Holder is first initialized.
 */
package con.tube.video.download.mp3.music.fun;

public final class Singleton {
    static final class Holder {
        public static final Singleton instance = new Singleton();
    }

    private Singleton(){}
}
