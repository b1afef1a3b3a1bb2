/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A load or expand stores its result in the static
 * currentPlaylist, which later expand and save requests read and which getCurrentPlaylist returns.
 * Every status change goes through setStatus. It sets the volatile status field and also writes
 * the value to a private SharedPreferences file, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. A CANCEL action is acted on in onStartCommand on the main
 * thread, where it flags the running loader or expander to stop.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager service handles loading playlists from files, expanding
 * playlists and saving playlists.  Once a playlist is loaded or expanded, the playlist is retained in a static
 * variable, for later retrieval.
 *
 */
public class Radio183797_PlaylistManager extends IntentService {
    public Radio183797_PlaylistManager() {
        super("Radio183797_PlaylistManager"); // Used to name the worker thread
    }

    // Getter
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Setter
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the saved status value from the shared preferences.
     *
     * @param context The current context
     * @return The status enumeration, or UNKNOWN if there's no status saved
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Stays UNKNOWN when the preferences are missing or hold no STATUS key.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager",
                                                                                MODE_PRIVATE);
        if ( null != preferences && preferences.contains("STATUS") ) {
            // Retrieve
            String statusName = preferences.getString("STATUS",
                                                             PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; setStatus only ever writes names, via name().
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    /**
     * Retrieve a playlist from a file.
     *
     * @param filename        The name of the file that contains the playlist
     * @param maxAgeMillisecs The maximum age, in milliseconds, the file can be to be used again. Files
     *                        older than this are considered stale, and won't be used.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist returnedPlaylist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can mark this
        // load cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if ( null != loader ) {
            try {
                // Taken before load(), so the time spent reading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    // Don't process the file, since the request was cancelled or the file was
                    // unreadable. The playlist stays null; a cancel's status is set below.
                    if ( loader.hasFailed() ) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A limit of 0 or less turns the age check off. Otherwise a negative age,
                    // meaning a modification time later than now, is also stale. With the default
                    // 86,400,000 ms limit, a file modified 25 hours ago has an age of 90,000,000
                    // ms, is marked STALE, and null is returned.
                    long fileAge = currentTime - loader.timestamp;
                    // Throw out any file older than the maximum age
                    if ( (maxAgeMillisecs > 0) &&
                        ((fileAge < 0) || (fileAge > maxAgeMillisecs)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh, complete read yields a playlist; every other path returns
                        // null.
                        returnedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Each failure sets its own status, which the LOAD branch later reports in
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    } // end onCreate()

    /**
     * Called when the Playlist Manager service is destroyed.
     * If any work is being performed, try to stop the work early.
     */
    @Override
    public void onDestroy() {
        // While the playlist is saving, ignore any request for early termination
        if ( PlaylistStatus.SAVING != status && null != loader ) {
            // Only a loader that is still loading or saving is flagged; a finished one is left as
            // it is.
            if ( loader.isPending() || loader.isRunning() ) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }

        if ( null != expander ) {
            // The expander is likewise cancelled only while it is started or running.
            if ( expander.isPending() || expander.isRunning() ) {
                expander.cancel();
            }
        }

		super.onDestroy();
	}

    /**
     * Handles a load, expand or save request on the worker thread.
     *
     * @param intent The value passed to startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.LOAD".equals(action)) {
                // Load the named playlist file
                setStatus(PlaylistStatus.LOADING);
                // LOADING has already been persisted at this point, so isLoading reports true even
                // if the filename turns out to be invalid.
                String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
                // The age limit defaults to 86,400,000 ms, that is 24 hours, when the extra is
                // absent.
                long maxAgeMS = intent.getLongExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    86400000L);

                Playlist playlist = null;
                // A null or empty filename never reaches loadPlaylist.
                if ( null == filename || "".equals(filename) ) {
                    // Invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancellation is tested before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if ( cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled()) ) {
                        // The request was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }  else if ( null != playlist ) {
                        if ( null != playlist ) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // We're sharing the information with other classes, so keep the
                            //  playlist in a static variable for access by other classes
                            currentPlaylist = playlist;
                            // currentPlaylist is assigned before sendBroadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without any cancel being
                        // flagged.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                }
            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local, so the rest of the request works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if ( null != playlistToExpand ) {
                    // Kept so the error broadcasts below can still name the playlist that was
                    // being expanded.
                    String oldPlaylist = playlistToExpand.id;
                    // A missing resource extra leaves its id at 0, which getStringArray rejects
                    // with Resources.NotFoundException.
                    int filesKey = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesKey = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsKey = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesKey = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
                    boolean saveExpandedListBoolean = false;
                    // A null filename passes this test and the flag is read; savePlaylist later
                    // rejects it with ERROR_SAVING. An empty filename never saves.
                    if ( ! "".equals(filename) ) {
                        saveExpandedListBoolean = intent.getBooleanExtra(
                                "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point skips the build entirely.
                    if ( cancelled ) {
                        // The request was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistToExpand.id);
                    } else if ( null != playlistToExpand ) {
                        Resources resources = getResources();
                        if ( null != resources ) {
                            // Retrieve the information about the audio files from the string arrays
                            expander = new Playlist.PlaylistBuilder(
                                    playlistToExpand.id,
                                    playlistToExpand.title);
                            // expander is a field, so a CANCEL or onDestroy can stop the build
                            // through expander.cancel().
                            if (null != expander) {
                                String[] filesToExpand =
                                        resources.getStringArray(filesKey);
                                String[] titlesToExpand =
                                        resources.getStringArray(titlesKey);
                                String[] descriptionsToExpand =
                                        resources.getStringArray(descriptionsKey);
                                String[] trackTypesToExpand =
                                        resources.getStringArray(trackTypesKey);
                                // The expanded playlist keeps the original's id, title,
                                // description, link, author and image. Only the tracks come from
                                // the four string arrays, passed in the order files, titles,
                                // descriptions, track types.
                                expander.description =
                                        playlistToExpand.description;
                                expander.website =
                                        playlistToExpand.website;
                                expander.author =
                                        playlistToExpand.author;
                                expander.imageUrl =
                                        playlistToExpand.imageUrl;
                                playlist =
                                        expander.addTracks(filesToExpand, titlesToExpand,
                                                descriptionsToExpand, trackTypesToExpand).build();
                            }
                        }
                    }

                    // A cancel during the build is detected here and reported with the original
                    // playlist id.
                    if ( cancelled ) {
                        // Already reported above.
                    } else if ( null != expander && expander.isCancelled() ) {
                        // The request was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, oldPlaylist);
                    }  else if ( null != playlist ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if ( null != playlist ) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // We're sharing the information with other classes, so keep the
                            //  playlist in a static variable for access by other classes
                            currentPlaylist = playlist;
                            resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID",
                                                                                playlist.id);
                            sendBroadcast(resultIntent);
                        }

                        // Save the expanded playlist, if requested
                        if ( saveExpandedListBoolean) {
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, oldPlaylist);
                    }
                } else {
                    // No playlist has been loaded or expanded yet, so the error names neither a
                    // file nor a playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.SAVE".equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(playlistToSave, filename);
            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            } // Ignore any other action types
        } // end if Action isn't null
    } // end onHandleIntent()

    /**
     * Cancel the service as soon as possible.
     *
     * @param intent The value passed to startService(Intent).
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     * start.  Use with {@link #stopSelfResult(int)}.
     *
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     *
     * @see #stopSelfResult(int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued for the worker, so a CANCEL
        // takes effect while an earlier request is still in onHandleIntent.
        if ( null != intent ) {
            String action = intent.getAction();
            if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag the cancellation and stop any running work
                cancelled = true;
                // The flag set above is never cleared, so from now on LOAD and EXPAND in this
                // instance report a cancel.
                if ( null != loader ) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED; // Signals thread to stop execution
                }
                if ( null != expander ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Send an error broadcast
     *
     * @param filename The name of the file that caused an error, if any
     * @param playlistName The name of the playlist that caused an error, if any
     */
    private void broadcastError(final String filename, final String playlistName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and playlist id are added only when
        // non-null.
        resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistName) {
            resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        sendBroadcast(resultIntent);
    }

    /** Returns 'true' when the Playlist Manager is expanding
     * @param context The current context */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Returns 'true' when the Playlist Manager is loading
     * @param context The current context */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as loading, as well as LOADING.
        boolean loadingBoolean = (playlistStatus == PlaylistStatus.LOADING) ||
                                        (playlistStatus == PlaylistStatus.EXPANDING);
        return loadingBoolean;
    }

    /** Returns 'true' when the Playlist Manager is saving
     * @param context The current context */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING counts as saving too; an expand request can end with a save.
        boolean savingBoolean = (playlistStatus == PlaylistStatus.SAVING) ||
                                (playlistStatus == PlaylistStatus.EXPANDING);
        return savingBoolean;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlistToSave A previously loaded or expanded playlist
     * @param filename       The name of the file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // Missing playlist or a null or empty filename ends here; a null filename is then left out
        // of the error broadcast.
        if ( null == playlistToSave || null == filename || "".equals(filename) ) {
            // Bad parameters
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // SAVING was set first, so onDestroy leaves this new loader alone while it writes.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the PLAYLIST_SAVED broadcast goes out.
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Save a persistent record of the Playlist Service's status.
     *
     * @param playlistStatus The Playlist Manager's current status
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field serves this instance; the persisted copy is what the static getters read.
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager",
                                                             MODE_PRIVATE);
        if ( null != preferences ) {
            // Save
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", playlistStatus.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows the call.
                editor.commit();
            }
        }

    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the most recent expand; CANCEL and onDestroy stop it through cancel().
     */
    private volatile Playlist.PlaylistBuilder expander;
    /** The most recently loaded or expanded playlist */
    private static volatile Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and checked by LOAD and EXPAND.
     */
    private volatile boolean cancelled;

} // End class Radio183797_PlaylistManager
