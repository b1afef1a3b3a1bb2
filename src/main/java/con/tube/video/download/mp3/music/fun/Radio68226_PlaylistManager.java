package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import con.tube.video.download.mp3.music.fun.Playlist.PlaylistBuilder;
import con.tube.video.download.mp3.music.fun.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands or saves a playlist in the background. This service is triggered by an
 * intent for one of the following actions:
 * 
 * <li><b>ACTION_LOAD: </b>to load a playlist from a file.
 * <li><b>ACTION_SAVE: </b>to save the playlist currently held by this service to a file.
 * <li><b>ACTION_EXPAND: </b>to expand the playlist currently held by this service using the
 * data contained in resource arrays, optionally saving it afterwards.
 * <li><b>ACTION_CANCEL: </b>to cancel the current operation.
 * 
 * The outcome of each operation is reported through broadcasts.
 */
public class Radio68226_PlaylistManager extends IntentService {

	/**
	 * The default maximum time (in milliseconds, one day) since a playlist was stored before
	 * it is considered stale. It can be overridden in the load intent by setting
	 * EXTRA_MAX_AGE_MILLISECS. A value of zero or less means the playlist is never stale.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	/**
	 * Set once a cancel action has been received.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistLoader loadTask;

	private volatile PlaylistBuilder expandTask;

	/**
	 * The status assigned to the playlist manager in relation to its filesystem operations.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist currently held in memory by this service.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Actions handled by this service.
	 */
	public static final String
	ACTION_LOAD = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.action.LOAD",
	ACTION_SAVE = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.action.SAVE",
	ACTION_EXPAND = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.action.EXPAND",
	ACTION_CANCEL = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.action.CANCEL";

	/**
	 * Name of the preferences holding the status.
	 */
	public static final String
	PREFS_NAME = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager";

	/**
	 * Extras of the intents sent to and from this service.
	 */
	public static final String
	EXTRA_FILENAME = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME",
	EXTRA_STATUS = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS",
	EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS",

	EXTRA_FILES_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_ID = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	public static final String
	BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR = "con.tube.video.download.mp3.music.fun.Radio68226.PlaylistManager.broadcast.ERROR";

	/**
	 * Return the playlist held in memory by this service.
	 * @return An object containing the current playlist of media items held
	 * in memory by this service, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file. The maximum age of the stored playlist can be overridden
	 * by the EXTRA_MAX_AGE_MILLISECS parameter in the load intent.
	 * @param filename Name of the file to load.
	 * @param maxAgeMillis Maximum age, in milliseconds, that the stored playlist can have before
	 * it is considered stale. A value of zero or less disables this check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loadTask = new PlaylistLoader();
		if (loadTask != null) {
			try {
				long currentMillis = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					/*
					Check if loaded playlist is considered stale given the value of
					maxAgeMillis
					 */
					long ageMillis = currentMillis - loadTask.timestamp;
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						//The loaded playlist is recent enough. Assign it to the working copy
						newPlaylist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Save the given playlist to a file.
	 * @param filename The name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			/*
			Allocate a new playlist loader object for the purpose of saving
			a playlist.
			 */
			loadTask = new PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners that the playlist was saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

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

	/**
	 * Determines if a playlist expansion is currently taking place.
	 * @return A boolean indicating if a playlist expansion is currently taking place.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if a resource-intensive load operation is currently taking place.
	 * @return A boolean indicating if the current state of the service warrants that other
	 * resource-intensive operations be skipped, ie if either loading or playlist expansion
	 * is currently taking place.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		// If expanding, it's also loading
		PlaylistStatus state = readStatus(context);
		return ((state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines if a resource-intensive save operation is currently taking place.
	 * @return A boolean indicating if the current state of the service warrants that other
	 * resource-intensive operations be skipped, ie if either saving or playlist expansion
	 * is currently taking place.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		// If expanding, it's also saving
		PlaylistStatus state = readStatus(context);
		return ((state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/*
	Service interface
	 */

	public Radio68226_PlaylistManager() {
		super("Radio68226_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
				// There is an unfinished save or load operation that must be interrupted
				loadTask.state = PlaylistLoader.FileState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			// There is an unfinished expansion that must be cancelled
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = PlaylistLoader.FileState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);    	
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only handle an intent if it exists
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age of the stored playlist, one day by default
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio68226_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
						// After loading, the method was suddenly cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Keep the loaded playlist and broadcast it
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadIntent);
						}
					} else {
						/*
                        Notify listeners that this intent was unable to load
                        the playlist
						 */
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to be expanded must have been loaded before
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist target = null, source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// Integer value for resource identifiers; 0 if not defined
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new PlaylistBuilder(source.id, source.title);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypes = resources.getStringArray(trackTypesID);
								PlaylistBuilder builder = expandTask;
								builder.description = source.description;
								builder.version = source.version;
								builder.className = source.className;
								builder.date = source.date;
								target = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (cancelled) {
						// Already reported above.
					} else if ((expandTask != null) && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (target != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (target != null) {
							// Keep the expanded playlist and broadcast it
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = target;
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, target.id);
							sendBroadcast(loadIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(target, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
