/*
 * Runs playlist work in the background: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it back, announcing each result by broadcast.
 * LOAD goes through a PlaylistLoader and an age check, EXPAND rebuilds through a PlaylistBuilder,
 * and SAVE writes through a loader built from the playlist. The static currentPlaylist carries
 * results between requests, so EXPAND and SAVE act on what an earlier LOAD or EXPAND stored. Each
 * step's PlaylistStatus is kept in a field and in private SharedPreferences, where the static is*
 * checks read it. CANCEL is handled in onStartCommand, which flags the loader or builder in
 * flight.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63378_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
	 * receivers get the outcome just reached.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so onStartCommand and onDestroy, which run on
	 * the main thread, can mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true here, so once a CANCEL arrives every later LOAD or EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance and stays reachable through the static
	 * accessors.
	 */
	private static volatile Playlist currentPlaylist;
	
	static final String BROADCAST_ERROR = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Intent action args
	static final String ACTION_CANCEL = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.SAVE";
	
    // Intent extra args
	static final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public Radio63378_PlaylistManager() {
		super("Radio63378_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so the new status is already stored when a following broadcast
	 * reaches other components that call getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, and a
	 * cancelled load leaves the status at LOADING. A maxAgeMilliSecs of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading so time spent reading does not count toward the age. For
				// example, with a limit of 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the file is STALE; a timestamp after now gives a negative
				// age, which is stale too.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, and an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only success returns early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the status field, so callers must call setStatus first for the broadcast to carry the
	 * right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
				
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not cut short;
        // otherwise a pending or running loader and builder are stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        
        super.onDestroy();
	}
	
	// Intents are queued by the IntentService and handled here
	// one at a time on its worker thread.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;
			
			// handle action Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Checked after the load because a CANCEL can arrive while loadPlaylist runs;
					// any flag makes the result CANCELLED_LOADING even when a playlist was read,
					// and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status extra lets receivers tell STALE from NOT_FOUND or
						// ERROR_LOADING.
						if (playlist == null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
						
						if (playlist != null) {
							if (playlist != null) {
								Intent bIntent = new Intent();
								bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only here on a successful load, when the
								// status is FRESH.
								setCurrentPlaylist(playlist);
								bIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					
					// A null filename passes this check, so a requested save then reaches
					// savePlaylist and ends in ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylist = true;
					}
					
					// The flag may come from a CANCEL received earlier, so expansion stops before
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The builder gets the id and title, and the next lines copy category,
							// website, description and language, so the expanded playlist keeps
							// the current playlist's details while its tracks come from the four
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.category = playlist.category;
								expander.website = playlist.website;
								expander.description = playlist.description;
								expander.language = playlist.language;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// Three outcomes: a cancel seen before building was already reported; a
					// builder not cancelled yields EXPANDED or ERROR_EXPANDING; a builder
					// cancelled during the build yields CANCELLED_EXPANDING.
					if (cancelled) {
						// Already reported above.
					} else if (expander == null || !expander.isCancelled()) {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								Intent bIntent = new Intent();
								bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(bIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well because savePlaylist sets SAVING only for valid input before
				// going to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here; the work is done by onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancelling is handled here, before the Intent is queued
			// for onHandleIntent.
			String action = intent.getAction();
			
			// handle action Cancel
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the CANCEL arrives, so the flags reach a load
				// or expansion the worker thread is running now.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which also cancels a loader or builder
				// that is still pending or running.
				stopSelf();
			}
		}

		// The superclass queues the intent, so CANCEL still reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
