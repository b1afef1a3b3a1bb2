/*
 * Callback contract for showing or hiding something and for closing it.
 */
package con.tube.video.download.mp3.music.fun;

public interface PlaybackListener {
    void setVisible(boolean visible);
    void close();
}
