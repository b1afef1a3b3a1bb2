/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, using
 * Android intents and broadcasts. The playlist is either built directly from resource arrays or,
 * when it is expandable, loaded, expanded and saved by Radio183798_PlaylistManager, which hands it
 * back through a static slot and broadcasts. Broadcast receivers registered in onStart and removed
 * in onStop keep the seek bar, time text, title and play/pause buttons in step with the service,
 * but only while the service holds this activity's playlist. Context menus and the options menu
 * start track info dialogs, sharing, cache downloads, and setting a track as a ringtone,
 * notification or alarm sound after the needed permissions are granted.
 */
package con.tube.video.download.mp3.music.fun;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row and context-menu callback
 * for PlaylistAdapter, so the adapter's events all arrive here.
 */
public class Radio183798 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener {

	/////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////

	private static final String PLAYLIST_ID = "Radio183798/radio_playlist_357615_10265_183798";
	/**
	 * Passed in the load, save and expand intents, so all three playlist manager actions work on
	 * the same stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio183798_playlist.json";

	/**
	 * Shared preferences file that holds only the shuffle and repeat modes; the list index and
	 * player state go to the activity's own getPreferences store instead.
	 */
	private static final String PREFS_NAME = "con.tube.video.download.mp3.music.fun.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Keys in the getPreferences store written by savePreferences; refreshPlaylistView reads
	 * LIST_INDEX_KEY back to restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_NUMBER_KEY = "currentTrack";

	/**
	 * Values passed to SetRingtoneService as RINGTONE_TYPE and named by getSoundTypeName. They are
	 * not the context menu group ids: group 3 (alarm) maps to SET_AS_ALARM, which is 4.
	 */
	private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION_SOUND = 2;
	private static final int SET_AS_ALARM = 4;

	/**
	 * Used as a menu group id; onContextItemSelected switches on the group id, while the item id
	 * carries the row position.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share values with the
	 * sound constants, but the two sets are never compared with each other.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG_PROGRESS = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";

	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_PENDING_TRACK_ITEM = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";


	/////////////////////////////////////////////////////////////////////
	// Static data
	/////////////////////////////////////////////////////////////////////

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/////////////////////////////////////////////////////////////////////
	// Instance data
	/////////////////////////////////////////////////////////////////////

	boolean showingTrackInfo;
	/**
	 * Read by isNewHtml: a live stream whose URI equals this value skips the metadata fetch and
	 * gets an empty info dialog.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;

	/**
	 * Content of the track info dialog. It is filled by showTrackInfo or by the error paths in
	 * onPrepareDialog, drawn by onPrepareDialog, and kept across recreation through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * by showTrackInfo, onDestroy or a cancel; if it is restored in onCreate, the playlist loads
	 * with a max age of 0.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Root view of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View infoView;

	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as both the service and the playlist view are
	 * ready; onServiceConnected and refreshPlaylistView each clear it after checking.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean configChanging;


	/////////////////////////////////////////////////////////////////////
	// Member data
	/////////////////////////////////////////////////////////////////////

	/* Task loading the details for the track info dialog */
	TrackInfoTask trackInfoLoader;

	/* GUI references */
	protected RecyclerView recyclerView;
	/**
	 * Kept so savePreferences can record the first completely visible row and refreshPlaylistView
	 * can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; while it is null, startRefreshIcon
	 * only records the request.
	 */
	private MenuItem refreshMenuItem;

	/* Extra state */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * stopRefreshIcon clears it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle, and the Stopped handling
	 * compares it with the no_track string.
	 */
	private String statusText;

	/* Colors */
	int accentColor = -1;
	/**
	 * Text colour from the toolbar swatch, applied as the background of the music controls box.
	 */
	private int swatchColor;

	/* Playlist */
	private Playlist playlist;

	/* Audio service */
	private AudioService audioService;
	/**
	 * bindRequested stops onStart from calling bindService a second time before the connection
	 * arrives; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/* UI elements */
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily. onStop nulls trackTitleView and seekBar so they are found
	 * again, and updatePlayerUi writes the title only while trackTitleView is null.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	/* Widgets */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/* Persistent playback data */
	private PlayerType playerType = PlayerType.STREAM;

	/* GUI data */
	private Toast toast = null;
	/**
	 * Starting tint, overwritten by applyToolbarColors during onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/* Playlist Manager receiver */
	private PlaylistManagerReceiver playlistReceiver;

	/* Audio Service receiver */
	private AudioServiceReceiver audioServiceReceiver;

	/* Cache service */
	private AudioCacheService cacheService;
	/**
	 * Bind state of the cache service; its disconnect callback clears the flag and the session.
	 */
	private boolean cacheBound;
	private CacheSession cacheSession;
	/**
	 * Background reconciliation of cache entries; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/* Ringtone receiver */
	private SetRingtoneReceiver ringtoneReceiver;


