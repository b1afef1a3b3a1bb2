/*
 * An IntentService that loads a saved playlist, expands the current one with tracks from
 * string-array resources, saves it to a file, and cancels that work, reporting each outcome by
 * broadcast. Requests arrive as intents and run one at a time on the worker thread, but
 * onStartCommand acts on cancel intents on the main thread as soon as they arrive. Each status
 * change goes through setStatus, which persists it in shared preferences so other components can
 * poll it through readStatus and the isLoading, isExpanding and isSaving helpers. The loaded or
 * expanded playlist lives in a static field; EXPAND and SAVE work on whatever it holds, so a
 * successful LOAD must come first.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63380_PlaylistManager extends IntentService {

    /**
     * Receivers must filter on these full action strings, which are this prefix plus a suffix.
     */
    public static final String BROADCAST_PREFIX = "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.";

    public static final String ACTION_LOAD = "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders should use these
     * constants rather than build keys by hand.
     */
    public static final String EXTRA_PREFIX = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * ACTION_LOAD uses 86400000 ms when this extra is absent; zero or a negative value turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Package-private; carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honored when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference file holding the status name under the key "STATUS", written by setStatus and
     * read by the static helpers.
     */
    private static final String SHARED_PREFS = "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager";

    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy read it on the
     * main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status; other components see only the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so every later LOAD or EXPAND in this service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Static, so it outlives a single service instance; replaced only by a successful load or
     * expansion.
     */
    private static volatile Playlist currentPlaylist;

    public Radio63380_PlaylistManager() {
        super("Radio63380_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other path returns
     * null after setting STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no status,
     * leaving the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            Playlist.PlaylistLoader playlistStorage = storage;
            try {
                // Age is measured from the moment loading starts, so a slow read does not count
                // toward it.
                long loadTimeMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);

                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    if (playlistStorage.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: load starts at 1,000,000 and the file timestamp is 900,000, so age is
                // 100,000 ms, within the default limit, giving FRESH. A timestamp later than the
                // load time gives a negative age, treated as stale.
                long ageMillis = loadTimeMillis - playlistStorage.timestamp;
                if (maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistStorage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // needs its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to the enum constant setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPrefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if ((sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS,
                MODE_PRIVATE)) != null) {
            if (sharedPrefs.contains("STATUS")) {
                String savedStatus = sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status =
                        PlaylistStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio63380_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Success broadcasts PLAYLIST_SAVED and
     * returns early; invalid arguments or an IOException fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Radio63380_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio63380_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves it out.
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus callers as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which stage failed; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio63380_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio63380_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio63380_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio63380_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving keeps running; otherwise a pending or running loader is marked
        // CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null
                    && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins even if the load produced a playlist; the result is
                    // discarded and currentPlaylist is not replaced.
                    if (cancelRequested
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio63380_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio63380_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio63380_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio63380_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio63380_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A missing or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field so a concurrent setCurrentPlaylist cannot change
                // the playlist mid-expansion.
                final Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test, so the save
                    // is still attempted and savePlaylist reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(filenameToSaveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived before this intent skips the expansion and reports
                    // immediately.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {

                            // The builder takes the id and title from the constructor; the other
                            // metadata is copied field by field before the tracks from the four
                            // arrays are added.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

                            if (expander != null) {
                                String[] filesArr =
                                        resources.getStringArray(filesResId);
                                String[] titlesArr =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArr =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArr =
                                        resources.getStringArray(trackTypesResId);

                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;

                                playlist = expander.addTracks(filesArr,
                                        titlesArr, descriptionsArr, trackTypesArr).build();
                            }
                        }
                    }

                    // Checked again because a cancel can arrive on the main thread while the
                    // tracks are being built.
                    if (cancelRequested) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio63380_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio63380_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moving status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filenameToSaveAs);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else {
                    // Without a loaded playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only if its arguments are valid; with no current
                // playlist it moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents are acted on here, before queuing, so they can interrupt an intent the
        // worker is already handling. The cancel intent is still passed to super and queued, where
        // onHandleIntent ignores it, and stopSelf asks the system to stop the service, which leads
        // to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
