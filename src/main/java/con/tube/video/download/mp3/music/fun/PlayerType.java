package con.tube.video.download.mp3.music.fun;

/* How a track is played: straight from the network, or from the audio cache once downloaded. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
