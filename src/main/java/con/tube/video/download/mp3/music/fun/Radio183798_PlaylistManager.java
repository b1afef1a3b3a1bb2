/*
 * Runs playlist load, expand and save jobs on a background worker, one queued intent at a time,
 * and reports each outcome as a broadcast. A load reads a stored playlist file, rejects it when it
 * is older than a maximum age, and publishes it as the shared current playlist. An expand rebuilds
 * that current playlist with tracks from string-array resources and can then save it, while a save
 * writes the current playlist to a file. Each step writes its status to private shared
 * preferences, so other components can poll it through the static readers. A cancel request acts
 * as soon as it arrives: it marks the running loader and builder as cancelled and stops the
 * service.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class
    Radio183798_PlaylistManager
        extends IntentService
{
    /**
     * Name of the preferences file that updateStatus writes and readStatus reads; both must use
     * the same name for the status to be seen from outside the service.
     */
    public static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager";

    /**
     * Actions handled by onHandleIntent on the worker thread, except CANCEL, which onStartCommand
     * acts on at once.
     */
    public static final String PLAYLIST_MANAGER_ACTION_LOAD =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.EXPAND";
    public static final String PLAYLIST_MANAGER_ACTION_SAVE =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.CANCEL";

    /**
     * Intent extras: FILENAME serves as input for load and save and as output in the broadcasts,
     * and the four resource-id extras name the string arrays used by an expand.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
        "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which the status enum's name is stored in the preferences file.
     */
    public static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    /**
     * Every broadcast this service sends uses one of these actions plus CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
        "con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.ERROR";

    /**
     * 24 h * 60 min * 60 s * 1000 ms = 86,400,000 ms, the load's age limit when the intent gives
     * none.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent uses them on the worker thread. storage holds the last loader or saver
     * created, and expander holds the last builder.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent; nothing in the shown code sets it back to false, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The three predicates read the persisted status rather than the instance field, so they work
     * from any component with a context, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. The stored string comes only from
     * updateStatus, which writes an enum name, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSettings =
            context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null && statusSettings.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            ret =
                PlaylistStatus.valueOf
                    (statusSettings.getString
                        (PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Keeps the in-memory status, which broadcastError sends, in step with the persisted one.
     * commit writes synchronously, so the new status is on disk before the broadcast that follows.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusSettings =
            getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            final SharedPreferences.Editor statusEditor = statusSettings.edit();
            if (statusEditor != null) {
                statusEditor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Sends the current status as the error reason, so callers must call updateStatus with the
     * error state before calling this. Null file names or ids are left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops any loader or builder still pending or running when the service is torn down. A loader
     * is left alone while the status is SAVING, because storage then holds the saver created in
     * savePlaylist.
     */
    @Override
    public void onDestroy() {
        if (
            // Never cancel saving
            status != PlaylistStatus.SAVING
            && storage != null && (storage.isPending() || storage.isRunning())
           ) {
            storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (
            expander != null
            && (expander.isPending() || expander.isRunning())
           ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, so calls arrive one at a time in the order the
     * intents were queued.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is visible while loadPlaylist runs. loadPlaylist then replaces it with
                // FRESH, STALE, NOT_FOUND or ERROR_LOADING; a loader that was cancelled leaves it
                // as LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancel can arrive from the main thread at any point during the load, so
                    // all three cancel signals are checked before anything is published.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction
                                    (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // the broadcast is sent, so receivers can fetch it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction
                                (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why no playlist came back, for example
                            // STALE when the file is older than maxAge or NOT_FOUND when the file
                            // is missing.
                            playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the shared playlist, so a concurrent setCurrentPlaylist
                // cannot change the source halfway through.
                Playlist playlist = currentPlaylist;
                Playlist expansion = null;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // A resource id of 0 is the default when an extra is absent.
                    final int filesArrayId =
                        intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId =
                        intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId =
                        intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId =
                        intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName =
                        intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // True only when the flag is set and the name is not empty. A null name still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(saveFileName)
                        && intent.getBooleanExtra
                            (PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while addTracks and build are running.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // The expansion keeps the source playlist's id, title,
                                // description, version, author and attributes; only the tracks
                                // come from the four resource arrays.
                                builder.description = playlist.description;
                                builder.version = playlist.version;
                                builder.author = playlist.author;
                                builder.attributes = playlist.attributes;
                                expansion =
                                    builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcome precedence: an early cancel, then a builder cancelled mid-build,
                    // then a null result, then success.
                    if (cancelled) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expansion == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction
                                (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the shared playlist is replaced before the
                            // broadcast goes out.
                            currentPlaylist = expansion;
                            expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expansion.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the save finishes before the next
                            // queued intent is handled.
                            savePlaylist(expansion, saveFileName);
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when this intent is handled, which includes the result
                // of an earlier queued load or expand.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, so a cancel can reach a load or
     * expand that is still running on the worker. The intent is still passed to super, which
     * queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current time is taken before the load. The age is that time minus the file's timestamp.
     * For example, with maxAge 86,400,000 and a file written 100,000,000 ms earlier, the age
     * exceeds the limit, so the status becomes STALE and null is returned. A timestamp in the
     * future gives a negative age, which also counts as stale. A maxAge of 0 or less turns the age
     * check off.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load starts, so a cancel arriving meanwhile can
        // set its state to CANCELLED.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                final long currentTimeMilliSecs = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long loadTimeSpan = currentTimeMilliSecs - storage.timestamp;
                    if (maxAgeMilliSecs > 0L && (loadTimeSpan < 0L || loadTimeSpan > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Callers may already have set SAVING, and setting it again here covers the save that follows
     * an expand. Success persists SAVED and then broadcasts the file name; an IOException persists
     * ERROR_SAVING and then sends the error broadcast.
     */
    private void savePlaylist (final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Creates a new IntentService.
     *
     */
    public Radio183798_PlaylistManager() {
        // The name is given to the IntentService worker thread. Starting with UNKNOWN means
        // broadcastError always has a status to send, even before the first updateStatus.
        super("Radio183798_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
}
