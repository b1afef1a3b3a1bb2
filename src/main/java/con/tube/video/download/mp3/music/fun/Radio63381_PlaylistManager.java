/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, handling queued
 * intents one at a time, while a CANCEL intent is handled early on the main thread in
 * onStartCommand. LOAD reads a stored playlist and accepts it only if it is recent enough. EXPAND
 * needs a current playlist from an earlier LOAD or EXPAND, rebuilds it with tracks from
 * string-array resources, and can then save it. SAVE writes the current playlist. Results go out
 * as broadcasts and through the static currentPlaylist. Each status change is also written to
 * SharedPreferences, so other components can read it through the static getters.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63381_PlaylistManager extends IntentService {
    
    /**
     * Loader for the current load or save, replaced on every call. It is volatile because the main
     * thread reads it in onStartCommand and onDestroy while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder for the current expand, kept in a field so a CANCEL or onDestroy on the main thread
     * can cancel it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set it makes every
     * later LOAD or EXPAND in this service instance report as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it is shared by all instances and outlives a destroyed service for as long as the
     * process lives.
     */
    private static volatile Playlist currentPlaylist;
    
	public Radio63381_PlaylistManager() {
		// The name passed to super names the worker thread that runs onHandleIntent.
		super("Radio63381_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a LOAD
        // or EXPAND that the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Marking the loader cancelled makes its isCancelled() true, which the LOAD
                    // branch checks after loadPlaylist returns.
                    store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop, which leads to
                // onDestroy.
                stopSelf();
            }
        }
	    // Every intent, CANCEL included, is still passed to super and queued, and onHandleIntent
	    // treats the queued CANCEL as a no-op.
	    return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        // A loader in use during SAVING is left alone, so only a running load is marked cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        // The builder is cancelled whatever the status, as long as it is still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(
                                            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(
                                            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            86400000L);
                
                // A null or empty filename skips loading. It sets ERROR_LOADING and sends an error
                // broadcast carrying that filename if it is non-null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked after the load and wins even if a playlist came
                    // back, so currentPlaylist is left unchanged in that case.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // can fetch it with getCurrentPlaylist. The status stays FRESH, as set
                            // by loadPlaylist.
                            Radio63381_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        
                    } else {
                        // A null result carries the status loadPlaylist left behind, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works from the playlist left by an earlier LOAD or EXPAND. If there is
                // none, it reports ERROR_EXPANDING with neither a filename nor an id.
                final Playlist originalPlaylist = Radio63381_PlaylistManager.getCurrentPlaylist();
                
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    Playlist playlist = null;
                    
                    final int filesResId = intent.getIntExtra(
                                                    "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                                                    "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                                                    "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                                                    "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    final String filename = intent.getStringExtra(
                                                    "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
                    // When the FILENAME extra is absent, filename is null and !"".equals(null) is
                    // true, so the flag can be true. savePlaylist then reports ERROR_SAVING for
                    // the null name.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                                                            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                            false);
                    
                    // This checks for a CANCEL that arrived before this expand started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, originalPlaylist.id);
                        
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        
                        if (resources != null) {
                            // The new builder keeps the original id and title, and the lines below
                            // copy the remaining metadata onto it.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                                           originalPlaylist.title);
                            
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                
                                // The four resource arrays are handed to addTracks as they are,
                                // and build() returns the expanded playlist.
                                playlist = expander.addTracks(
                                                files, 
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    
                    if (cancelled) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // A builder cancelled during the build reports CANCELLED_EXPANDING with
                        // the id of the original playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, originalPlaylistId);
                        
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // which carries the new playlist's id.
                            Radio63381_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(
                                    "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcast);
                        }
                        
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current. A null playlist or filename becomes
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = Radio63381_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the loaded playlist only when the load succeeded and the data is fresh. Otherwise it
     * returns null and leaves the reason in status. After a cancelled load that did not fail, the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // now is taken before the load, so the time the load takes does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                
                store.load(this, filename);
                if (!store.isCancelled()
                        && !store.hasFailed()) {
                    
                    final long age = now - store.timestamp;
                    // A maxAge of 0 or less turns the age check off. A negative age, meaning the
                    // timestamp is later than now, counts as STALE. For example, with maxAge
                    // 86400000 and a timestamp 90000000 ms before now, the age 90000000 is over
                    // the limit, so the result is STALE and null.
                    if (maxAgeMilliSecs <= 0
                            || (age >= 0 && age <= maxAgeMilliSecs))
                    {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader goes into store. Because status is already SAVING, onDestroy will
            // not mark this loader cancelled.
            store = new Playlist.PlaylistLoader(playlist);
            
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is set and broadcast only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent broadcast = new Intent();
                    broadcast.setAction(
                            "con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcast);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, so broadcastError sees the new value even if the preferences
        // are unavailable.
        status = newStatus;
        
        final SharedPreferences prefs = getSharedPreferences(
                                            "con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager", 
                                            MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                                 newStatus.name());
                // commit() writes synchronously, so a getStatus call from another component sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet. The stored text must match an enum constant name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(
                                            "con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager",
                                            MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                                    "STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true for LOADING and also for EXPANDING.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * No lock is used apart from volatile, so when two writers race, the last write wins.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio63381_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio63381_PlaylistManager.currentPlaylist;
    }
}
