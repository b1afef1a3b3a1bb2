/*
 * A mutable per-uri record that AudioCacheMap fills in, starting as state NONE, not downloaded,
 * progress 0 and an empty path.
 */
package con.tube.video.download.mp3.music.fun;

/* The audio cache's entry for one uri. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, STOPPED, PAUSED
    }

    /**
     * This single instance is returned for every uri without an entry, and its public fields can
     * be written.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int progress;
    public String path = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
