package con.tube.video.download.mp3.music.fun;

public final class PlaybackCommands {
    /* What a Player may be asked to do beyond play, pause and stop. */
    public static enum Command {
        SEEK_TO
    }
}
