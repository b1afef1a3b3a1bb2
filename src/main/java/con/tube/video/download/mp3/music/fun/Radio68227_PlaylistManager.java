/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist by adding tracks from four resource string
 * arrays, and SAVE writes the current playlist to a file. The working playlist is a static field
 * that EXPAND and SAVE read and that a successful LOAD or EXPAND replaces; callers may also
 * install one through setPlaylist. Each step writes its progress to a private SharedPreferences
 * "STATUS" entry through setStatus, so other components can poll it with getStatus and the is...
 * helpers, and results go out as broadcasts in the default category. A CANCEL intent is acted on
 * in onStartCommand, on the main thread, so it can reach work already running in onHandleIntent.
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
 * Background service that loads, expands and saves playlists. The current
 * state is stored in shared preferences and results are reported through
 * broadcasts.
 */
public class Radio68227_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist is shared by every instance of the service and outlives a single
	 * service instance.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Kept as a volatile field so that onStartCommand and onDestroy, on the main thread, can mark
	 * the loader cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status; broadcastError reads it for the STATUS extra, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;


	/**
	 * The status starts as UNKNOWN in memory only; nothing is written to preferences until the
	 * first setStatus call.
	 */
	public Radio68227_PlaylistManager() {
		super("Radio68227_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * If the key is missing, the result is UNKNOWN. The stored string must be a PlaylistStatus
	 * constant name for valueOf to succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes to the ERROR_SAVING
	 * path. An IOException reaches that path as well, while a successful save returns before it.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent filterIntent = new Intent();
				filterIntent.setAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
				filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(filterIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field is set first. commit writes synchronously, so getStatus sees the new
	 * value as soon as this returns; if the preferences or editor are null, only the field
	 * changes.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager", MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor e = sp.edit();
		if (e == null) return;
		e.putString("STATUS", status.name());
		e.commit();
	}


	/** Loads the playlist specified by the given filename if it exists and is not
	 * older than maxAge milliseconds. If the specified file is too old or doesn't
	 * exist, {@code loadPlaylist} returns {@code null}.
	 * @param filename name of the file from which the playlist is to be loaded
	 * @param maxAge the maximum allowed age of the playlist file in milliseconds.
	 * If {@code maxAge} equals 0 then age of the playlist file is not checked.
	 * @return loaded playlist or {@code null} if the playlist couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta = now - loader.timestamp;
					// With maxAge 86400000 and a file timestamp 90000000 ms before now, delta
					// exceeds maxAge and the result is STALE with p left null. A timestamp in the
					// future gives a negative delta and is also stale, and a maxAge of 0 or less
					// turns the check off.
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						//playlist stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.toPlaylist(this);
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
		return p;
	}




	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent filterIntent = new Intent();
		filterIntent.setAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.ERROR");
		filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
		filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(filterIntent);
	}

	/**
	 * Checks whether the stored playlist status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (Radio68227_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both helpers read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio68227_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the playlist is in the process of saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio68227_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress; otherwise a pending or running
		// load is marked cancelled so it stops when the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status is persisted as LOADING before the filename is checked, so pollers see
			// activity at once.
			if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.LOAD".equals(action)) {// load playlist from file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
				// A MAX_AGE extra of 0 disables the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);// default max age: 1 day (in milisecs)
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {

					p = loadPlaylist(filename, maxAge);// load playlist of specified name

					// Cancellation may come from the CANCEL flag or from either worker object, and
					// any one of them turns the result into CANCELLED_LOADING, even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//the playlist loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (p != null) {
							if (p != null) {
								Intent filterIntent = new Intent();
								filterIntent.setAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED");
								filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// call getPlaylist at once; the status stays FRESH as set by
								// loadPlaylist.
								setPlaylist(p);
								filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(filterIntent);
							}
						}
						else {
							//playlist not loaded: notify through a broadcast message
							Intent filterIntent = new Intent();
							filterIntent.setAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra tells receivers why no playlist came back,
							// typically STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
							filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(filterIntent);
						}
					}
				}
				else {
					// Reached when the FILENAME extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.EXPAND".equals(action)) {// expand the playlist from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getPlaylist();
				if (p != null) {
					// The id is captured before p is replaced, so the error broadcasts after the
					// build can still name the playlist when p has become null.
					final String playlistId = p.id;
					// Each resource id defaults to 0, which is not a valid resource, so all four
					// must be supplied for getStringArray to find an array.
					final int filesResId = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save, but a null filename passes this test
					// and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						//expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
					}
					else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts from the current playlist's id and folder and
							// copies its date, description, title and expand mode. The four arrays
							// are then added and the built playlist replaces p.
							expander = new Playlist.PlaylistBuilder(p.id, p.folder);
							if (expander != null) {
								final String[] urls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								expander.date = p.date;
								expander.description = p.description;
								expander.title = p.title;
								expander.expandMode = p.expandMode;
								p = expander.addTracks(urls, titles, descriptions, trackTypes).build();
							}
							else p = null;
						}
						else p = null;
					}
					if (cancelled) {
						// Already reported above.
					} else if (expander != null && expander.isCancelled()) {
						//expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null) {
						// The broadcast for the expanded playlist is sent before any save, so the
						// status then moves on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent filterIntent = new Intent();
							filterIntent.setAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(p);
							filterIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(filterIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when no current playlist is set, so there is neither a filename nor
					// an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.SAVE".equals(action)) {// save the playlist to the file
				// Saves whatever the static playlist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getPlaylist();
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			}
			else if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can cancel the loader or
		// builder while onHandleIntent is busy. The CANCEL intent is still passed to super and
		// later handled as a no-op.
		if (intent != null && "con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}




}
