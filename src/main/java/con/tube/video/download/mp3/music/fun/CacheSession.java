package con.tube.video.download.mp3.music.fun;

public interface CacheSession {
    CacheItem getItem(String key);
    String getCachePath();
    void addListener(StatusListener listener);
    void putInt(String key, int value);
    void putIntWithType(String key, int value, CacheItem.CacheState type);
    void putItem(String key, CacheItem.CacheState type);
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    boolean contains(String key);
    boolean isExpired(String key);
    CacheItem.CacheState getType(String key);
    String getString(String key);
    String getFilePath(String key);
    String getUrl(String key);

    public interface StatusListener {
        void onItemChanged(String key, CacheItem.CacheState type);
    }
}
