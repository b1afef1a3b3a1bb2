package con.tube.video.download.mp3.music.fun;

/**
 * Contract for cancelling work, told whether interrupting it is allowed.
 */
public interface TrackInfoTask {
    public boolean cancel(boolean mayInterruptTask);
}
