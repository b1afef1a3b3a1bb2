/*
 * Keeps an in-memory map of audio items keyed by URI, downloads items into a cache directory
 * through a downloader service, and saves and restores the map through separate saver and loader
 * services. Bound clients use it as a CacheSession, and each session call is forwarded to the
 * current map, with fallback values once the map is null. Started clients send action intents,
 * which are routed to download, delete, save and load. Three inner receivers, registered in
 * onCreate and unregistered in onDestroy, turn worker broadcasts into map updates and this
 * service's own broadcasts. Switching cache files takes two steps: scheduleSave records
 * pendingFile and saves the loaded map, and when that save ends the pending file is loaded and its
 * map replaces the current one.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by delegating to the cache field, which a finished load replaces with a
 * new object, so callers should go through this service rather than keep a reference to the map.
 */
public class AudioCacheService extends Service implements CacheSession
{
	/**
	 * The live map; null after onDestroy, which is why every delegate checks it first, and
	 * replaced by the parcel the loader sends back.
	 */
	private CacheSession cache;
	/**
	 * loadedFile names the file the current map came from ("" until a load finishes); pendingFile
	 * names the file to load once an in-flight save ends ("" when none).
	 */
	private String loadedFile, pendingFile;

	private final Handler handler;
	private boolean saving;
	/**
	 * Name of the file whose save is in flight; saveCache will not start a second save of the same
	 * name, and the saver receiver ignores replies for any other name.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * Name of the file whose load is in flight, matched the same way by loadCache and the loader
	 * receiver.
	 */
	private String loadingFile;

	/**
	 * Receivers are kept so onCreate registers each only once and onDestroy can unregister them.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * External listener, called after this service broadcasts each status change reported by the
	 * map.
	 */
	private CacheSession.StatusListener listener;

	/**
	 * Starts with empty names and a fresh map so delegates work even before onCreate; onCreate
	 * keeps this map unless it is null or the EMPTY instance.
	 */
	public AudioCacheService()
	{
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
		handler = new Handler();
	}

