/*
 * Keeps one mutable CacheItem per uri, in insertion order, and serves it through the CacheSession
 * methods. Setters create an entry on first use; getters never do, so an unknown uri reads as
 * state NONE, progress 0 and path "". Only setStatus and setProgressStatus notify the listener.
 * The map goes to disk as a Parcel, so writeToParcel and CREATOR must handle the same fields in
 * the same order, which AudioCacheSaver and AudioCacheLoader rely on.
 */
package con.tube.video.download.mp3.music.fun;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/* The audio cache in memory: each uri's CacheItem, with its file under the cache folder. */
public class AudioCacheMap implements CacheSession, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so a parcel lists entries in the order their uris were
     * first set, and a reload rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * The listener is not parcelled, so a map rebuilt by CREATOR starts with no listener.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create is the only way entries are added; every setter and CREATOR go through it.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // With no entry, this returns the one shared CacheItem.empty() instance rather than null,
        // so callers may read fields without a null check. Any write to that instance would show
        // for every unknown uri.
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "con.tube.video.download.mp3.music.fun/cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        // The state is stored before the listener runs, so a listener calling getStatus sees the
        // new value.
        entry(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
        // Progress is written first, so the listener notified inside setStatus already reads the
        // new progress.
        entry(uri).progress = progress;
        setStatus(uri, state);
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Unlike the status setters, a progress change alone notifies no listener.
        entry(uri).progress = progress;
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        // True once any setter has touched the uri, even while its state is still NONE.
        return items.containsKey(uri);
    }

    /* The entry is downloaded and knows its file. */
    @Override
    public boolean hasFile(String uri) {
        CacheItem item = getItem(uri);
        // Both checks are needed: an entry flagged downloaded with an empty path, or one with a
        // path but no flag, counts as having no file.
        return item.downloaded && item.path.length() > 0;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /* Where a download is written until it is complete. */
    @Override
    public String getTempPath(String uri) {
        // Built from getPath, so with no path set the result is just ".part".
        return getPath(uri) + ".part";
    }

    /* A file in the cache folder named after the uri's hash and its last segment. */
    @Override
    public String createFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: the entry count, then for each entry its uri, state name, downloaded as 1 or 0,
        // progress and path. CREATOR reads them in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.path);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The loop reads as many entries as the count says; a count of 0 or less gives an
            // empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                // valueOf throws on an unknown or null name, which AudioCacheLoader turns into an
                // ERROR broadcast.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
