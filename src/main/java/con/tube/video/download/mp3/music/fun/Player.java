package con.tube.video.download.mp3.music.fun;

import android.media.MediaPlayer;

/* The MediaPlayer of AudioService, which knows whether its source takes a command. */
public class Player extends MediaPlayer {
    boolean prepared;

    /* A prepared source of known length can seek; a live stream cannot. */
    public boolean supportsCommand(PlaybackCommands.Command command) {
        return command == PlaybackCommands.Command.SEEK_TO && prepared && getDuration() > 0;
    }
}