	/**
	 * A sound request waiting for a permission, as the menu group type (1 to 3) and the row index;
	 * -1 in both means no request is pending.
	 */
	private int pendingType = -1, pendingIndex = -1;

	/* Features */
	private boolean ringtoneEnabled = false;
	/**
	 * Feature switches that decide which context menu entries are added and whether their
	 * selections do anything; the ringtone entry also needs hasPhoneRadio.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the toolbar share action always visible when true, and removes it from the menu when
	 * false.
	 */
	private boolean showShareAction = true;
	/**
	 * Blink phase of the time view: each Blinker tick reads it to choose visible or invisible,
	 * then flips it.
	 */
	private boolean showingTrackInfoFlag = false;

	/**
	 * Created on the thread that builds the activity, which is the main thread; work that may
	 * arrive from loader threads is posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate, or -1 when no display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Each tick alternates the time text between visible and invisible, so the time blinks while
	 * paused; the Preparing, Playing and Stopped handlers stop it and force the text visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (showingTrackInfoFlag)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				showingTrackInfoFlag = !showingTrackInfoFlag;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reschedules itself only while the service
	 * reports playing, so the loop ends by itself when playback pauses or stops; updatePlayerUi
	 * starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has none, and it is shown as 0:00 instead
					// of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The next tick is posted on the seek bar when it exists, and otherwise on the
					// time view in the branch below.
					if (audioService.isPlaying()) {
						/* Schedule the next update */
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();

					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						/* Schedule the next update */
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Binds the activity to AudioService and reconciles the two playlists once the service is
	 * reachable.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Unwraps the service instance from the ServiceBinder; every later call in this
			// activity goes through this reference.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so it only refreshes the controls if the
			// service already holds a matching playlist.
			updatePlayerUi();