	/**
	 * Deletes the cached file of the URI and resets its item.
	 */
	public final boolean deleteFile(final String fromUri)
	{
		// Returns true once a deletion has been attempted, not when it succeeds; the actual delete
		// runs asynchronously and reports its outcome by broadcast.
		boolean started = false;

		// Needs a non-empty URI, caching enabled and a recorded file; otherwise nothing changes
		// and false is returned.
		if (null != cache &&
		    null != fromUri &&
		    0 < fromUri.length() &&
			CachePrefs.isCacheEnabled() &&
			cache.hasFile(fromUri)
			)
		{
			started = true;

			final String path = cache.getPath(fromUri);
			// An empty stored path still returns true but changes nothing.
			if (null != path && 0 < path.length())
			{
				File file = new File(path);

				if (file.exists())
				{
					// On success the item becomes not-downloaded and READY, and DELETED is
					// broadcast with URI and path; on failure an error naming the path is
					// broadcast and the item keeps its state.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener()
					{
						@Override
						public final void onFinished(boolean deleted)
						{
							if (deleted)
							{
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					});

					task.execute(path);
				}
				else
				{
					// The file is already gone, so the item is reset synchronously and no
					// broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
		}

		return started;
	}

	/**
	 * Cancels download of file from URI.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (null != cache && null != fromUri && 0 < fromUri.length())
		{
			CacheItem.CacheState state = cache.getStatus(fromUri);

			// Only a DOWNLOADING item causes a cancel request; QUEUED and every other state leave
			// the download alone.
			if (CacheItem.CacheState.QUEUED == state)
			{
				// Queued downloads are left alone.
			}
			else if (CacheItem.CacheState.DOWNLOADING == state)
			{
				final String CANCEL_DOWNLOAD = "con.tube.video.download.mp3.music.fun.FileDownloader.action.CANCEL";
				// The downloader's CANCELLED broadcast comes back to FileDownloaderReceiver, which
				// sets the item to CANCELLED.
				Intent intent = new Intent(CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Schedules a save of the old cache file and a load of the new cache file.
	 * If the cache file that's been requested is already in memory, this does
	 * nothing.
	 */
	public final void scheduleSave(String filename)
	{
		// filename must not be null, since length() is called on it. Example: with loadedFile
		// "a.dat" and filename "b.dat", pendingFile becomes "b.dat" and "a.dat" is saved; when the
		// saver replies, "b.dat" is loaded. With nothing loaded yet the file is loaded directly,
		// and asking for the loaded file only clears any pending switch.
		if (0 < filename.length())
		{
			if (null == loadedFile || 0 == loadedFile.length())
			{
				loadCache(filename);
			}
			else if (!filename.equals(loadedFile))
			{
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else
			{
				pendingFile = "";
			}
		}
	}

	@Override
	public final CacheItem getItem(String uri)
	{
		// Falls back to an empty item when the map is gone; the other delegates fall back to NONE,
		// false or "".
		return (null != cache) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return (null != cache) ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(final StatusListener l)
    {
        // Stored here rather than on the map, because the map's own listener is a wrapper that
        // broadcasts and then forwards to this one.
        listener = l;
    }

	@Override
	public final CacheItem.CacheState getStatus(String uri)
	{
		return (null != cache) ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (null != cache)
		{
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheItem.CacheState state)
	{
		if (null != cache)
		{
			cache.setProgressStatus(uri, progress, state);
		}
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheState state)
	{
		if (null != cache)
		{
			cache.setStatus(uri, state);
		}
	}

	@Override
	public final boolean contains(String uri)
	{
		return (null != cache) ? cache.contains(uri) : false;
	}

	@Override
	public final boolean hasFile(String uri)
	{
		return (null != cache) ? cache.hasFile(uri) : false;
	}

	@Override
	public final String getPath(String uri)
	{
		return (null != cache) ? cache.getPath(uri) : "";
	}

	@Override
	public final String getTempPath(String uri)
	{
		return (null != cache) ? cache.getTempPath(uri) : "";
	}

	@Override
	public final String createFileName(String uri)
	{
		return (null != cache) ? cache.createFileName(uri) : "";
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (null != cache)
		{
			cache.setPath(uri, path);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (null != cache)
		{
			cache.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Downloads file from URI into the cache. If overwrite is true, the file will
	 * be downloaded regardless of if it's in the cache or not.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		// True when the file is already cached or a download was started; false for an empty URI,
		// a null map or caching disabled.
		boolean downloading = false;

		if (null != cache && null != fromUri && 0 < fromUri.length())
		{
			/**
			 * Check to make sure the file isn't already in the cache.
			 */
			if (!overwrite && cache.hasFile(fromUri))
			{
				String filename = cache.getPath(fromUri);
				File file = new File(filename);

				if (file.exists())
				{
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", fromUri);
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH", filename);
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", autoplay);

					sendBroadcast(intent);

					return true;
				}
			}

			if (CachePrefs.isCacheEnabled())
			{
				// The item is QUEUED before the downloader starts; FileDownloaderReceiver later
				// moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				File dir = new File(cache.getCachePath());
				// Creates the cache directory if needed; the result is not checked.
				dir.mkdirs();
				String toPath = cache.createFileName(fromUri);
				// The new path is stored before building the intent because TO_PATH is read back
				// from the map.
				cache.setPath(fromUri, toPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", fromUri);
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether the cache check above runs.
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<>();
				// Responses typed text/html are listed as unacceptable, alongside the audio Accept
				// header.
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("con.tube.video.download.mp3.music.fun.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				startService(intent);

				downloading = true;
			}
		}

		return downloading;
	}

	/**
	 * Skips a file that is already being loaded, and clears pendingFile when it names this file so
	 * a later save reply does not load it again.
	 */
	final void loadCache(String filename)
	{
		if (null != filename &&
			0 < filename.length() &&
			null != cache &&
			!filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME", filename);

			loading = true;
			loadingFile = filename;

			startService(intent);

			if (filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Parcels the whole map, which must be an AudioCacheMap for the cast, into the saver's intent;
	 * a second save of the name already being saved is skipped.
	 */
	private void saveCache(String filename)
	{
		if (null != filename &&
			0 < filename.length() &&
			null != cache &&
			!filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME", filename);

			saving = true;
			savingFile = filename;

			startService(intent);
		}
	}

	/**
	 * Shared by the saver and loader receivers when a worker reports cancellation.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", fromUri);
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH", path);

		sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE and no message, used for failed saves and loads and for
	 * download errors that carry no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastError(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE", message);
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String uri, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name.
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.STATUS", status.name());
		intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FILE", uri);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		/**
		 * Listen for actions.
		 */
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond keeping the service started.
		if (action.equals("con.tube.video.download.mp3.music.fun.AudioCache.action.START"))
		{
		}

		/**
		 * Save the cache to a file.
		 */
		else if (action.equals("con.tube.video.download.mp3.music.fun.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
			if (null == filename || 0 == filename.length())
			{
				// The same fixed default name is used for save and load when the intent gives
				// none.
				filename = "con.tube.video.download.mp3.music.fun_cache.dat";
			}
			saveCache(filename);
		}

		/**
		 * Load the cache from a file.
		 */
		else if (action.equals("con.tube.video.download.mp3.music.fun.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
			if (null == filename || 0 == filename.length())
			{
				filename = "con.tube.video.download.mp3.music.fun_cache.dat";
			}
			loadCache(filename);
		}

		else if (action.equals("con.tube.video.download.mp3.music.fun.AudioCache.action.SET_ITEM"))
		{
		}

		else if (action.equals("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("con.tube.video.download.mp3.music.fun.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
			// The return value is dropped; starters learn the outcome only from broadcasts.
			download(fromUri, overwrite, autoplay);
		}

		else if (action.equals("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI");
			deleteFile(fromUri);
		}

		// The system does not restart the service with a null intent after killing it.
		return Service.START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind hands out a ServiceBinder wrapping this instance, through which clients use
		// the CacheSession methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		/**
		 * Create the cache if it's not already been created.
		 */
		if (null == cache || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}

		cache.setListener(new StatusListener()
		{
			@Override
			public final void onStatusChanged(String uri, CacheItem.CacheState state)
			{
				broadcastStatusChange(uri, state);

				if (null != listener)
				{
					listener.onStatusChanged(uri, state);
				}
			}
		});

		/**
		 * Create the file downloader receiver if it's not already been created.
		 * Each time the downloader broadcasts a download event, this receiver
		 * will update the item in the map.
		 */
		if (null == downloaderReceiver)
		{
			String action = FileDownloaderReceiver.ACTION_DOWNLOADED;
			IntentFilter filter = new IntentFilter(action);
			filter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING);
			filter.addAction(FileDownloaderReceiver.ACTION_CANCELLED);
			filter.addAction(FileDownloaderReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (null != downloaderReceiver)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		/**
		 * Create the file saver receiver if it's not already been created.
		 */
		if (null == saverReceiver)
		{
			String action = AudioCacheSaverReceiver.ACTION_SAVED;
			IntentFilter filter = new IntentFilter(action);
			filter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED);
			filter.addAction(AudioCacheSaverReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (null != saverReceiver)
			{
				registerAppReceiver(saverReceiver, filter);
				// Save state is cleared when the receiver is registered so a stale name cannot
				// block the first save.
				saving = false;
				savingFile = "";
			}
		}

		/**
		 * Create the file loader receiver if it's not already been created.
		 */
		if (null == loaderReceiver)
		{
			String action = AudioCacheLoaderReceiver.ACTION_LOADED;
			IntentFilter filter = new IntentFilter(action);
			filter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED);
			filter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (null != loaderReceiver)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 the receivers are registered as not exported; older releases use the
		// overload without flags.
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		/**
		 * Unregister the file downloaded receiver and remove it.
		 */
		if (null != downloaderReceiver)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		/**
		 * Unregister the file saved receiver and remove it.
		 */
		if (null != saverReceiver)
		{
			// savingFile is cleared before the final save below, so saveCache does not skip it as
			// a duplicate of an in-flight save.
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		/**
		 * Unregister the file loaded receiver and remove it.
		 */
		if (null != loaderReceiver)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		/**
		 * Manually save the cache.
		 */
		saveCache(loadedFile);

		/**
		 * Set the cache listener to null.
		 */
		if (null != cache)
		{
			// After the listener is detached and the map dropped, the delegates return their
			// fallback values.
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Turns downloader broadcasts into item states and re-broadcasts them, ignoring URIs the map
	 * does not contain.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public static final String ACTION_DOWNLOADED = "con.tube.video.download.mp3.music.fun.FileDownloader.broadcast.DOWNLOADED";
		public static final String ACTION_DOWNLOADING = "con.tube.video.download.mp3.music.fun.FileDownloader.broadcast.DOWNLOADING";
		public static final String ACTION_CANCELLED = "con.tube.video.download.mp3.music.fun.FileDownloader.broadcast.CANCELLED";
		public static final String ACTION_ERROR = "con.tube.video.download.mp3.music.fun.FileDownloader.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// DOWNLOADING is checked by its own if, and the DOWNLOADED chain follows; since
			// actions differ, at most one branch runs.
			if (ACTION_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI");
				if (null != fromUri && 0 < fromUri.length())
				{
					if (cache.contains(fromUri))
					{
						String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH");

						/** Mark the file as downloading. */
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

						Intent intentb = new Intent();
						intentb.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.DOWNLOADING");
						intentb.addCategory(Intent.CATEGORY_DEFAULT);
						intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", fromUri);
						intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH", filename);

						sendBroadcast(intentb);
					}
				}
			}

			if (ACTION_DOWNLOADED.equals(action))
			{
				/** Get the URI of the downloaded file. */
				String fromUri = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI");
				if (null != fromUri && 0 < fromUri.length())
				{
					if (cache.contains(fromUri))
					{
						String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH");

						/** Mark the downloaded file as downloaded. */
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						/** Pass on whether the downloaded file should be played automatically. */
						boolean autoplay = intent.getBooleanExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);

						/** Broadcast that the file has been downloaded and can be played now. */
						Intent intentb = new Intent();
						intentb.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.DOWNLOADED");
						intentb.addCategory(Intent.CATEGORY_DEFAULT);
						intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", fromUri);
						intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.TO_PATH", filename);
						intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", autoplay);

						sendBroadcast(intentb);
					}
				}
			}
			else if (ACTION_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI");
				if (null != fromUri && 0 < fromUri.length())
				{
					if (cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}
				}
			}
			else if (ACTION_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI");

				if (null != fromUri && 0 < fromUri.length())
				{
					if (cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String message = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
						if (null != message && 0 < message.length())
						{
							// The downloader's message is forwarded when present; otherwise the
							// generic error is sent.
							broadcastError(fromUri, message);
						}
						else broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Only replies naming savingFile count. Saved, cancelled and error outcomes all clear the save
	 * state and then load pendingFile, so a file switch goes ahead even when the save did not
	 * succeed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public static final String ACTION_SAVED = "con.tube.video.download.mp3.music.fun.AudioCacheSaver.broadcast.SAVED";
		public static final String ACTION_CANCELLED = "con.tube.video.download.mp3.music.fun.AudioCacheSaver.broadcast.CANCELLED";
		public static final String ACTION_ERROR = "con.tube.video.download.mp3.music.fun.AudioCacheSaver.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_SAVED.equals(action))
			{
				/** Get the name of the saved cache file. */
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
				if (null != filename)
				{
					if (filename.equals(savingFile))
					{
						/** Broadcast that the cache has been saved. */
						Intent intentb = new Intent();
						intentb.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.SAVED");
						intentb.addCategory(Intent.CATEGORY_DEFAULT);
						intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME", filename);

						sendBroadcast(intentb);

						saving = false;
						savingFile = "";

						if (null != pendingFile && 0 < pendingFile.length())
						{
							// loadCache already clears pendingFile when it matches; this reset
							// also covers a load that loadCache skipped.
							loadCache(pendingFile);
							pendingFile = "";
						}
					}
				}
			}
			else if (ACTION_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
				if (null != filename && filename.equals(savingFile))
				{
					broadcastCancelled(filename);

					saving = false;
					savingFile = "";

					if (null != pendingFile && 0 < pendingFile.length())
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if (ACTION_ERROR.equals(action))
			{
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
				if (null != filename && filename.equals(savingFile))
				{
					broadcastError();

					saving = false;
					savingFile = "";

					if (null != pendingFile && 0 < pendingFile.length())
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Only replies naming loadingFile count. A successful load replaces the whole map; a cancel or
	 * error leaves the current map and loadedFile unchanged.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public static final String ACTION_LOADED = "con.tube.video.download.mp3.music.fun.AudioCacheLoader.broadcast.LOADED";
		public static final String ACTION_CANCELLED = "con.tube.video.download.mp3.music.fun.AudioCacheLoader.broadcast.CANCELLED";
		public static final String ACTION_ERROR = "con.tube.video.download.mp3.music.fun.AudioCacheLoader.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_LOADED.equals(action))
			{
				/** Get the name of the loaded cache file. */
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
				if (null != filename && filename.equals(loadingFile))
				{
					// Items of the previous map are dropped here; the scheduleSave path saved them
					// before this load began.
					loadedFile = filename;
					/** Take over the loaded cache. */
					cache = (AudioCacheMap) intent.getParcelableExtra("con.tube.video.download.mp3.music.fun.extra.AUDIO_CACHE");

					if (filename.equals(pendingFile))
					{
						pendingFile = "";
					}

					// Reattaches the wrapper so status changes on the new map are broadcast and
					// forwarded like before.
					cache.setListener(new StatusListener()
					{
						@Override
						public final void onStatusChanged(String uri, CacheItem.CacheState state)
						{
							broadcastStatusChange(uri, state);

							if (null != listener)
							{
								listener.onStatusChanged(uri, state);
							}
						}
					});

					Intent intentb = new Intent();
					intentb.setAction("con.tube.video.download.mp3.music.fun.AudioCache.broadcast.LOADED");
					intentb.addCategory(Intent.CATEGORY_DEFAULT);
					intentb.putExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME", filename);

					sendBroadcast(intentb);

					loading = false;
					loadingFile = "";
				}
			}
			else if (ACTION_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
				// A cancelled load only clears the load state and reports it; the pending-file
				// logic lives in the saver receiver.
				if (null != filename && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);

					loading = false;
					loadingFile = "";
				}
			}
			else if (ACTION_ERROR.equals(action))
			{
				String filename = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.FILENAME");
				if (null != filename && filename.equals(loadingFile))
				{
					broadcastError();

					loading = false;
					loadingFile = "";
				}
			}
		}
	}
}
