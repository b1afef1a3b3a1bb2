package con.tube.video.download.mp3.music.fun;

/**
 * Declares no members of its own; implementers need only TrackInfoTask's cancel.
 */
public interface CancelableTask extends TrackInfoTask {

}
