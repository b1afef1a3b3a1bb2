/*
 * Interface with a readiness check and an action to execute.
 */
package con.tube.video.download.mp3.music.fun;

public interface Actionable {
    boolean isReady();
    void execute();
}
