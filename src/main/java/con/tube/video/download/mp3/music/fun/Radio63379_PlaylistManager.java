/*
 * An Android IntentService that runs playlist load, expand and save requests on its worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and SAVE writes the current
 * playlist to a file. The current playlist lives in a static field, and each status change is kept
 * both in memory and in private shared preferences, so static helpers can query it through any
 * ContextWrapper. A CANCEL intent is acted on in onStartCommand, on the main thread, rather than
 * waiting in the work queue.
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

/**
 * PlaylistManager
 */
public class Radio63379_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and read through getCurrentPlaylist; replaced only after a
	 * successful load or expand, and volatile so a write from the worker thread is seen by other
	 * threads.
	 */
	private static volatile Playlist lastPlaylist;

	/**
	 * Held in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
	 * job that onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests on this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this for its STATUS extra, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio63379_PlaylistManager() {
		super("Radio63379_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough;
	 * otherwise it returns null with the reason in the status. With maxAgeMill 86,400,000 and a
	 * file timestamp 25 hours old, age is 90,000,000, so the status becomes STALE and null is
	 * returned. A timestamp in the future also counts as stale, and maxAgeMill of zero or less
	 * skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMill) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return pl;
		try {
			// Taken before loading, so time spent reading the file does not add to the age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename); // throws FileNotFoundException
			// A cancelled load sets no status here; the caller detects it through isCancelled.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMill > 0 && (age < 0 || age > maxAgeMill)) { // too
																		// old
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager", Context.MODE_PRIVATE);
		return prefs != null && prefs.contains("STATUS") ? PlaylistStatus
				.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Radio63379_PlaylistManager.lastPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success it
	 * broadcasts PLAYLIST_SAVED with the filename and returns early, so the error path below is
	 * not reached.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so getStatus callers see the new status before any
		// broadcast that follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String plid) {
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME",
					filename);
		if (plid != null)
			intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID",
					plid);
		sendBroadcast(intent);		
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = getStatus(cw);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = getStatus(cw);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
			// A value of zero or less turns off the staleness check in loadPlaylist.
			final long maxAgeMill = 
				intent.getLongExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000); // default to 24 hrs
			if (filename != null && !"".equals(filename)) {
				Playlist pl = loadPlaylist(filename, maxAgeMill);
				// Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
				// even if a playlist came back. The builder check uses whatever builder an earlier
				// EXPAND left in the field.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					if (pl != null) {
						Intent result = new Intent();
						result
								.setAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers calling getCurrentPlaylist
						// see the new list.
						Radio63379_PlaylistManager.lastPlaylist = pl;
						result.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);
					}
				} else {
					// The STATUS extra carries the reason loadPlaylist set, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent result = new Intent();
					result
							.setAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status
							.name());
					result.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(result);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the last loaded or expanded playlist, so it fails with
			// ERROR_EXPANDING unless one exists.
			final Playlist pl = lastPlaylist;
			if (pl != null) {
				final String plid = pl.id;
				// Each resource id defaults to 0 when the extra is missing.
				final int filesResId = intent.getIntExtra(
						"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descResId = intent.getIntExtra(
						"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra(
						"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean save = 
					!"".equals(filename) &&
					intent.getBooleanExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist pl2 = null;
				Resources res = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
				} else if (pl != null && (res = getResources()) != null) {
					// The builder gets the old id and title and copies author, category, date and
					// flags, so only the tracks come from the four parallel resource arrays.
					playlistExpander = new Playlist.PlaylistBuilder(
							pl.id, pl.title);
					if (playlistExpander != null) {
						final String[] files = res
								.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descResId);
						final String[] trackTypes = res.getStringArray(typesResId);
						final Playlist.PlaylistBuilder builder = playlistExpander;
						builder.author = pl.author;
						builder.category = pl.category;
						builder.date = pl.date;
						builder.flags = pl.flags;
						pl2 = builder.addTracks(files,
										titles, descriptions, trackTypes)
								.build();
					}
				}
				if (cancelled) {
					// Already reported above.
				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
				} else if (pl2 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (pl2 != null) {
						Intent result = new Intent();
						result
								.setAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before the optional save, so receivers
						// and savePlaylist both work with the expanded list.
						Radio63379_PlaylistManager.lastPlaylist = pl2;
						result.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", pl2
								.id);
						sendBroadcast(result);
					}

					if (save)
						savePlaylist(pl2, filename);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE always writes the static current playlist; savePlaylist sets SAVING again
			// before it writes.
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = lastPlaylist;
			String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
			savePlaylist(pl, filename);
		} else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here, since onStartCommand already acted on CANCEL before it was
			// queued.
			;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so
		// cancelling here reaches the running loader or builder at once. super.onStartCommand is
		// still called, which queues the CANCEL intent like any other.
		if (intent != null && "con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
