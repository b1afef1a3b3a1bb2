/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a file into the static current playlist.
 * EXPAND rebuilds that playlist with tracks from four string-array resources and can then save it.
 * SAVE writes the current playlist to a file. Each status change is committed to
 * SharedPreferences, so the static is… queries can report progress from any component. CANCEL is
 * handled in onStartCommand on the main thread, so it reaches a request that is already running.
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

public class Radio68592_PlaylistManager extends IntentService {

    /**
     * Intent actions the service accepts. CANCEL is acted on in onStartCommand; the other three
     * are dispatched in onHandleIntent.
     */
    static final String RADIO68592_PLAYLIST_GRAPH_ACTION_LOAD =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.LOAD";
    static final String RADIO68592_PLAYLIST_GRAPH_ACTION_EXPAND =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.EXPAND";
    static final String RADIO68592_PLAYLIST_GRAPH_ACTION_SAVE =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.SAVE";
    static final String RADIO68592_PLAYLIST_GRAPH_ACTION_CANCEL =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.CANCEL";

    /**
     * Extra keys. The resource-ID extras apply only to EXPAND, and STATUS carries a PlaylistStatus
     * name on outgoing broadcasts.
     */
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_DESCRIPTIONS_RES_ID =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_FILES_RES_ID =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_MAX_AGE_MILLISECS =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_PLAYLIST_ID =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_TITLES_RES_ID =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_TRACK_TYPES_RES_ID =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_SAVE_AFTER_EXPANDING =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String RADIO68592_PLAYLIST_GRAPH_EXTRA_STATUS =
            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED carry the status
     * name, so receivers can tell which failure happened.
     */
    static final String RADIO68592_PLAYLIST_GRAPH_BROADCAST_ERROR =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.ERROR";
    static final String RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_LOADED =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_NOT_LOADED =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_EXPANDED =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_SAVED =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Preferences file shared by setStatus (writer) and loadStatus (reader).
     */
    static final String SHARED_PREFERENCES_NAME =
            "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager";
    static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Shared across service instances and callers. It is set by a successful LOAD or EXPAND, or by
     * setCurrentPlaylist, and EXPAND and SAVE both read it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * The worker thread assigns these, while onStartCommand and onDestroy read them on the main
     * thread; volatile makes the latest assignment visible to both.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError sends this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never reset in this class, so every intent this instance
     * handles afterwards sees it as true.
     */
    private volatile boolean cancelled;

    /**
     * Names the worker thread that IntentService creates.
     */
    public Radio68592_PlaylistManager() {
        super("Radio68592_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the load
     * was cancelled. The status is set in every case except cancellation, which the caller
     * reports.
     */
    private Playlist loadPlaylist(
            String filename, long maxAgeMillisSecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            if (playlistLoader != null) {
                // The time is taken before loading, so age is measured from the start of the load.
                // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
                // 90000000, which is STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A maxAge of zero or less disables the age check. A negative age means the
                    // timestamp is later than now, and that also counts as stale.
                    if (maxAgeMillisSecs > 0 && (age < 0 ||
                            age > maxAgeMillisSecs)) {
                        // The result stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException ioe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted status and returns UNKNOWN if nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                Radio68592_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets a caller install a playlist so that later EXPAND or SAVE intents act on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an ERROR broadcast.
     * Otherwise the method goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets a CANCEL arriving during the save set this loader's
            // state.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME,
                            filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is written before any broadcast that reads the field. commit writes
     * synchronously, so the value is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                Radio68592_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current field value, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(RADIO68592_PLAYLIST_GRAPH_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(RADIO68592_PLAYLIST_GRAPH_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(RADIO68592_PLAYLIST_GRAPH_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three checks read the persisted status rather than a service instance, so they work
     * from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is under way, its loader is left alone so the write is not marked
        // cancelled. Only a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so two requests
     * never run at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisSecs = intent.getLongExtra(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisSecs);
                    // Any of the three cancel signals wins over the result, so a playlist loaded
                    // just before a CANCEL is discarded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means the status is STALE, NOT_FOUND or ERROR_LOADING; the
                        // status extra tells receivers which.
                        if (result == null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(
                                    Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_STATUS,
                                    status.name());
                            responseIntent.putExtra(
                                    Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(responseIntent);
                        } else {
                            if (result != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast so receivers can
                                // read it through getCurrentPlaylist.
                                currentPlaylist = result;
                                responseIntent.putExtra(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME, filename);
                                sendBroadcast(responseIntent);
                            }
                        }
                    }
                }
            } else if (Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist is current, so a LOAD or setCurrentPlaylist
                // must come before it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each ID defaults to 0, which is never a valid resource ID, so getStringArray
                    // throws unless all four extras are supplied.
                    final int filesResId = intent.getIntExtra(
                            Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME);
                    // A null filename passes this test. With the flag set, it reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result = null;

                    // This check only sees a CANCEL that arrived before this point.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These four attributes are copied from the source playlist, so
                                // the rebuilt playlist keeps them.
                                playlistExpander.version = playlistToExpand.version;
                                playlistExpander.visibility = playlistToExpand.visibility;
                                playlistExpander.readOnly = playlistToExpand.readOnly;
                                playlistExpander.cacheable = playlistToExpand.cacheable;

                                result = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (cancelled) {
                        // Already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            // A null build result, with no cancellation, is reported as
                            // ERROR_EXPANDING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_BROADCAST_PLAYLIST_EXPANDED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before receivers
                                // are told its ID.
                                currentPlaylist = result;
                                responseIntent.putExtra(
                                        Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_PLAYLIST_ID,
                                        result.id);
                                sendBroadcast(responseIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so the final persisted
                            // status becomes SAVED or ERROR_SAVING instead of EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread when each intent arrives, before it is queued, so a CANCEL
     * takes effect while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Radio68592_PlaylistManager.RADIO68592_PLAYLIST_GRAPH_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader's state is set directly, which lets loadPlaylist and onHandleIntent
                // see isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy. The CANCEL intent is still passed to super
            // and queued, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
