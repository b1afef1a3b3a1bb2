/*
 * Shows a list of radio streams and drives a bound AudioService to play them. onCreate builds the
 * playlist straight from resource arrays, or, when the track types call for expansion, asks
 * Radio63381_PlaylistManager to load or expand it; that manager answers by broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then synced into the service.
 * onStart binds the player service and registers three broadcast receivers, and onStop unbinds and
 * unregisters them, so service-driven UI updates arrive only between those two calls. Playback
 * state returns through AudioServiceReceiver and a one-second positionUpdater loop, which redraw
 * the buttons, title and elapsed time. Context menu actions lead to ringtone setting (after
 * write-settings and storage permission steps), sharing, track info dialogs and cache downloads.
 */
package con.tube.video.download.mp3.music.fun;

import android.support.v7.app.AlertDialog;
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
import android.media.RingtoneManager;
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
import android.widget.AdapterView;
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
 * The adapter created in refreshList receives this activity three times: as context, as item-click
 * listener (onTrackSelected) and as context-menu builder (onCreateItemContextMenu). Transport
 * buttons inflated from radio_controls report to onClick.
 */
public class Radio63381 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One file name is passed to the load, expand and save requests, so all three manager actions
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio63381_playlist.json";

	/**
	 * Dialog id for the track info AlertDialog. Id 3 is the progress dialog shown while the info
	 * is fetched; onCreateDialog builds both and onPrepareDialog fills one or starts the fetch for
	 * the other.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy. It is null until the
	 * service connects, which is why most callers test it before use.
	 */
	private AudioService audioService;

	private static boolean showMenuIcons = true;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getDefaultIndex, and it is then
	 * passed to AppInfo.getTitle to build the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * These two fields carry the chosen ringtone kind (1 ringtone, 2 notification, 3 alarm) and
	 * the playlist position through the asynchronous write-settings and storage permission steps.
	 * -1 in either means nothing is pending, and every path that ends a request resets both
	 * together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColor, which onCreate calls, before the controls are tinted.
	 */
	private int textColor = -0x20000001;
	private int toolbarTint = -0x20000001;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * serviceBound turns true only in onServiceConnected. bindPending marks a bindService call
	 * already made, so a second onStart does not bind twice and onStop still unbinds when the
	 * connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which of
	 * groups 1 to 4 onContextItemSelected acts on. With these values only the share entry is
	 * added, besides track info.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or taken
	 * out of the menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Created on the thread that builds the activity, so runnables posted here by the track-info
	 * paths run on the UI thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when the resource track types say the list has to be expanded by the playlist manager
	 * instead of being built in place. It is saved in the bundle and also gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Set only while the options menu holds the refresh action. showRefreshProgress puts the
	 * spinner on it, or sets progressPending when the menu does not exist yet; onCreateOptionsMenu
	 * then replays that pending request.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Keeps or removes the refresh action in onCreateOptionsMenu; it becomes true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;

	/**
	 * Track info dialog state. It is written to the bundle in onSaveInstanceState and read back in
	 * onCreate, so an open dialog and its scroll offset survive recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. While it is non-null, a fetch counts as in progress:
	 * it is saved under GettingTrackInfo and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private CacheSession trackInfoHelper;
	/**
	 * isNewHtml compares stream uris with this value; a live stream whose uri equals it skips the
	 * metadata fetch and gets empty metadata. It is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is restored
	 * in onCreate and compared with no_track by the receivers before the title is cleared.
	 */
	private String statusText;
	private int swatchColor;

	private boolean blinkOn = false;
	/**
	 * True only after a fresh start (no saved state). The first time both playlist and service are
	 * ready, track 0 is started if the service is stopped, or paused on another playlist; the flag
	 * is then cleared so this runs once.
	 */
	private boolean needsInitialRefresh;

	/**
	 * Blink action for the elapsed time: each run flips blinkOn and sets visibility from its old
	 * value. Starting with blinkOn false, the first run hides the time, the second shows it, and
	 * so on. The Paused state starts it, and the other states stop it and force the time visible.
	 */
	private Blinker progressHider = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself after 1000 ms only while the service reports
	 * playing, so the loop ends by itself once playback stops. A position of -1 is shown as 0:00.
	 * When the seek bar is absent it posts through currentTimeView instead; onStop and
	 * updatePlaybackUi remove pending runs so two loops do not overlap.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						progressBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Lowercases the activity type, giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio63381_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Decided by the one static ParentChecker shared by all instances, queried with the
		// "material" key.
		return parentChecker.isReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
						checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Connection for the player service bound in onStart and playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refresh the controls at once from the service's current state, before the playlists
			// are reconciled.
			updatePlaybackUi();

			if (audioService != null) {
				// If the service is paused on this playlist, start blinking the time, as the
				// Paused broadcast would.
				if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (progressHider != null) {
						progressHider.start();
					}
				}
			}

			// Reconcile the playlists: if the service holds a non-empty playlist that is the same
			// as ours, adopt its object (keeping its current index and state) and show it in the
			// adapter. If the service holds nothing or an empty list, give it ours. A different
			// non-empty service playlist is left alone. Autoplay is switched off in both adopting
			// branches.
			if ((playlist != null) && (audioService != null)) {
				Playlist savedPlaylist = audioService.getPlaylist();
				if ((savedPlaylist != null) && (savedPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(savedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// First-launch autoplay; it mirrors the same check in refreshList, since whichever
				// of playlist and service is ready last triggers it.
				if (needsInitialRefresh) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
						playTrack(0);
					needsInitialRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. Once connected it schedules a save under
	 * Radio63381_cache.dat; a disconnect also clears trackInfoHelper.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.scheduleSave("Radio63381_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackInfoHelper = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio63381_activity_title);

		// Inflate the radio controls into the stub. Passing -1 (View.NO_ID) to setInflatedId lets
		// the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View controls = stub.inflate();

			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and each step is guarded, so a controls layout without one
		// of them still works.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView = recyclerView;

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a value already present is kept.
		if (accentColor == -1) {
			accentColor = AppInfo.getDefaultIndex(this);
		}

		// true while a track info dialog was shown or still being fetched
		boolean showingTrackInfoBundle;

		// Restore keys must match those written in onSaveInstanceState; missing strings come back
		// null and the scroll offset defaults to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running, which counts as showing track info
			// even when the flag itself was false.
			showingTrackInfoBundle = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfoBundle = false;
		}

		needsInitialRefresh = (savedInstanceState == null);

		// If the manager is not already loading, decide how to get the playlist. An expandable
		// list is loaded with a max age of 86400000 ms (24 hours), or 0 when a track info dialog
		// was showing or being fetched. Otherwise the playlist is built from the four resource
		// arrays and shown at once.
		if (!Radio63381_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio63381_track_types, R.array.Radio63381_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !showingTrackInfoBundle ? 86400000L : 0L));
			} else {
				// The same playlist id is used by expandPlaylist, which lets isSamePlaylist match
				// this list with copies held by the service or the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Radio63381/radio_playlist_357615_10265_63381";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio63381_track_files,
						R.array.Radio63381_track_titles, R.array.Radio63381_track_descriptions,
						R.array.Radio63381_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}

		} else {
			// A load is already running, for example after a rotation; its result will come back
			// as a broadcast. Only a fresh start has to recompute the flags, since restored state
			// already holds them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio63381_track_types,
						R.array.Radio63381_track_files);
			}

			// When called here the menu usually does not exist yet, so showRefreshProgress just
			// sets progressPending for onCreateOptionsMenu to replay.
			if (Radio63381_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		if (!serviceBound) {
			if (!bindPending) {
				// The bind intent carries the START action and player type 3, the same type later
				// set on the service whenever this activity hands it a playlist.
				bindPending = true;
				Intent playerIntent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this,
						AudioService.class);
				playerIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with the service if it was already connected.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();
			PlaylistStatus status = Radio63381_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public void onSaveInstanceState(Bundle outState) {
		int trackInfoScrollY = 0;

		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				this.trackInfoScrollY = trackInfoScrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}

		if (playlistExpandable) {
			if (!Radio63381_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind request is pending, so an unfinished connection does not
		// outlive the start.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);

			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With trackTitleView null, the next updatePlaybackUi reads the title from the service
		// again, because it sets the title only when this view is unknown.
		trackTitleView = null;

		progressBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * Picks textColor from the argument, or from the toolbar theme when color is -1, and uses it
	 * to tint the play, pause and stop icons and color the title and time. toolbarTint is worked
	 * out from the theme's active text color.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			textColor = color;
		}

		toolbarTint = textColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTint = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), textColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Give the service this playlist first, so the TRACK_INDEX in the intent refers to
				// it; with no playlist the index is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
				startIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);

				startService(startIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// If the service is playing this playlist it is told to rewind; otherwise only the
			// local current index moves back and the rows redraw.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode newMode;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. With no playlist the mode counts as
			// OFF, so the press sets ONE_TRACK on the service and in preferences only.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: {
					newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String shareString = "";

				// Share text comes first from the service: "listening to" plus the track title
				// (unless it is the no_track text), then the item's uri if it can be shared.
				// Without a service track, the local playlist's current item is formatted instead;
				// if still empty, the app title is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(Radio63381.this.getString(R.string.no_track))) {
						shareString = Radio63381.this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = formatTrackTitle(playlist.getCurrentItem());
				}

				if (shareString.length() == 0) {
					shareString = Radio63381.this.getString(R.string.listening_to, AppInfo.getTitle(Radio63381.this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}

			case R.id.refresh: {
				// Save the list position before expanding, because the expanded playlist replaces
				// the adapter contents.
				savePosition();

				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Selects the row locally, then starts that index on the service. Nothing is started when the
	 * adapter or the service is missing, or when the adapter has no item at that position.
	 */
	private void playTrack(int position) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = ((adapter != null) ? adapter.getItem(position) : null);
		AudioService audioService = this.audioService;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Forces updatePlaybackUi to fetch the new track title.
			trackTitleView = null;

			// If the service is not bound yet, bind using the same start intent;
			// onServiceConnected then updates the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is set before the view is looked up, so the text is kept for saving even when the
	 * title view is absent.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updateControls(boolean isPlaying) {
		// Playing counts only when the service is on this playlist; then the pause button shows
		// and play hides, and otherwise the reverse.
		isPlaying = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface popup, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface popup) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			// Progress dialog for an info fetch. Cancelling it stops the task, clears the pending
			// item and removes the dialog; the cleanup runs only while a task is set.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface popup) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each section (artist, album, year, shoutcast, description) shows its heading,
			// divider and text only when its string is non-empty, and hides all three together
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView prompt;
				TextView textView2;
				prompt = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (prompt != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						prompt.setText(trackInfoTitle);
					} else {
						prompt.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoDescription);
						textView2.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable so it runs after the new
						// text has been laid out; scrolling before that would be clamped to the
						// old content height.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}

					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			// Chooses a fetcher for the pending item. Live streams get a metadata task unless
			// their uri was marked bad in lastBadHtml, in which case empty metadata is shown at
			// once. Other items are read from app assets or over HTTP.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Radio63381MetadataListener listener = new Radio63381MetadataListener(this, item);
						MetadataTask getTrackInfoTask = new MetadataTask(listener);
						trackInfoTask = getTrackInfoTask;
						getTrackInfoTask.execute(new String[]{item.uri});

					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}

				} else {
					pendingTrackInfoItem = item;
					Radio63381TrackInfoListener listener = new Radio63381TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// An asset path is prefixed with the playlist folder when one is set;
							// for example folder "music" and uri "a.mp3" give "music/a.mp3".
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio63381ShowItemInfo(this, item));
							}
						}
					} else {
						HttpInfoTask task = new HttpInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}

			} else {
				// No pending item (for example after a cancel) leads to an error message posted
				// through the handler.
				if (handler != null) {
					handler.post(new Radio63381ShowInfoError(this));
				}
			}
		}
	}

	private boolean isNewHtml(String htmlUrl) {
		// A null uri also returns false, so such a stream skips the metadata fetch.
		return ((htmlUrl != null) && !htmlUrl.equals(lastBadHtml));
	}

	private boolean isCachedFileAvailable(String uri) {
		// Needs a bound cache service and a non-empty uri, and checks that the service's file path
		// for that uri exists on disk.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
	 * UI thread. Without metadata the title is just the item title; otherwise the song title
	 * follows after two line separators, and the shoutcast section lists online status, listener
	 * counts and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Removes the progress dialog before the info dialog is shown.
					removeDialog(3);

					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {
						String lineSeparator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator
									+ metadata.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast =
								(metadata.online != 0 ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ lineSeparator + getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
										+ lineSeparator + getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
										+ lineSeparator + getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
										+ lineSeparator + getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener is used for yes and no, so it has to tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled;

		if (position != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 are ringtone, notification and alarm. Without write-settings
				// access the user is first sent to the system screen; otherwise the storage
				// permission step follows.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareString = formatTrackTitle(audioItem);
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, AppInfo.getTitle(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// Setting the pending item before showDialog(3) is required, because
							// onPrepareDialog reads it to start the fetch.
							pendingTrackInfoItem = audioItem;

							showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 queue a download, with autoplay true and false respectively.
				// They go through the bound cache service when there is one, otherwise through a
				// DOWNLOAD intent to AudioCacheService. Live streams and non-downloadable items
				// are skipped.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
									intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
									intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				// Groups 16 and 17 pause or stop the service only when this playlist is the
				// service's and the chosen position is its current track.
				case 16: {
					if ((audioService != null) && (playlist != null)) {
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistItemIsCurrent = false;

						if (playlistIsCurrent) {
							playlistItemIsCurrent = playlist.isCurrentIndex(position);

							if (playlistItemIsCurrent) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());

								startService(intent);
							}
						}
					}
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)) {
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistItemIsCurrent = false;

						if (playlistIsCurrent) {
							playlistItemIsCurrent = playlist.isCurrentIndex(position);

							if (playlistItemIsCurrent) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());

								startService(intent);
							}
						}
					}
					break;
				}
				// Resets a track: if it is the service's current track playback is stopped, and
				// the cache progress for its uri is set to 0. The rows redraw only when something
				// changed.
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistItemIsCurrent = false;

						boolean refreshItem = false;

						if (playlistIsCurrent) {
							playlistItemIsCurrent = playlist.isCurrentIndex(position);

							if (playlistItemIsCurrent) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stop();
								refreshItem = true;

								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(position), 0);
								}
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								refreshItem = true;
							}

						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refreshItem = true;
						}

						if (refreshItem) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			handled = true;

		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Records the request, then takes one of three paths. If storage is already granted, the sound
	 * is set and the pending fields cleared. If the system advises a rationale, a confirm dialog
	 * asks first. Otherwise the permission is requested directly, with the ringtone kind as the
	 * request code.
	 */
	private void checkStoragePermissionAndSet(final int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingPermissionIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the pending field rather than from
								// the captured argument, since both hold the same kind.
								ActivityCompat.requestPermissions(Radio63381.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Confirms, then opens the system write-settings screen for this package with request code 50;
	 * onActivityResult continues from there. Declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingPermissionIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M), Settings.System.canWrite does not exist and the permission is granted
		// at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;

		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position, item not a live
	 * stream, and a phone radio when setting a ringtone. Each failure shows its own toast; success
	 * hands the item, folder and kind to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

					} else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Reached only for a kind other than these three; the callers here pass only these
				// RingtoneManager constants.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return ringtoneTypeName;
	}

	/**
	 * Seeds the manager with an empty playlist that has this list's id and modes, then asks it to
	 * fill it from the four resource arrays and save it afterwards. The result comes back as
	 * PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio63381_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.playlistId = "Radio63381/radio_playlist_357615_10265_63381";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio63381_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63381_track_files);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63381_track_titles);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63381_track_descriptions);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63381_track_types);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved playlist if it is no older than maxPlaylistAge. The
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
	 */
	void loadPlaylist(long maxPlaylistAge) {

		Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.LOAD", null,
				this, Radio63381_PlaylistManager.class);

		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * The adapter is created once and later only receives the new playlist, which keeps the
	 * RecyclerView state. The scroll position saved by savePosition is restored, and first-launch
	 * autoplay runs if both playlist and service are ready.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_radio63381));

			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int positionBundle = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(positionBundle);
				}
			}

			if (needsInitialRefresh && playlist != null && audioService != null) {
				boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				if (isStopped || (isPaused && !thisPlaylistIsPlaying)) {
					playTrack(0);
				}

				needsInitialRefresh = false;
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service playlist does not match the current one and is not the same list as the
		// new one, it returns without touching the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist savedPlaylist = audioService.getPlaylist();
			if (savedPlaylist != null) {
				Playlist.prepare();
				if (!savedPlaylist.matches(playlist)) {
					if (!savedPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds the service's current track in the new list. The saved index is kept
					// while it still points at the service's current item; otherwise the item is
					// searched for, first by identity and then by uri. For example, a saved index
					// of -1 while the service plays an item found at position 2 of the new list
					// selects index 2.
					int trackIndex = savedPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(savedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes on the service's playback state so the rows draw the right
				// status.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Answers the playlist manager. Loaded and expanded playlists replace the local one and are
	 * synced into the service; a failed load starts an expand, and an expand error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it reflects whether the service
				// had no playlist or the old one.
				boolean playlistIsSynced = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Read before the assignment below, so the new playlist takes the old one's
				// shuffle mode; repeat is reset to OFF.
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio63381_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					// A loaded list is saved back at once. The expanded branch below does not
					// save, because the expand request already asked the manager to save after
					// expanding.
					savePlaylist();

					if (playlistIsSynced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressHider != null) {
								progressHider.start();
							}
						}
					}
				}

			} else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsSynced = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio63381_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();

					if (playlistIsSynced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();

			} else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
				PlaylistStatus status;

				if (statusString != null) {
					// The STATUS extra has to name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException for any other string.
					status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reflects the service's broadcasts in the controls. All of them are ignored while the service
	 * is playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {
					String statusString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
					intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);
					// The STATE extra has to name a PlaybackState constant, since valueOf throws
					// for any other string or for null.
					AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);

					switch (status) {
						// Stopped resets the seek bar and time, shows play, stops the blinking,
						// and blanks the title unless it already reads no_track.
						case Stopped: {
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (progressBar != null) {
								progressBar.setProgress(0);
							}

							setTimeText("0:00");

							updateControls(false);

							if ((progressHider != null) && (currentTimeView != null)) {
								progressHider.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}

							updateControls(true);
							if ((progressHider != null) && (currentTimeView != null)) {
								progressHider.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");

							break;
						}

						// updatePlaybackUi restarts the one-second position loop for the new
						// playing state.
						case Playing: {
							updatePlaybackUi();

							updateControls(true);
							if ((progressHider != null) && (currentTimeView != null)) {
								progressHider.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}

						case Paused: {
							updateControls(false);
							if (progressHider != null) {
								progressHider.start();
							}
							break;
						}

						default: {
							break;
						}
					}

					// Each state change redraws the rows so their play/pause indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int currentPosition = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						progressBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						int currentPosition = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(currentPosition));
					}

				} else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. Otherwise, while the service is stopped and
					// the title is not no_track, the title is blanked instead.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);

				} else if ("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {
					String errorString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
					if (errorString != null) {
						setTrackTitle(errorString);
					}
				}
			}
		}
	}

	/**
	 * True only when both service and playlist exist and the service holds the same playlist by
	 * isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playlistIsCurrent = ((audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
		return playlistIsCurrent;
	}

	/**
	 * Reconciles each playlist item's cache record with disk and with playback, off the UI thread,
	 * and reports whether a redraw is needed. The activity field must be set before execute,
	 * because doInBackground reads it straight away.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio63381 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean triggerRedraw = false;

			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					boolean cacheEnabled = CachePrefs.isCacheEnabled();
					boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

					if (activity.audioService != null) {
						boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						boolean playlistItemIsCurrent;
						AudioItem currentAudioItem;

						if (playlistIsCurrent) {
							currentAudioItem = activity.audioService.getCurrentItem();
						} else {
							currentAudioItem = AudioItem.empty();
						}

						// The loop checks isCancelled on each item, so cancelling in onStop ends
						// it early.
						for (int i = 0, cacheArrayLength = activity.playlist.size(); (i < cacheArrayLength) && !isCancelled(); i++) {
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null) {
								String uri = audioItem.uri;
								playlistItemIsCurrent = audioItem.matches(currentAudioItem);
								if (activity.cacheService.contains(uri)) {
									CacheItem item = activity.cacheService.getItem(uri);

									// A record marked downloaded is cleared when caching is off or
									// its file is missing.
									if (item.downloaded) {
										boolean hasFile = (cacheEnabled && activity.isCachedFileAvailable(uri));

										if (!hasFile) {
											activity.cacheService.setDownloaded(uri, false);
											triggerRedraw = true;
										}
									}

									CacheItem.CacheState status = item.state;

									// Queued items start downloading when auto-download is on;
									// items left as PLAYING or STREAMING that are no longer the
									// current track go back to STOPPED.
									if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
										if (audioItem.isDownloadable()) {
											if (!audioItem.type.isLiveStream()) {
												activity.cacheService.download(audioItem.uri, false, false);
											}
										}

									} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
											(!playlistIsCurrent || !playlistItemIsCurrent)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										triggerRedraw = true;
									}
								}

								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (playlistIsCurrent && playlistItemIsCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											triggerRedraw = true;
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											triggerRedraw = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										triggerRedraw = true;
									}
								}
							}
						}

					} else {
						// Without a service, only the downloaded flags are checked against disk.
						for (int i = 0, cacheArrayLength = activity.playlist.size(); (i < cacheArrayLength) && !isCancelled(); i++) {
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null) {
								String uri = audioItem.uri;

								if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded) {
									boolean hasFile = (cacheEnabled && activity.isCachedFileAvailable(uri));
									if (!hasFile) {
										activity.cacheService.setDownloaded(uri, false);
										triggerRedraw = true;
									}
								}
							}
						}
					}

				} else {
					if (activity.playlist != null) {
						AudioCacheService service = activity.cacheService;
					}
				}
			}

			return new Boolean(triggerRedraw);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean redraw = (Boolean) result;

			// Redraws only if the task was not cancelled and something changed.
			if (!isCancelled() && redraw) {

				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then appends the uri when
	 * it can be shared. For example, title "Song", artist "A", year "1999" and no album give "Song
	 * (A, 1999)". Without a title the uri alone is used, and the result is wrapped in the
	 * listening_to string.
	 */
	private String formatTrackTitle(AudioItem audioItem) {
		String trackTitle = "";

		if (audioItem != null) {
			String name = audioItem.title;

			if ((name != null) && (name.length() > 0)) {
				trackTitle = name;

				String author = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasAuthor = ((author != null) && (author.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAuthor || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasAuthor) {
						trackTitle += author;

						if (hasAlbum) {
							trackTitle += ", " + album;
						}

						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;

						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += audioItem.uri;
				}

			} else {
				String url = audioItem.uri;

				if ((url != null) && (url.length() > 0)) {
					trackTitle = audioItem.uri;
				}
			}
		}

		String text = this.getString(R.string.listening_to, trackTitle);
		return text;
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist (the local
	 * variable below shadows the field), then stores it under PLAYLIST_MODE. The explicit menu
	 * items pass no message, so they show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		SharedPreferences settings = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the preference is on disk before the toast
				// appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, and stores it under REPEAT_MODE
	 * in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing one toast
			// per press.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePosition() {

		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Writes the state by name, so the playlist's playerState must be non-null
						// here.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean hasPhoneService() {
		// Only PHONE_TYPE_NONE counts as having no phone; when no TelephonyManager is returned, a
		// phone is assumed.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null) {
			switch (tm.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_NONE: {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Without a menu item the request is remembered in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}

		progressPending = false;
	}

	/**
	 * Acts only while the service plays this playlist: it shows the time, restarts the position
	 * loop if playing, and sets the play/pause buttons. The title is read from the service only
	 * when trackTitleView is unknown, which onStop and playTrack arrange.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			boolean isPlayingUri = audioService.hasTrack();

			if (isPlayingUri) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing pending runs first keeps a single position loop running, which
						// starts 1000 ms later.
						currentTimeView.removeCallbacks(positionUpdater);
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager and then starts its SAVE action for the same file
	 * that load and expand use.
	 */
	void savePlaylist() {

		Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63381.PlaylistManager.action.SAVE", null,
				this, Radio63381_PlaylistManager.class);

		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Radio63381_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
}
