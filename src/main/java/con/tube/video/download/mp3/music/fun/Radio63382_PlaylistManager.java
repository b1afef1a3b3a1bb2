/*
 * An Android IntentService that loads, expands and saves a single shared playlist on its worker
 * thread and reports each result by broadcast. onHandleIntent dispatches on the action: LOAD goes
 * through loadPlaylist, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE goes through savePlaylist. Each step records a PlaylistStatus through
 * updateStatus in private shared preferences, which readStatus and the is* helpers read back from
 * any context. The static currentPlaylist passes a playlist between actions: LOAD and EXPAND set
 * it, while EXPAND and SAVE read it. CANCEL is handled in onStartCommand, which sets flags on the
 * running loader or builder and stops the service.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import con.tube.video.download.mp3.music.fun.Playlist.PlaylistBuilder;
import con.tube.video.download.mp3.music.fun.Playlist.PlaylistLoader;
import con.tube.video.download.mp3.music.fun.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist actions like loading, expanding, cancelling and saving.
 */
public class Radio63382_PlaylistManager extends IntentService
{	
	/**
	 * Static, so it outlives a single service instance. Only LOAD or EXPAND success and
	 * setCurrentPlaylist replace it.
	 */
	private static volatile Playlist				currentPlaylist;
	/**
	 * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile; nothing shown resets it to false.
	 */
	private volatile boolean			cancelled;
	/**
	 * Most recent loader used for a load or a save, kept so onStartCommand and onDestroy can mark
	 * it cancelled.
	 */
	private volatile PlaylistLoader		playlistLoader;
	private volatile PlaylistBuilder	playlistExpander;
	/**
	 * In-memory copy of the last status written by updateStatus; broadcastError and onDestroy read
	 * this copy rather than preferences.
	 */
	private volatile PlaylistStatus		status						= PlaylistStatus.UNKNOWN;

	public Radio63382_PlaylistManager()
	{
		super("Radio63382_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Attempts to read a playlist from the specified file. If successful, returns the Playlist
	 * object, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null on every outcome except a fresh load, and sets the status that explains
		// why.
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load changes no status here, leaving LOADING for the caller to turn
				// into CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long ageMillisecs = now - playlistLoader.timestamp;
					// A max age of zero or less disables the check. With the one-day default of
					// 86,400,000 ms, a file whose timestamp is 90,000,000 ms old is STALE and null
					// is returned; a timestamp in the future gives a negative age and also counts
					// as STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						playlist = playlistLoader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else
						updateStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last saved status of playlist loading / expansion / saving. It may not correspond
	 * to the currently loaded/displayed playlist, so take care.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences name and key as updateStatus; valueOf throws if the stored
		// text is not an enum constant name.
		SharedPreferences draftPreferences = context.getSharedPreferences(
				"con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager", Context.MODE_PRIVATE);
		if (draftPreferences != null && draftPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(draftPreferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}		
	
	/**
	 * Attempts to save the specified Playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input reports ERROR_SAVING; a null filename is simply left out of the
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			updateStatus(PlaylistStatus.SAVING);
			// Reuses the playlistLoader field, which onDestroy leaves alone while status is
			// SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					// Stored before the broadcast so a receiver calling readStatus already sees
					// SAVED.
					updateStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}	
				catch (IOException e)
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void updateStatus(PlaylistStatus status1)
	{
		status = status1;
		SharedPreferences draftPreferences = getSharedPreferences(
				"con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager", Context.MODE_PRIVATE);
		if (draftPreferences != null)
		{
			SharedPreferences.Editor editor = draftPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is persisted before any broadcast
				// sent after it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the in-memory status, so callers update the status first and then call this.
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving for these checks, matching that EXPAND may
		// end by saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader busy saving is not marked cancelled, so a write in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = FileState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Actions executed by this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.LOAD".equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
				// Defaults to one day in milliseconds (86400 seconds times 1000).
				long maxAgeMillisecs = intent.getLongExtra(
						"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000);
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the CANCEL flag or from the loader or builder
					// being cancelled; any of these wins over a loaded playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Send Intent to broadcast receiver if we were able to load a playlist
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver calling getCurrentPlaylist
								// gets the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, telling the
							// receiver why nothing was loaded.
							broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot taken once, so a concurrent setCurrentPlaylist cannot change the
				// playlist midway through this expansion.
				final Playlist partialPlaylist = currentPlaylist;
				String playlistId = null;
				if (partialPlaylist != null)
				{
					playlistId = partialPlaylist.id;
					boolean saveAfterExpanding = false;
					final int songsResId = intent.getIntExtra(
							"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, so the save flag is read and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								"con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
					}
					else if (partialPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
						    // Keeps the partial playlist's id and title; the lines below copy its
						    // other metadata across.
						    playlistExpander = new PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
							if (playlistExpander != null)
							{
							    final String[] files = res.getStringArray(songsResId);
								final String[] titles = res.getStringArray(titlesResId);							
								final String[] descriptions = res.getStringArray(descriptionsResId);							
								final String[] trackTypes = res.getStringArray(trackTypesResId);
							    playlistExpander.description = partialPlaylist.description;
							    playlistExpander.date = partialPlaylist.date;
							    playlistExpander.author = partialPlaylist.author;
							    playlistExpander.version = partialPlaylist.version;
								// The four arrays are handed over together as parallel data for
								// the new tracks.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelled)
					{
						// Already reported above.
					}
					else if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Reached when the builder was cancelled through onStartCommand or
						// onDestroy while it was building.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after EXPANDED is broadcast, so status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// EXPAND needs an existing current playlist; without one the error carries
					// neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME"));
			}
			else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
	 * still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Ends the service, which runs onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, which does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
