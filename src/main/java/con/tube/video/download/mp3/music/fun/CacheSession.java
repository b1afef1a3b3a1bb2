/*
 * Contract for a store of cache items addressed by string key. It covers each item's state,
 * progress, final and temporary paths and downloaded flag, plus a listener for state changes.
 */
package con.tube.video.download.mp3.music.fun;

public interface CacheSession {
    CacheItem getItem(String key);
    String getCachePath();
    void setListener(StatusListener listener);
    void setProgress(String key, int value);
    void setProgressStatus(String key, int value, CacheItem.CacheState type);
    void setStatus(String key, CacheItem.CacheState type);
    void setPath(String key, String value);
    void setDownloaded(String key, boolean value);
    boolean contains(String key);
    boolean hasFile(String key);
    CacheItem.CacheState getStatus(String key);
    String getPath(String key);
    String getTempPath(String key);
    String createFileName(String key);

    /**
     * Receives the key and its new CacheState.
     */
    public interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState type);
    }
}
