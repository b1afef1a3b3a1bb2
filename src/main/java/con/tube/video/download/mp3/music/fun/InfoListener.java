/*
 * Receives the tags that an info task has read.
 */
package con.tube.video.download.mp3.music.fun;

public interface InfoListener {
    void onResult(InfoResult result);
}
