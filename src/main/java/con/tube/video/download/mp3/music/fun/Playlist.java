/*
 * Holds an ordered list of AudioItem tracks with a current index, where -1 means no current track,
 * and shuffle and repeat modes that decide how previous and advance move that index.
 * PlaylistBuilder collects tracks from resource arrays and, in build, replaces each LIST entry
 * with the streams of the remote .pls or .m3u file it points to, checking for a cancel between
 * entries. PlaylistLoader writes a playlist's fields and tracks to an app-private JSON file and
 * reads them back; its volatile state can be set to CANCELLED to stop a load. Only these two
 * nested classes fill the items list.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/* A screen's list of tracks with its current index, handed as the same object between the
   screen, its PlaylistManager and AudioService. */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC }
    /* MANUAL: the user skips; AUTOMATIC: a track ended, so ONE_TRACK plays it again. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One generator, shared by all playlists, for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    /**
     * Defaults to "" here and in fromJson, unlike the other text fields, which may be null.
     */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    /**
     * Not saved by PlaylistLoader, so a loaded playlist is Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String className;
    public String author, category, date, version, website, imageUrl, language, flags, visibility,
            readOnly, cacheable, attributes;
    /* When the list was built (epoch ms): its age is counted from here. */
    long timestamp;
    /**
     * Tracks are added only by PlaylistBuilder.build and PlaylistLoader.fromJson; no method here
     * changes the list afterwards.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Every method that sets this keeps it either in range or at -1.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection: setCurrentIndex(5) on three tracks leaves
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is false even while nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match, and the first match wins; each item's uri must be non-null here.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /* One step back; before the first track ALL_TRACKS goes to the last, else it stays at the first. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Shuffle picks another track at random and keeps no history, so previous does not return
        // to the track played before.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Reached at index 0 or -1: with three tracks, ALL_TRACKS goes to 2, and every other
            // mode goes to 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /* One step on; past the last track ALL_TRACKS starts again and the others end (index -1). */
    public void advance(AdvanceMode mode) {
        // A track that ended under ONE_TRACK keeps its index, so the same track plays again; with
        // nothing current, the step still goes ahead and selects a track.
        if (items.isEmpty() || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // In SHUFFLE the list never runs out, whatever the repeat mode.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // With three tracks at index 2, ALL_TRACKS wraps to 0, while OFF, or a manual skip
            // under ONE_TRACK, gives -1. From -1, currentIndex + 1 is 0, so the first track is
            // chosen.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    private int randomIndex() {
        // With one track the loop below could never find another index, so it returns 0 at once.
        if (items.size() == 1) {
            return 0;
        }
        int index;
        // Draws again until the pick differs from the current index; from -1 the first draw is
        // always kept.
        do {
            index = random.nextInt(items.size());
        } while (index == currentIndex);
        return index;
    }

    /* The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /* This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public static void prepare() {
    }

    /* True when a track type names a remote list, which the PlaylistManager expands. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Only the pairs that both arrays hold are scanned; an unknown type name makes valueOf
        // throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.LIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The status flags are volatile, so a running build sees a cancel set from another thread, and
     * any thread can read its progress.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String title;
        public String description;
        public String className;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, category, date, version, website, imageUrl, language, flags, visibility,
                readOnly, cacheable, attributes;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /**
         * pending is true until build starts; running is true only while its loop runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The context is not kept; id and title stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * files sets the track count. A shorter titles or descriptions array gives "", but types
         * needs an entry for every file, and an unknown type name throws.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /* Builds the playlist, each remote list read and replaced by the streams it names;
           null once cancelled. */
        public Playlist build() {
            // From here on, isPending is false for good.
            pending = false;
            running = true;
            Playlist playlist = new Playlist();
            try {
                for (AudioItem entry : entries) {
                    // A cancel is seen only between entries; a list that is being read is finished
                    // first.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.LIST) {
                        // A list that cannot be read is logged and left out, so the playlist may
                        // come out shorter, or empty.
                        try {
                            playlist.items.addAll(readList(entry));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        playlist.items.add(entry);
                    }
                }
            } finally {
                // running is cleared even when the loop returns on a cancel or throws.
                running = false;
            }
            // A cancel that came during the last entry also yields null.
            if (cancelled) {
                return null;
            }
            // The builder's settings are copied only on success, and timestamp marks this moment
            // as the start of the list's age.
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.category = category;
            playlist.date = date;
            playlist.version = version;
            playlist.website = website;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.flags = flags;
            playlist.visibility = visibility;
            playlist.readOnly = readOnly;
            playlist.cacheable = cacheable;
            playlist.attributes = attributes;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        /* The streams of a .pls (FileN=, TitleN=) or .m3u (#EXTINF titles, one uri a line). */
        private static List<AudioItem> readList(AudioItem list) throws IOException {
            List<AudioItem> streams = new ArrayList<AudioItem>();
            // Opens the list's own uri; any status other than 200 throws, and build catches it.
            HttpURLConnection connection = (HttpURLConnection) new URL(list.uri).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(list.uri + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> titles = new ArrayList<String>();
                String extinf = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // FileN= lines, in any letter case, become live streams with the list's title
                    // and description, in the order they appear; N itself is ignored.
                    if (line.matches("(?i)File\\d+=.*")) {
                        streams.add(new AudioItem(line.substring(line.indexOf('=') + 1), list.title, list.description, AudioItem.TrackType.LIVE_STREAM));
                    } else if (line.matches("(?i)Title\\d+=.*")) {
                        // TitleN= values are gathered and matched to streams after the loop.
                        titles.add(line.substring(line.indexOf('=') + 1));
                    } else if (line.startsWith("#EXTINF:")) {
                        // The text after the first comma names the next uri line:
                        // "#EXTINF:-1,Jazz" gives "Jazz".
                        extinf = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        streams.add(new AudioItem(line, extinf != null ? extinf : list.title, list.description, AudioItem.TrackType.LIVE_STREAM));
                        // An #EXTINF title applies to one uri only.
                        extinf = null;
                    }
                }
                // Titles go by position, not by N: with File1, File2 and only Title2, the first
                // stream gets Title2's text and the second keeps the list title.
                for (int i = 0; i < titles.size() && i < streams.size(); i++) {
                    streams.get(i).title = titles.get(i);
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only sets the flag; build notices it between entries and returns null.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    /* Saves a playlist to a file of the app as JSON and loads it back with its age. */
    public static class PlaylistLoader {
        public enum FileState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * If this becomes CANCELLED, load sees it after its next read and stops.
         */
        public volatile FileState state = FileState.PENDING;
        /* When the loaded playlist was built (epoch ms). */
        public long timestamp;
        /**
         * Null until a load succeeds, unless it was given to the constructor; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file into memory before parsing. Malformed JSON sets FAILED without
         * throwing; an IOException from opening or reading goes to the caller.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // A cancel leaves the previous playlist and timestamp as they were, and
                    // finally still closes the stream.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // The age of the loaded list comes from the saved build time, not from the load
                // time.
                timestamp = playlist.timestamp;
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // A JSON failure is marked FAILED and passed on as an IOException.
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.READING || state == FileState.WRITING;
        }

        /**
         * The context is unused; this returns the loaded or given playlist, or null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * FIELDS and values() are parallel, with 17 entries in the same order; a new text field
         * must be added to both and read back in fromJson.
         */
        private static final String[] FIELDS = {"id", "title", "description", "folder", "className", "author",
                "category", "date", "version", "website", "imageUrl", "language", "flags", "visibility",
                "readOnly", "cacheable", "attributes"};

        private static String[] values(Playlist p) {
            return new String[]{p.id, p.title, p.description, p.folder, p.className, p.author, p.category,
                    p.date, p.version, p.website, p.imageUrl, p.language, p.flags, p.visibility, p.readOnly,
                    p.cacheable, p.attributes};
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            String[] values = values(p);
            for (int i = 0; i < FIELDS.length; i++) {
                // putOpt leaves out null values, so an unset field is absent from the file, and
                // optString(..., null) restores it as null.
                json.putOpt(FIELDS[i], values[i]);
            }
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // A null expandMode leaves the key out, and fromJson checks for it with has.
            json.putOpt("expandMode", p.expandMode == null ? null : p.expandMode.name());
            json.put("timestamp", p.timestamp);
            // Only tracks and settings are saved; currentIndex is not, so a loaded playlist starts
            // with no current track.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.folder = json.optString("folder", "");
            p.className = json.optString("className", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.date = json.optString("date", null);
            p.version = json.optString("version", null);
            p.website = json.optString("website", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.language = json.optString("language", null);
            p.flags = json.optString("flags", null);
            p.visibility = json.optString("visibility", null);
            p.readOnly = json.optString("readOnly", null);
            p.cacheable = json.optString("cacheable", null);
            p.attributes = json.optString("attributes", null);
            // A missing key throws JSONException, which load turns into FAILED; an unknown enum
            // name throws IllegalArgumentException, which load does not catch.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
            // The saved build time is required; a file without it fails to load.
            p.timestamp = json.getLong("timestamp");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // Each track needs all seven keys; one missing key fails the whole load.
                AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"), t.getString("description"),
                        AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.getString("artist");
                item.album = t.getString("album");
                item.year = t.getString("year");
                p.items.add(item);
            }
            return p;
        }
    }
}