			// A paused track makes the time display blink.
			if (audioService != null && isPlayingOurPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}

				}
			}

			// Three cases. If the service has no tracks, it gets this playlist. If it holds the
			// same playlist, the activity adopts the service's instance. If it holds a different
			// playlist, both are left alone so that other playback is not disturbed.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					/* The service has no playlist. We'll set one in it. */
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// After this both sides share one Playlist object, so a current index changed
					// by the service is seen by the adapter and by savePreferences.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Track 0 starts only when the service is stopped, or paused on another playlist;
				// the flag is then cleared so this happens only once.
				if (pendingAutoPlay) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist()))
						playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Unwraps the cache service the same way as the audio service.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Schedules saving the cache under this activity's own file name.
			cacheService.scheduleSave("Radio183798_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};


	/////////////////////////////////////////////////////////////////////
	// Inner classes
	/////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every action is ignored unless the service currently holds this activity's playlist, so
		 * playback from another list cannot change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingOurPlaylist()) {
				if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
					intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);

					// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state) {
					// A new track is loading: show its title, show the pause button, stop
					// blinking, and reset the seek bar and the time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Pausing shows the play button and starts the time blink, which continues
					// until a later state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					// onStop nulls seekBar, so it is looked up again before it is reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clears the title unless it already shows the no_track message, which is
						// left on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
					}

					// Redraws every row so they reflect the new playback state; recyclerView must
					// already have been found in onCreate.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// SEEK_POSITION defaults to 0 when absent. The same value moves the seek
						// bar and, after TimeFormatter.format, the time text.
						int progress = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						int progress = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty or missing text becomes no_track. For example, if text arrives while
					// the service is Stopped and statusText is some other title, the title is
					// blanked instead of showing the stale name.
					String nowPlayingText = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");

					/* If no text is given, show that there is no track */
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {
					// Only a non-null error message replaces the title; a missing message leaves
					// the old title shown.
					String errorMessage = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}

				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's load, expand and error results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying;

				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the old one, and false with no service, so the
				// service.setPlaylist call below is reached only when a service exists.
				if (audioService == null)
					isPlaying = false;
				else
				if (audioService.getPlaylist() != null)
					isPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
				else
					isPlaying = true;

				// Repeat is always reset to OFF here, whatever REPEAT_MODE holds. Shuffle is read
				// before the playlist is replaced, so the previous list's shuffle mode carries
				// over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist servicePlaylist = Radio183798_PlaylistManager.getCurrentPlaylist();

				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track and state into the new list before the
					// view is refreshed and the list is saved.
					normalizePlaylist(playlist);

					refreshPlaylistView();
					// After a load the list is saved again through the manager.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();

					// The blink restarts here because the playlist swap may have made the
					// service's paused track ours.
					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}

						}
					}
				}

			}
			else
			if ("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* This will expand the playlist */
				expandPlaylist();
			}
			else
			if ("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load, but without saving, since expandPlaylist asks the
				// manager to save after expanding; the spinner stops even when no playlist is
				// available.
				boolean isPlaying;

				if (audioService == null)
					isPlaying = false;
				else
				if (audioService.getPlaylist() != null)
					isPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
				else
					isPlaying = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist servicePlaylist = Radio183798_PlaylistManager.getCurrentPlaylist();

				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					normalizePlaylist(playlist);

					refreshPlaylistView();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshIcon();
			}
			else
			if ("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else
			if ("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the spinner. Enum.valueOf throws if
				// the status text names no PlaylistStatus.
				String statusString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshIcon();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else
				if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs in the background to bring the cache service's per-URI records in line with the
	 * playlist and the current playback, returning a Boolean that says whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio183798 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			boolean changed = false;

			// With no playlist or no bound cache service there is nothing to compare, so false is
			// returned.
			if (activity.playlist == null || activity.cacheService == null)
				return new Boolean(changed);

			// Both preferences are read once per run, so a change made during the loop is not seen
			// until the next run.
			boolean keepFiles = CachePrefs.isCacheEnabled();
			boolean autoLoad = CachePrefs.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// isPlaying is true when the service holds this playlist; only then is currentItem
				// taken from the service, so the later current-track checks apply only to our
				// list.
				boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = AudioItem.empty();

				if (isPlaying)
					currentItem = activity.audioService.getCurrentItem();

				final int count = activity.playlist.size();

				// The cancel check lets onStop end a long loop between items.
				for (int i = 0; i < count && ! isCancelled(); i++) {

					AudioItem item = activity.playlist.getItem(i);

					if (item == null)
						continue;

					String uri = item.uri;

					boolean isCurrentItem = item.matches(currentItem);

					/* If the audio URI is in the cache */
					if (activity.cacheService.contains(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);

						/* If it's marked as downloaded */
						if (cacheItem.downloaded) {

							/*
							 * Unless files are kept and the cached file still exists,
							 * mark it as not downloaded
							 */
							if (!keepFiles || activity.cacheService == null || uri == null || uri.length() == 0 ||
									!new File(activity.cacheService.getPath(uri)).exists()) {

								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						/* If it's queued and should be downloaded */
						if (autoLoad && cacheState == CacheItem.CacheState.QUEUED) {
							/* Start the download */
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.uri, false, false);
							}
						}
						else
						if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							/* If it's not the track being played, mark it stopped */
							if (! isPlaying || ! isCurrentItem) {

								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Only the current track of this playlist goes on to copy the live playback
					// status.
					if (! isPlaying || ! isCurrentItem)
						continue;

					/* Sync the current track with what the audio service reports */

					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							changed = true;
						}
						else {
							activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							changed = true;
						}
					}
					else
					if (activity.audioService.isPaused()) {
						activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
						changed = true;
					}
				}
			}
			else {
				// Without an audio service, only the downloaded marks are checked.
				final int count = activity.playlist.size();

				for (int i = 0; i < count && ! isCancelled(); i++) {

					AudioItem item = activity.playlist.getItem(i);

					if (item == null)
						continue;

					String uri = item.uri;

					/* If the audio URI is in the cache */
					if (activity.cacheService.contains(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);

						/* If it's marked as downloaded */
						if (cacheItem.downloaded) {

							/*
							 * Unless files are kept and the cached file still exists,
							 * mark it as not downloaded
							 */
							if (!keepFiles || activity.cacheService == null || uri == null || uri.length() == 0 ||
									!new File(activity.cacheService.getPath(uri)).exists()) {

								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}

				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object ret) {

			/* Ignore the results of cancelled tasks */
			if (isCancelled())
				return;

			/*
			 * Our status changed, so we need to reload the list for the row to be
			 * redrawn.
			 */
			Boolean changed = (Boolean)ret;

			// Rows are redrawn only when the background pass reported a change.
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}


	/////////////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////////////

	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Called by the metadata listener, possibly off the main thread. It clears the loader and
		// pending item at once, then builds the dialog text on the handler so the views are
		// touched on the main thread.
		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {
			final AudioItem constItem = item;
			final TrackMetadata constMetadata = metadata;

			/* We use the handler because this may get called from another thread */
			handler.post(new Runnable() {
				@Override
				public void run() {
					/* Remove so it will be recreated */
					removeDialog(GET_TRACK_INFO_DIALOG_PROGRESS);

					// The platform line separator joins the dialog lines.
					String eol = System.getProperty("line.separator");

					// Null metadata, or the shared empty instance (compared by identity), gives a
					// dialog with only the station title and no stream section.
					if (constMetadata == null || constMetadata == TrackMetadata.empty()) {
						trackInfoTitle = constItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// A non-empty song title goes under the station name after a blank line,
						// for example "Station" and "Song" give "Station", an empty line, then
						// "Song".
						if (constMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = constItem.title + eol + eol + constMetadata.getSongTitle();
						}
						else {
							trackInfoTitle = constItem.title;
						}

						// Stream details are built from five lines, separated by the line
						// separator: online or offline, current and unique listeners, peak,
						// maximum, and bitrate.
						trackInfoShoutcast =
								(constMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
								getString(R.string.metadata_current_listeners, constMetadata.currentListeners, constMetadata.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, constMetadata.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, constMetadata.maxListeners) + eol +
								getString(R.string.metadata_bitrate, constMetadata.bitrate);
					}

					// Artist, album and year stay empty on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = constItem.description;
					// A new dialog starts at the top instead of at a restored scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					/* Redraw it */
					showDialog(GET_TRACK_INFO_DIALOG);

					isNewHtml(constItem.uri);
				}
			});
		}
	}


	/////////////////////////////////////////////////////////////////////
	// ItemCallback methods
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onTrackSelected(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/////////////////////////////////////////////////////////////////////
	// Handled ContextMenuCallback methods
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid or out-of-range row gets no menu at all.
		if (playlist == null || ! playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			// The track title becomes the menu header, and the track info entry is added only when
			// the item exists.
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtone needs both the feature flag and a phone radio; groups 1 to 4 match the cases in
		// onContextItemSelected.
		if (ringtoneEnabled && hasPhoneRadio())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; -1 marks an item not built by onCreateItemContextMenu,
		// which is passed to the superclass.
		int index = menuItem.getItemId();

		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
		case 1:
			// Sound choices first need the write-settings permission. When it is missing, the
			// request is saved and the system screen is opened, and onActivityResult resumes it.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					setSoundWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem track = playlist.getItem(index);

					if (track != null) {
						// The formatted label is shared as plain text, falling back to the app
						// title when the label is empty.
						String fullTitle = formatTrackLabel(track);
						if (fullTitle.length() == 0)
							fullTitle = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// Stores the track and opens the progress dialog; onPrepareDialog then starts the loader
		// that fits the track type.
		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null) {
					track.type.isLiveStream();
					pendingTrackItem = track;
					showDialog(GET_TRACK_INFO_DIALOG_PROGRESS);
				}
			}
			break;

		// Downloads a downloadable, non-live track with autoplay on, through the bound cache
		// service or, failing that, by starting the service with a DOWNLOAD intent.
		case 11:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(track.uri, false, true);
					}
					else {
						Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", track.uri);
						intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Same as the case above, but with autoplay off.
		case 12:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(track.uri, false, false);
					}
					else {
						Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", track.uri);
						intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancelling works only while the cache service is bound; otherwise nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null)
					cacheService.cancelDownload(track.uri);
			}
			break;

		// Both ids simply play the chosen row.
		case 14:
		case 15:
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the row is the current track of the playlist the service
		// holds, so another list's playback is left alone.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Resets the stored playback progress of the row to 0 and also stops playback when it is
		// the current track; rows redraw only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();

					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(index), 0);

					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				else
					changed = false;

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached file, directly when the service is bound or through a DELETE intent
		// otherwise.
		case 19:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);

				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteFile(track.uri);
					}
					else {
						Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
			}
			break;

		// Unknown groups go to the superclass, whose return value is passed on; every handled
		// group returns true.
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	/////////////////////////////////////////////////////////////////////
	// AndromoActivity methods
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets the content view first, so the lookups below find views from
		// audio_main.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio183798_activity_title);

		// Inflates the radio controls in place of the stub. An inflated id of -1 (View.NO_ID) lets
		// the inflated root keep its own layout id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The transport buttons share this activity as their click listener; a layout without one
		// simply skips it.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);



		// The other methods use recyclerView without null checks, so the layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent colour index is filled once from the app default.
		if (accentColor == -1) {
			accentColor = AppInfo.getDefaultIndex(this);
		}

		boolean firstTime = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_TRACK_ITEM);
			// firstTime is true when a track info fetch or dialog is being restored; that forces a
			// playlist load with max age 0.
			firstTime = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The saved status text is shown again at once, before the service reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no new request is sent and the result
		// broadcast is awaited. Expandability is computed only on a fresh start, since a restore
		// takes it from the bundle.
		if (Radio183798_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio183798_track_types, R.array.Radio183798_track_files);
				needRefreshAction = playlistExpandable;
			}

			/* We'll wait for the broadcast */
			if (Radio183798_PlaylistManager.isExpanding(this))
				startRefreshIcon();
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio183798_track_types, R.array.Radio183798_track_files);

			if (playlistExpandable) {
				// An expandable list is loaded from the saved file with a max age of 86400000 ms
				// (one day), or 0 while track info is being restored.
				needRefreshAction = true;

				/* A max age of 0 while track info is being restored */
				loadPlaylist(!showingTrackInfo && !firstTime ? 86400000L : 0L);
			}
			else {
				// A playlist that cannot expand is built at once from the four resource arrays and
				// shown.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				/* Setup build object */
				builder.playlistId = PLAYLIST_ID;
				builder = builder.addTracks(this, R.array.Radio183798_track_files,
						R.array.Radio183798_track_titles,
						R.array.Radio183798_track_descriptions,
						R.array.Radio183798_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				builder.shuffleMode = getPlayMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;

				/* Pass the name of the current class so we can get to it from playlist broadcasts */
				builder.className = getClass().getName();

				/* Create the playlist */
				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current display rotation when a display is available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colours from the toolbar theme.
		applyToolbarColors(-1);
	}


	@Override
	protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
		// A text colour of -1 means the swatch has none, so the controls background is left as it
		// was.
		if (textColor != -1) {
			swatchColor = textColor;
			LinearLayout buttonBox = (LinearLayout)findViewById(R.id.music_controls);
			if (buttonBox != null) {
				buttonBox.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(backgroundColor);

	}

	/**
	 * Tints the play, pause and stop icons with SRC_IN and colours the title and time text. A
	 * toolbarColor of -1 takes the toolbar theme's text colour; any other value is used directly.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attr != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
		}
		else
			primaryColor = toolbarColor;
		secondaryColor = primaryColor;

		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (attr != 0)
			secondaryColor = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, attr), primaryColor);

		ImageView img;

		/* Change the color of colored widgets to the toolbar color */
		img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		img = (ImageView)findViewById(R.id.stop);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reached through the shared ParentChecker under the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected  String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio183798_activity_title);
	}

	/////////////////////////////////////////////////////////////////////
	// AppCompatActivity methods
	/////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroy() {

		// Cancels any running info loader so no callback reaches a destroyed activity, and drops
		// the service reference.
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the superclass sees the item too; the shuffle cases leave it
		// false, so the superclass also runs for them.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			String fullTitle = "";

			// With a service track, the text is the listening_to string around the track title
			// (unless it is no_track), then a space and the URI when that is shareable. For
			// example, a title "Jazz" and a shareable URI u give the formatted title, a space,
			// then u.
			if (audioService != null && audioService.hasTrack()) {
				String selectedTitle = audioService.getTrackTitle();
				if (selectedTitle != null && selectedTitle.length() > 0 && !selectedTitle.equals(getString(R.string.no_track))) {
					fullTitle = getString(R.string.listening_to, selectedTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (fullTitle.length() > 0)
						fullTitle = fullTitle + " ";
					fullTitle = fullTitle + currentItem.uri;
				}

			}
			else
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the playlist's current item is formatted; the app title
				// remains the last fallback.
				AudioItem currentItem = playlist.getCurrentItem();
				fullTitle = formatTrackLabel(currentItem);
			}
			if (fullTitle.length() == 0)
				fullTitle = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
			startActivity(shareIntent);
			handled = true;
			break;
		// This item only ever shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat changes count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so the refreshed list reopens at the
			// same row.
			savePreferences();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;

			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the radio options menu, then shows or removes the share and refresh items
		// according to the feature flags.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists, and a spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshIcon();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// 50 is the request code used when opening the system write-settings screen. The pending
		// sound request continues only if the permission is now granted; otherwise it is
		// discarded.
		case 50:

			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Everything the track info dialog and the refresh spinner need is saved so onCreate can
		// restore them.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(STATE_PENDING_TRACK_ITEM, pendingTrackItem);
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the dialog is open; otherwise the key is missing
		// and onCreate falls back to 0.
		if (showingTrackInfo && infoView != null) {
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The list position and player state are saved every time the activity leaves the
		// foreground.
		savePreferences();

		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being kept through a configuration change.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, the manager's saved status picks the action: EXPANDED
		// expands again, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio183798_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the play mode preference each time the activity starts.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding starts the service if needed; bindRequested prevents a second bind while the
		// first is still connecting.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}

		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field again, keeping the two calls in pairs.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls straight away when the service is already bound from an earlier
		// start.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		// Stops the time polling, saves the playlist unless the manager is already saving or
		// expanding, cancels the cache sync, unbinds, unregisters every receiver, and drops the
		// cached views.
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		if (playlistExpandable) {
			/* If we're not already saving... */
			if (! Radio183798_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these forces fresh lookups, so the title is written again on the next
		// updatePlayerUi.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIcon();
	}


	/////////////////////////////////////////////////////////////////////
	// Dialog methods
	/////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds the two managed dialogs; every other id goes to the superclass.
		Dialog dlg = null;

		switch (id) {

		// OK and back-cancel both clear showingTrackInfo, so a later saved state no longer reports
		// the dialog as open.
		case GET_TRACK_INFO_DIALOG: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view;

			view = inflater.inflate(R.layout.audio_track_info, null);
			infoView = view;
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			break;
		}


		case GET_TRACK_INFO_DIALOG_PROGRESS: {
			// Indeterminate progress shown while track info loads.
			ProgressDialog progress = new ProgressDialog(this);
			dlg = progress;
			progress.setMessage(getString(  R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					/* If the user cancels it, stop the getting process */
					if (trackInfoLoader != null) {
						// Cancelling stops the loader and removes the dialog so the next
						// showDialog builds a fresh one; if no loader exists yet, nothing is
						// cleaned up.
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG_PROGRESS);
					}
				}
			});

			break;
		}

		default: {
			dlg = super.onCreateDialog(id);
			break;
		}
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the dialog content always reflects the current trackInfo
		// fields.
		super.onPrepareDialog(id, dialog);

		View view;
		TextView textView;

		if (id == GET_TRACK_INFO_DIALOG) {
			// The info content is filled only while the dialog is marked as showing and its view
			// exists.
			if (showingTrackInfo && infoView != null) {
				view = infoView;

				/* Show title, or error if there is none */
				textView = (TextView)view.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				/* Show artist if it exists */
				View artistHeading = view.findViewById(R.id.artist_heading);
				View artistLine = view.findViewById(R.id.artist_line);
				textView = (TextView)view.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream, description) shows its
				// heading, divider and text only when its field is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				/* Show album if it exists */
				View albumHeading = view.findViewById(R.id.album_heading);
				View albumLine = view.findViewById(R.id.album_line);
				textView = (TextView)view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				/* Show year if it exists */
				View yearHeading = view.findViewById(R.id.year_heading);
				View yearLine = view.findViewById(R.id.year_line);
				textView = (TextView)view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				/* Show shoutcast data if it exists */
				View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = view.findViewById(R.id.shoutcast_line);
				textView = (TextView)view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				/* Show description if it exists */
				View descriptionHeading = view.findViewById(R.id.description_heading);
				View descriptionLine = view.findViewById(R.id.description_line);
				textView = (TextView)view.findViewById(R.id.description_text);
				// The description is the only section that restores the scroll offset.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						/* Restore the scroll position */
						final ScrollView scroller = (ScrollView)infoView.findViewById(R.id.scrollview);

						if (scroller != null) {
							// Scrolling is posted so it runs after layout, when the text height is
							// known.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG_PROGRESS) {
			// Chooses a loader by track type: live streams use MetadataTask unless their URI
			// matches lastBadHtml, assets use AssetTrackInfoTask, and everything else uses
			// HttpInfoTask.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						Radio183798MetadataListener callback = new Radio183798MetadataListener(this, item);

						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoLoader = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else {
						// A live stream whose URI equals lastBadHtml gets the empty-metadata
						// dialog without any network fetch.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = item;
					Radio183798TrackInfoListener callback = new Radio183798TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoLoader = assetTask;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder, for example folder
							// "music" and URI "a.mp3" give "music/a.mp3"; playlist must be
							// non-null here.
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;

							/* We use the handler because this may get called from another thread */
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GET_TRACK_INFO_DIALOG_PROGRESS);

										/* Set the content to the error */
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										/* Redraw it */
										showDialog(GET_TRACK_INFO_DIALOG);
									}
								});
							}

						}
					} else {
						HttpInfoTask httpTask = new HttpInfoTask(callback);
						trackInfoLoader = httpTask;
						httpTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				/* We use the handler because this may get called from another thread */
				if (handler != null) {
					// With no pending item, the dialog opens with empty fields, which shows the
					// no-title text.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG_PROGRESS);

							/* Set the content to the error */
							trackInfoTitle = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							/* Redraw it */
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}

			}

		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Yes and No share one click listener, which tells them apart by the button index.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/////////////////////////////////////////////////////////////////////
	// View.OnClickListener methods
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		// Routes clicks from the transport and mode buttons by view id.
		if (v == null)
			return;


		// Hands this playlist to the service, then asks it to play the playlist's current index,
		// or 0 when there is no playlist.
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					serviceIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

				serviceIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);

				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (v.getId() == R.id.pause) {
			// Pause and stop go to the service as intents, without checking which playlist it
			// holds.
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (v.getId() == R.id.prev) {
			// If the service plays our list, the service rewinds; otherwise only the local
			// selection moves back and the rows redraw.
			if (isPlayingOurPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}
		}
		else if (v.getId() == R.id.next) {
			// The same split as for previous: the service skips, or the local playlist advances
			// manually.
			if (isPlayingOurPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new mode.
			if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (v.getId() == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:

				break;
			}
		}
	}


	/////////////////////////////////////////////////////////////////////
	// Permission results
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// The request code is the pending type 1 to 3 used in setSoundWithPermission, mapped here
		// to the SET_AS values. pendingIndex is read before the reset at the end, which runs for
		// every request code.
		switch (requestCode) {
		case 1:
			// SET_RINGTONE

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingIndex, SET_AS_RINGTONE);

			}
			break;

		case 2:
			// SET_NOTIFICATION_SOUND

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingIndex, SET_AS_NOTIFICATION_SOUND);

			}
			break;

		case 3:
			// SET_ALARM_SOUND

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsSound(pendingIndex, SET_AS_ALARM);

			}
			break;

		default:
			// Other requests...
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingIndex = -1;
	}


	/////////////////////////////////////////////////////////////////////
	// Protected methods
	/////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// All screens of this type share the audio_main layout.
		setContentView(R.layout.audio_main);
	}


	/////////////////////////////////////////////////////////////////////
	// Private methods
	/////////////////////////////////////////////////////////////////////

	private void normalizePlaylist(Playlist playlist) {
		// Copies the service's view of playback into a newly loaded playlist and then hands that
		// playlist to the service. It does nothing without a service or a playlist.
		if (audioService == null || playlist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();

			// If the service list differs from the field but is not the same playlist either, the
			// method returns before the hand-off, so unrelated playback keeps its own list.
			if (! servicePlaylist.matches(this.playlist)) {
				if (! servicePlaylist.isSamePlaylist(playlist))
					return;

				// The service's index is trusted only if the item there is still the service's
				// current item; otherwise the new list is searched by item and then by URI.
				int index = servicePlaylist.getCurrentIndex();
				AudioItem newItem = null;

				if (index != -1) {
					AudioItem oldItem = servicePlaylist.getItem(index);
					newItem = audioService.getCurrentItem();
					if (! AudioItem.areSame(oldItem, newItem))
						index = -1;
				}

				if (index == -1) {
					newItem = audioService.getCurrentItem();
					if (newItem != null) {
						index = playlist.indexOf(newItem);

						if (index == -1) {
							index = playlist.indexOfUri(newItem.uri);
						}
					}
				}

				// An index still at -1, or out of range, leaves the new list's current index
				// unchanged.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}

			// The service state is copied into the playlist so savePreferences stores it.
			playlist.playerState = audioService.getState();
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	/**
	 * The track is looked up through the adapter. Without an adapter, item or service, only the
	 * playlist index changes and nothing plays.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Nulling the title view makes updatePlayerUi write the new track title. If the
			// service is not bound, the same play intent is used to bind it.
			trackTitleView = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}


	/**
	 * Sets the mode on both the activity's and the service's playlist and stores it in PREFS_NAME;
	 * commit writes it synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());

				editor.commit();

			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Returns the first available mode: the activity playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode playMode = null;

		if (playMode == null) {

			if (playlist != null)
				playMode = playlist.shuffleMode;
			else if (audioService != null)
				playMode = audioService.getShuffleMode();
			else
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playMode;
	}


	/**
	 * Like setShuffleMode, but applied through the service's setter and stored under
	 * REPEAT_MODE_KEY.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());

				editor.commit();

			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}


	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with no tracks that carries the id, modes and class name, and puts it in
	 * the manager's static slot before starting the service, so the service finds it when the
	 * EXPAND intent arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio183798_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		/* Setup build object */
		builder.playlistId = PLAYLIST_ID;

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;

		/* Pass the name of the current class so we can get to it from playlist broadcasts */
		builder.className = getClass().getName();

		/* Store the details for building */
		Radio183798_PlaylistManager.setCurrentPlaylist(builder.build());

		// The resource array ids let the service build the tracks itself, and SAVE_AFTER_EXPANDING
		// asks it to write the result to the playlist file.
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183798_track_files);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183798_track_titles);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183798_track_descriptions);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183798_track_types);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshIcon();
	}

	/**
	 * Asks the manager to load the saved file, passing the max age in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.LOAD", null, this, Radio183798_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is placed in the static slot before the SAVE intent starts, so the service
	 * saves this instance.
	 */
	private void savePlaylist() {
		/* Ask the service to save the playlist */
		Intent serviceIntent = new Intent("con.tube.video.download.mp3.music.fun.Radio183798.PlaylistManager.action.SAVE", null, this, Radio183798_PlaylistManager.class);
		serviceIntent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		/* Make the playlist available to the service for saving */
		Radio183798_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Does nothing before onCreate has made the layout manager.
	 */
	private void savePreferences() {
		/* Save the current first visible track's index */
		if (layoutManager == null)
			return;

		int firstCompletelyVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		// When no row is completely visible, row 0 is stored instead of NO_POSITION.
		if (firstCompletelyVisibleItemIndex == RecyclerView.NO_POSITION) {
			firstCompletelyVisibleItemIndex = 0;
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, firstCompletelyVisibleItemIndex);
				if (playlist != null) {
					// The player state and current index are stored only when a playlist exists.
					editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_NUMBER_KEY, playlist.getCurrentIndex() );
				}

				editor.commit();

			}
		}
	}

	/**
	 * One Toast is reused, so a rapid second message replaces the first instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null URI that differs from lastBadHtml; null is never new.
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;

	}

	/**
	 * The first call creates the adapter; later calls swap the playlist into it. Both then scroll
	 * to the row saved by savePreferences, defaulting to 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null){
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183798);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int firstCompletelyVisibleItemIndex = settings.getInt(LIST_INDEX_KEY, 0);

				if (layoutManager!= null)
					layoutManager.scrollToPosition(firstCompletelyVisibleItemIndex);
			}

			// Auto-play waits here as well, because either the service connection or the playlist
			// may arrive last.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! alreadyPlaying))
					playTrackAt(0);

				pendingAutoPlay = false;
			}

		}
	}

	/**
	 * Refreshes the controls only when the service plays our list. With a track it restarts the
	 * once-a-second polling while playing; with no track the time shows 0:00.
	 */
	private void updatePlayerUi() {

		if (audioService != null && isPlayingOurPlaylist()) {
			if (audioService.hasTrack()) {

				// The title is written only while the view is not cached, which playTrackAt and
				// onStop arrange by nulling it.
				if (trackTitleView == null) {
					String title = audioService.getTrackTitle();

					setTrackTitle(title);
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing the callback first keeps more than one polling loop from
						// running.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}

				}
			}
			else
				setCurrentTime("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pause is visible only while the service plays our list; in every other case play is visible
	 * instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingOurList = isPlaying && isPlayingOurPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (isPlayingOurList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlayingOurList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingOurPlaylist() {
		// True only when a service and a playlist both exist and the service holds the same
		// playlist.
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks the view up on first use; a layout without it makes the call a no-op.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so it can still be saved.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		// System settings can only be written without asking below Android M; from M on,
		// Settings.System.canWrite decides.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Remembers the request, then asks the user. Yes opens the system write-settings screen for
	 * this package with request code 50; No, another button or cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}


	/**
	 * Storage permission comes second. The type is used as the permission request code so
	 * onRequestPermissionsResult can map it back; when the permission is already granted, the
	 * sound is set at once and the pending request cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								switch (whichButton) {

								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// This path passes pendingType, which equals the type saved on
									// entry.
									ActivityCompat.requestPermissions(Radio183798.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {

			// Permission has already been granted
			switch (type) {
			case 1:
				setAsSound(index, SET_AS_RINGTONE);
				break;
			case 2:
				setAsSound(index, SET_AS_NOTIFICATION_SOUND);
				break;
			case 3:
				setAsSound(index, SET_AS_ALARM);
				break;
			default:
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private boolean hasPhoneRadio() {
		// A missing telephony service is treated as having a radio; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid and the track
	 * is not a live stream, and that a ringtone has a phone radio, before asking
	 * SetRingtoneService to set the sound.
	 */
	private void setAsSound(int trackIndex, int rightsRequested) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Every caller here passes one of the three SET_AS constants, so
						// getSoundTypeName does not reach its exception from them.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(rightsRequested)), Toast.LENGTH_LONG).show();
					}
					else if (! hasPhoneRadio() && rightsRequested == SET_AS_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						/* Create or update the Sound, then set it to the specified type */
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_TYPE", rightsRequested);

						startService(intent);

					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rightsRequested)), Toast.LENGTH_LONG).show();
	}

	private void startRefreshIcon() {
		// Without the menu item yet, only the request is recorded for onCreateOptionsMenu to
		// replay.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three SET_AS constants.
	 */
	private String getSoundTypeName(int type) {
		String typeName = null;

		switch (type) {
		case SET_AS_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case SET_AS_NOTIFICATION_SOUND:
			typeName = getString(R.string.notification_sound);
			break;

		case SET_AS_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * For example, title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)", followed by
	 * the URI when it is shareable; with no title the URI alone is used. The result is wrapped in
	 * the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackText = "";

		if (item != null && item.title != null && item.title.length() > 0) {

			trackText = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasArtist || hasAlbum || hasYear) {
				trackText += " (";

				if (hasArtist) {
					trackText += artist;

					if (hasAlbum)
						trackText += ", " + album;

					if (hasYear)
						trackText += ", " + year;
				}
				else if (hasAlbum) {
					trackText += album;

					if (hasYear)
						trackText += ", " + year;
				}
				else if (hasYear) {
					trackText += year;
				}

				trackText += ")";
			}

			if (item.hasShareableUri()) {
				if (trackText.length() > 0)
					trackText += " ";
				trackText += item.uri;
			}

		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			trackText = item.uri;
		}

		return getString(R.string.listening_to, trackText);
	}
}
