/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending start-service intents
 * to a bound AudioService. The playlist comes from one of two sources. It is either built directly
 * from resource arrays, or loaded and expanded by Radio68227_PlaylistManager, whose broadcasts
 * swap in the new list and reconcile it with what the service is playing. onStart binds the audio
 * service and registers three broadcast receivers, and onStop undoes both and saves an expandable
 * playlist when the manager is idle. Playback broadcasts drive the play/pause buttons, the
 * elapsed-time label and a blinking label while paused. Context-menu items can set a track as a
 * ringtone, notification or alarm sound after permission checks, share it, show its info, or
 * manage cached downloads.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter, which is why refreshTrackList passes this three times.
 * Fields such as playlist, audioService, pendingItem and the pending request pair are shared
 * between lifecycle methods, the nested receivers and the anonymous callbacks, so each of them
 * null-checks these fields before use.
 */
public class Radio68227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Walks the playlist in the background and reconciles each item's cache record with the files
	 * on disk and with the service's live playback. It returns whether any record changed, and
	 * onPostExecute redraws the list only in that case. It reads all state through its activity
	 * field.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] values) {
			// Becomes true after any setDownloaded or setStatus call. A run that changes nothing
			// therefore causes no adapter refresh.
			boolean changed = false;

			// Without both a playlist and a cache service the task does nothing and returns false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean removeStale;
				boolean autoCache;

				// Both preferences are read once per run, so a preference change only takes effect
				// on the next run.
				removeStale = CachePrefs.isCacheEnabled();
				autoCache = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean sameList;
					AudioItem currentItem;
					int count;
					// sameList decides whether the service's current item belongs to this list. If
					// it does not, an empty item is used instead, so no row matches it.
					sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (sameList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					count = activity.playlist.size();
					// The loop checks isCancelled on every step, so a cancel(true) from onStop
					// ends the walk early. Null items are skipped.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							boolean matches;
							String uri = item.uri;
							matches = item.matches(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is kept only when caching is enabled and the
								// file still exists. Example: caching on and the file present
								// keeps the flag. Caching on and the file deleted clears it.
								// Caching off clears it whether or not the file exists.
								if (cacheItem.downloaded && !(removeStale && activity.hasCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is downloadable and not a live stream. Otherwise
								// they stay queued.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!(sameList && matches)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status is then rewritten from the service state:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// service state leaves the status as it was.
							if (sameList && matches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the downloaded flags are reconciled.
					// Playback statuses are left alone.
					int count;
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri;
							uri = item.uri;
							if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
									&& !(removeStale && activity.hasCachedFile(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean changed;
			changed = (Boolean) value;
			// A cancelled task never touches the list. The recycler or its adapter may also be
			// absent, and both are checked.
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter;
				adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
		/**
		 * Owning activity, read from the background thread; it must be assigned before execute,
		 * because doInBackground dereferences it first thing.
		 */
		Radio68227 activity;
	}

	/**
	 * Gives the fields their starting values and builds the two service connections and two UI
	 * runnables that later code relies on. A value of -1 in appColor and in the pending request
	 * pair means "not set"; onCreate and onActivityResult test for it.
	 */
	public Radio68227() {
		appColor = -1;
		pendingRequestCode = -1;
		pendingRequestType = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Both toolbar colors start at the same placeholder and are replaced when
		// applyToolbarColor runs at the end of onCreate.
		baseToolbarColor = -536870913;
		toolbarTextColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareMenuShown = true;
		blinkOn = false;
		// Created during construction on the activity's thread. Posted runnables such as the
		// track-info display therefore run back on that thread even when a lookup task calls in
		// from elsewhere.
		handler = new Handler();
		displayRotation = -1;
		// On connect, refreshes the player UI and starts blinking if the service is paused on this
		// list. It then reconciles playlists. An empty service playlist is given this one. An
		// equal service playlist replaces the activity's own, so the activity, the adapter and the
		// service all share one object and one current index. A different playlist in the service
		// is left untouched.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName component, IBinder binder) {
				ServiceBinder serviceBinder;
				serviceBinder = (ServiceBinder) binder;
				// serviceRef.get() may yield null. The checks that follow, and those elsewhere,
				// guard every use of audioService.
				audioService = (AudioService) serviceBinder.serviceRef.get();
				serviceBound = true;
				updatePlayerUi();
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist;
					servicePlaylist = audioService.getPlaylist();
					// Example: the service is idle with no list, so it receives this playlist with
					// autoplay off. The service already holds this playlist, so the activity
					// adopts the service's instance and keeps its position. The service holds
					// another station's list, so nothing is swapped.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						boolean sameList;
						sameList = playlist.isSamePlaylist(servicePlaylist);
						if (sameList) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// initialLoad is true only on a fresh create. Track 0 is started once, when
					// the service is stopped or paused on another list. refreshTrackList runs the
					// same check, so whichever of binding and list loading finds both ready first
					// starts playback and clears the flag.
					if (initialLoad) {
						if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
							playTrack(0);
						initialLoad = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName component) {
				// Only the flag is cleared. audioService keeps its last reference, so later calls
				// still reach that object.
				serviceBound = false;
			}
		};
		// When connected, stores the cache service and schedules it to save under the
		// activity-specific file name. On disconnect it also drops the cache session.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName component, IBinder binder) {
				ServiceBinder serviceBinder;
				serviceBinder = (ServiceBinder) binder;
				audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
				cacheBound = true;
				audioCacheService.scheduleSave("Radio68227_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName component) {
				cacheBound = false;
				cacheStore = null;
			}
		};
		// Each tick flips the time label between visible and invisible, and blinkOn alternates so
		// successive runs toggle. It is started while playback is paused, and stopBlinking stops
		// it and forces the label back to visible.
		progressHider = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					if (blinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// One tick copies the service position into the seek bar and the time label. It reposts
		// itself after 1000 ms only while the service is still playing, so the chain ends on its
		// own after a pause or stop. A position of -1 is shown as 0:00.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					int position;
					if (seekBar != null) {
						position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							// The next tick is posted on the seek bar when one is present,
							// otherwise on the time label.
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						position = audioService.getPosition();
						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * A value of -1 means "derive from the theme": the text color of the toolbar_theme attribute
	 * becomes the base color. Any other value is used as given. The base color then tints the
	 * play, pause and stop icons and colors the title and time text. If the value is -1 and the
	 * attribute is missing, baseToolbarColor keeps its previous value.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int resource;
			resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resource != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resource));
				baseToolbarColor = toolbarColor;
			}
		} else {
			baseToolbarColor = toolbarColor;
		}
		// The active text color defaults to the base color, so both stay equal when the theme
		// attribute cannot be resolved.
		toolbarTextColor = baseToolbarColor;
		int resource;
		resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resource != 0) {
			toolbarTextColor = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, resource), baseToolbarColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(baseToolbarColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(baseToolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time and cannot be revoked, so those
	 * versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Builds an empty playlist descriptor with the fixed id, the current shuffle mode and repeat
	 * OFF, and asks the manager service to fill it from the resource arrays. The result comes back
	 * through PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR. Both of these hide the
	 * refresh spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68227_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// Same id string as the one built in onCreate for the non-expandable case, so both paths
		// describe the same playlist.
		playlistBuilder.playlistId = "Radio68227" + "/" + "radio" + "_" + "playlist" + "_" + "357615" + "_" + "10265" + "_" + "68227";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = getClass().getName();
		// The descriptor is handed over through a static setter before the intent is sent, so it
		// is in place when the service handles EXPAND.
		Radio68227_PlaylistManager.setPlaylist(playlistBuilder.build());
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68227_track_files);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68227_track_titles);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68227_track_descriptions);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68227_track_types);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio68227" + "_playlist.json");
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Lower-cases the activity type and appends a suffix, giving radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Precedence is the activity's playlist first, then the service's current mode, then
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any value other than the three supported
	 * types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the service reports for it. CacheSyncTask calls this from its background thread, so it
	 * does disk I/O off the UI thread.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Clears the pending flag as well, so a menu rebuilt later does not bring the spinner back.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
		}
		startProgressPending = false;
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; with lastBadHtml still null,
	 * every non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew;
		isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 * Every UI update and broadcast filter in the activity is gated on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing;
		playing = (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge as the max-age
	 * extra in milliseconds. A PLAYLIST_NOT_LOADED reply makes the receiver fall back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent;
		intent = new Intent("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.LOAD", null, this, Radio68227_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio68227" + "_playlist.json");
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE reports
	 * false. This result hides the ringtone menu entry and blocks ringtones on devices without a
	 * phone radio.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		} else {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter. If an item exists and
	 * a service reference is held, it pushes this playlist to the service and sends the play
	 * action with the track index. Nothing is sent while audioService is null.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Requires the recycler from onCreate; this throws if called earlier.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// updatePlayerUi only reads the title when this view is null, so clearing it
				// forces a fresh title on the next update.
				trackTitleView = null;
				// After a disconnect the reference may still exist while serviceBound is false. In
				// that case it rebinds with the play intent, and onServiceConnected refreshes the
				// UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Stores the pending request so it survives the trip to system settings. Yes opens the Manage
	 * Write Settings screen for this package, and the result returns to onActivityResult under
	 * code 50. No, any other button, or cancelling the dialog clears the pending pair.
	 */
	private void requestWriteSettings(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent;
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
					startActivityForResult(intent, REQUEST_CODE_SHOW_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Looks the seek bar up again because onStop drops the cached reference. Then it zeroes both
	 * the bar and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Publishes the current playlist through the static setter before sending SAVE, so the manager
	 * writes this exact object to the JSON file. The PLAYLIST_SAVED reply causes no UI change.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.action.SAVE", null, this, Radio68227_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio68227" + "_playlist.json");
		Radio68227_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Despite the name, this checks WRITE_EXTERNAL_STORAGE and then calls setAsSound, with
	 * requestType as the track index and requestCode mapped to a ringtone type. If the permission
	 * is missing, it shows a rationale dialog or requests the permission directly. The answer
	 * arrives in onRequestPermissionsResult, which reads the pending pair stored here.
	 */
	private void saveTrackToFile(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message;
				message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code as the permission request code, so
							// onRequestPermissionsResult can tell which sound type was asked for.
							ActivityCompat.requestPermissions(Radio68227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Example: REQUEST_SET_ALARM_SOUND with requestType 5 becomes setAsSound(5,
			// TYPE_ALARM), which makes track 5 the alarm sound. Unknown codes do nothing, and the
			// pending pair is cleared either way.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setAsSound(requestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Writes the first fully visible row under listIndex in the activity-private preferences; -1
	 * (no fully visible row) is stored as 0. When a playlist exists, it also writes the player
	 * state name and the current track index. refreshTrackList reads listIndex back to restore the
	 * scroll position.
	 */
	private void savePosition() {
		int topIndex;
		if (layoutManager != null) {
			topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}

			SharedPreferences pref;
			pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor;
				editor = pref.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, topIndex);
					AudioService.PlaybackState state;
					if (playlist != null) {
						state = playlist.playerState;
						editor.putString("playerState", state.name());
						// topIndex is reused for the current track only after listIndex has
						// already been written.
						topIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", topIndex);
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Fails with a long toast, in this order, when external storage is not mounted, when there is
	 * no playlist, or when the index is invalid or has no item. It refuses live streams for every
	 * type, and refuses ringtones on devices without telephony. Otherwise SetRingtoneService does
	 * the work and broadcasts its outcome.
	 */
	private void setAsSound(int trackIndex, int type) {
		boolean mounted;
		mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				boolean valid;
				valid = playlist.isValidIndex(trackIndex);
				if (valid) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
							.show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to both the service and the activity playlist, then stores it under
	 * REPEAT_MODE in the shared SHARED_PREF file. Menu callers pass null for a silent change, and
	 * toggle buttons pass a message to toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences pref;
		pref = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor;
			editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, which may be the same
	 * object after syncing. It is stored under PLAYLIST_MODE, and a toast is shown only for a
	 * non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences pref;
		pref = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor;
			editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Finds the label lazily, so calls made before the controls exist are silently skipped.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so the title survives in saved state
		// and is restored in onCreate.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * One listener serves both buttons and branches on which. Back or an outside tap goes to the
	 * cancel listener, which is where callers clear their pending state.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, onClickListener)
			.setNegativeButton(android.R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)". If the item has a
	 * shareable uri, a space and the uri follow. An item with no title falls back to its uri
	 * alone. The result is always wrapped in the listening_to string, even when the label is
	 * empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				label = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum;
				hasAlbum = (album != null && album.length() > 0);
				boolean hasYear;
				hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = label;
					label = title + " (";
					if (hasArtist) {
						label = label + artist;
						if (hasAlbum) {
							label = label + ", " + album;
						}
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasAlbum) {
						label = label + album;
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}
					label = label + ")";
				}
				if (item.hasShareableUri()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + item.uri;
				}
			} else {
				String uri;
				uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}

		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * With the refresh item available, its action view becomes the spinner layout. Before the menu
	 * exists, it only sets startProgressPending, and onCreateOptionsMenu shows the spinner once
	 * the item is found.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * One Toast instance is reused, so rapid shuffle or repeat toggles replace the text instead of
	 * queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startBlinking() {
		if (progressHider != null) {
			progressHider.start();
		}
	}

	/**
	 * The label is forced visible because blinking may have stopped on an invisible phase. Nothing
	 * happens until the time label has been looked up.
	 */
	private void stopBlinking() {
		if (progressHider != null && timeCurrentView != null) {
			progressHider.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Adopts the service's playlist position and state when the service already plays this playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// The service receives newPlaylist whenever it exists, including when it holds no
		// playlist. Only the early return for an unrelated playlist leaves the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Position carry-over happens only when the service's list does not match the
				// activity's current list but is the same playlist as the newly loaded one. An
				// unrelated service playlist returns at once.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's list index 4 no longer holds the service's current
					// item, so the new list is searched for that item, then for its uri. A hit at
					// 7 makes 7 the new current index. A miss gives -1, which isValidIndex
					// rejects, leaving the index unchanged.
					if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playIndex = newPlaylist.indexOf(currentItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// Copying the service state lets the list rows show playing or paused for the
				// adopted list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist;
		playingThisPlaylist = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. It then sets the title (only when the
	 * view is not cached), the elapsed time, and the button state. While playing, it restarts the
	 * one-second progress chain.
	 */
	private void updatePlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				int position;
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				boolean playing;
				playing = audioService.isPlaying();
				if (playing) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single tick chain alive, since each call
						// would otherwise start another.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68227_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		// Delegates to the shared static parent checker with the material style key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SHOW_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					saveTrackToFile(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int viewId;
		if (view != null) {
			viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					// Track 0 is used when there is no playlist.
					trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With the service on another list, rewind only moves this list's cursor and
				// redraws; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent;
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter;
						adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent;
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter;
						adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode;
				// A missing playlist counts as OFF. The cycle runs OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, with a toast at each step. Example: ONE_TRACK
				// becomes ALL_TRACKS with the repeating_all_songs message.
				mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int itemId;
		itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings permission is checked first, and storage permission is
					// checked next inside saveTrackToFile. The row position travels as the request
					// type.
					if (canWriteSettings()) {
						saveTrackToFile(REQUEST_SET_RINGTONE, itemId);
					} else {
						requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveTrackToFile(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveTrackToFile(REQUEST_SET_ALARM_SOUND, itemId);
					} else {
						requestWriteSettings(REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text;
							text = buildTrackLabel(audioItem);
							// An empty label falls back to the app title inside the same
							// listening_to text.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getTitle(this, appColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// the loading dialog calls startTrackInfoLookup, which reads it.
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				break;
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// With the cache service bound the call is direct; otherwise a
							// DOWNLOAD intent starts AudioCacheService with the same autoplay
							// choice. The with-new-playlist group below passes false on both
							// paths.
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
							intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case GROUP_DOWNLOAD_WITH_NEW_PLAYLIST:
				if (playlist != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
							intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case GROUP_PLAY:
				// Both play groups go through playTrack, which switches the service to this
				// playlist.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PLAY_WITH_NEW_PLAYLIST:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean sameList;
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the row that is the current track while the
					// service holds this same playlist; other rows are ignored.
					if (sameList && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent;
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean sameList;
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent;
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean sameList;
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean updated;
					// For the current track, the service is stopped directly and the cached
					// progress is zeroed. For another row, only the progress is zeroed, and only
					// if the cache service is bound. The list is redrawn whenever something was
					// updated.
					if (sameList && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stop();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter;
						adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// when it is not bound.
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio68227_activity_title);
		ViewStub viewStub;
		viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		// The layout must contain the recycler; later code dereferences it without checks.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppInfo.getDefaultIndex(this);
		}
		boolean gotTrackInfo;
		gotTrackInfo = false;
		// A restored pendingItem means a track-info lookup was in flight. gotTrackInfo then forces
		// a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gotTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		// True only on a fresh start. Recreations after rotation never auto-start track 0.
		initialLoad = savedInstanceState == null;
		// When the manager is idle, an expandable list is loaded from the saved JSON. The max age
		// is 86400000 ms, one day, normally, and 0 while restoring a track-info dialog or lookup.
		// A non-expandable list is built straight from the resource arrays. When the manager is
		// busy, its pending broadcast delivers the list instead.
		if (!Radio68227_PlaylistManager.isLoadingOrExpanding(this)) {
			final long longCacheMillis = 86400000L;
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68227_track_types, R.array.Radio68227_track_files);
			if (playlistExpandable) {
				final long freshCacheMillis = 0L;
				long cacheMillis;
				if (!showingTrackInfo && !gotTrackInfo) {
					cacheMillis = longCacheMillis;
				} else {
					cacheMillis = freshCacheMillis;
				}
				// Keeps the refresh item in the options menu for expandable lists.
				needRefresh = true;
				loadPlaylist(cacheMillis);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.playlistId = "Radio68227" + "/" + "radio" + "_" + "playlist" + "_" + "357615" + "_" + "10265" + "_" + "68227";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Radio68227_track_files, R.array.Radio68227_track_titles, R.array.Radio68227_track_descriptions, R.array.Radio68227_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio68227_track_types, R.array.Radio68227_track_files);
				// Only a fresh start recomputes this; a recreation keeps the restored flags.
				needRefresh = playlistExpandable;
			}
			if (Radio68227_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Lets the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout streamAdLayout;
		streamAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, streamAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display;
		display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// A value of -1 derives the control colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Indeterminate spinner shown during a track-info lookup. Cancelling it interrupts the running
	 * task and clears the pending state. It also removes the dialog, so the next showDialog builds
	 * a fresh one through onCreateDialog.
	 */
	private ProgressDialog createLoadingDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.getting_track_info));
		dialog.setIndeterminate(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				if (pendingTask != null) {
					pendingTask.cancel(true);
					pendingTask = null;
					pendingItem = null;
					removeDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}
		});
		return dialog;
	}

	/**
	 * Picks a lookup path. Live streams fetch stream metadata, unless isNewHtml rejects the uri,
	 * in which case empty metadata is shown at once. Assets are read through a file descriptor.
	 * Anything else is fetched over HTTP. Each task gets a listener built from this activity and
	 * the item. Without a pending item, an error runnable is posted.
	 */
	private void startTrackInfoLookup() {
		AudioItem info = pendingItem;
		if (info != null) {
			boolean live;
			live = info.type.isLiveStream();
			if (live) {
				boolean isNewHtml;
				isNewHtml = isNewHtml(info.uri);
				if (isNewHtml) {
					pendingItem = info;
					Radio68227MetadataListener trackLookupListener;
					trackLookupListener = new Radio68227MetadataListener(this, info);
					MetadataTask metadataTask;
					metadataTask = new MetadataTask(trackLookupListener);
					pendingTask = metadataTask;
					String[] url = new String[]{info.uri};
					metadataTask.execute(url);
				} else {
					showTrackInfo(info, TrackMetadata.empty());
				}
			} else {
				pendingItem = info;
				Radio68227TrackInfoListener trackInfoListener;
				trackInfoListener = new Radio68227TrackInfoListener(this, info);
				if (info.isAsset()) {
					AssetTrackInfoTask assetInfoTask;
					assetInfoTask = new AssetTrackInfoTask(trackInfoListener);
					pendingTask = assetInfoTask;
					try {
						String assetName = info.uri;
						String parentFolder = playlist.folder;
						// Example: folder audio and uri a.mp3 give audio/a.mp3. A null or empty
						// folder gives a.mp3. A playlist must exist here.
						String assetPath = parentFolder != null && !"".equals(parentFolder) ? parentFolder + "/" + assetName : assetName;
						AssetFileDescriptor[] assetFileDescriptor;
						assetFileDescriptor = new AssetFileDescriptor[]{getAssets().openFd(assetPath)};
						assetInfoTask.execute(assetFileDescriptor);
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio68227ShowItemInfo(this, info));
						}
					}
				} else {
					HttpInfoTask httpInfoTask;
					httpInfoTask = new HttpInfoTask(trackInfoListener);
					pendingTask = httpInfoTask;
					String[] urlArray = new String[]{info.uri};
					httpInfoTask.execute(urlArray);
				}
			}
		} else {
			if (handler != null) {
				handler.post(new Radio68227ShowInfoError(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_TRACK_INFO_LOADING:
			dialog = createLoadingDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		boolean showShare;
		showShare = shareMenuShown;
		if (showShare) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int drawableId;
					drawableId = R.drawable.ic_share_black_24dp;
					item.setIcon(drawableId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		boolean startProgress;
		startProgress = needRefresh;
		if (startProgress) {
			refreshItem = menu.findItem(R.id.refresh);
			boolean progressShown;
			progressShown = startProgressPending;
			if (progressShown) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		handled = false;
		int itemId;
		itemId = item.getItemId();
		String message = null;
		switch (itemId) {
		case R.id.share:
			message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					// A space separates title and uri only when a title was written, so a uri
					// alone carries no leading space.
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();
				message = buildTrackLabel(current);
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getTitle(this, appColor));
			}
			Intent intent;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent;
				stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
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
		case R.id.goto_current_track:
			// This screen always answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO_LOADING:
			startTrackInfoLookup();
			break;
		case DIALOG_TRACK_INFO:
			// Filled only while an info dialog is meant to be visible and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading;
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);

				View artistLine;
				artistLine = trackInfoView.findViewById(R.id.artist_line);

				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider line and text of a section are shown or hidden together, so an
				// empty field leaves no orphan heading. The album, year, shoutcast and description
				// sections repeat this.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading;
				albumHeading = trackInfoView.findViewById(R.id.album_heading);

				View albumLine;
				albumLine = trackInfoView.findViewById(R.id.album_line);

				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading;
				yearHeading = trackInfoView.findViewById(R.id.year_heading);

				View yearLine;
				yearLine = trackInfoView.findViewById(R.id.year_line);

				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading;
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

				View shoutcastLine;
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading;
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

				View descriptionLine;
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView1;
						scrollView1 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView1 != null) {
							Runnable scrollRunnable;
							scrollRunnable = new Runnable() {
								@Override
								public final void run() {
									scrollView1.scrollTo(0, trackInfoScrollY);
								}
							};
							// Posted so it runs after layout, restoring the saved scroll offset,
							// or 0 for a newly shown dialog.
							scrollView1.post(scrollRunnable);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio68227_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retention. onPause resets it.
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView;
				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY;
					scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, scrollY);
				}
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		// serviceBinding covers the gap between bindService and onServiceConnected, preventing a
		// second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent;
			intent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);
			intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
			filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (playlistExpandable && !Radio68227_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even while binding is only pending, because bindService has already registered
		// the connection.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int baseToolbarColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout boxLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (boxLayout != null) {
				boxLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(baseToolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The first call creates the adapter with this activity in its three listener roles. Later
	 * calls only swap in the new playlist. The saved scroll row is restored, then the one-time
	 * auto-start check runs if the service is connected.
	 */
	private void refreshTrackList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				PlaylistAdapter adapter;
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68227);
				recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter;
				adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref;
			pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int index;
				index = pref.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (initialLoad) {
				if (playlist != null) {
					if (audioService != null) {
						boolean sameList;
						sameList = playlist.isSamePlaylist(audioService.getPlaylist());

						// Example: fresh start with the service paused on another station plays
						// track 0. Paused on this list leaves it paused at its position.
						if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
							playTrack(0);
						}
						initialLoad = false;
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Clears the pending task and item at once, then posts the UI work to the handler. That work
	 * dismisses the spinner, builds the info fields and shows the info dialog. Example: station
	 * title Radio with song Hit gives Radio, a blank line, then Hit.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		final AudioItem finalItem = item;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					String lineSeparator = System.getProperty("line.separator");
					// The empty metadata object is detected by identity, and in that case no
					// shoutcast section is built.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = finalItem.title;
						}
						String status;
						// A nonzero online value selects the online status. Listener counts, peak,
						// maximum and bitrate follow on separate lines.
						if (metadata.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status +
							lineSeparator +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							lineSeparator +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							lineSeparator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}
					// These are cleared on every call so values from an earlier dialog do not
					// carry over.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * Item whose info is being fetched. Non-null means a lookup is in flight; it is saved across
	 * recreation and triggers a fresh playlist load on restore.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when the loading dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewHtml; a live item whose uri equals it skips the metadata fetch and shows
	 * empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog, restored by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the info dialog's contents. They are saved with the instance
	 * state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private String statusText;
	/**
	 * True while the info dialog should be visible; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Keeps the refresh menu item; saved and restored with the instance state.
	 */
	private boolean needRefresh;

	private int toolbarColor;

	private static boolean trackingEnabled = true;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;
	/**
	 * Context-menu group ids decoded by onContextItemSelected. The item id carries the row
	 * position.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_WITH_NEW_PLAYLIST = 12;
	private static final int GROUP_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_WITH_NEW_PLAYLIST = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE = 19;
	/**
	 * These codes serve both as runtime-permission request codes and as pending codes for
	 * saveTrackToFile.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Activity-result code for the system write-settings screen, kept apart from the 1 to 3
	 * permission codes.
	 */
	private static final int REQUEST_CODE_SHOW_WRITE_SETTINGS = 50;
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Lives in the activity-private preferences, while the shuffle and repeat modes go into the
	 * SHARED_PREF file.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String SHARED_PREF = "con.tube.video.download.mp3.music.fun.AudioActivity";

	int appColor;
	/**
	 * The pair is -1 when nothing is pending. The type holds the row position that the request
	 * applies to.
	 */
	private int pendingRequestCode;
	private int pendingRequestType;
	private PlayerType playerType;
	private Toast toast;
	private int baseToolbarColor;
	private int toolbarTextColor;
	/**
	 * Set once the connection reports in. serviceBinding covers the time before that.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean shareAllowed;
	private boolean shareMenuShown;
	private boolean blinkOn;
	private final Handler handler;
	private boolean retainedConfig;
	private int displayRotation;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Enables the one-time auto-start of track 0 after a fresh create.
	 */
	private boolean initialLoad;
	private TextView trackTitleView;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private Blinker progressHider;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * The refresh menu item that hosts the spinner. startProgressPending remembers a spinner
	 * request made before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean startProgressPending;
	private Playlist playlist;
	private Runnable progressUpdater;
	private CacheSession cacheStore;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
	 * buttons, title, time and blinking, then redraws the list. POSITION_CHANGED moves the seek
	 * bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
	 * title. TRACK_CHANGED changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String state;
			action = intent.getAction();
			boolean trackActive;
			trackActive = isPlayingThisPlaylist();
			if (trackActive) {
				if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {
					state = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
					intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);
					// valueOf throws if the extra is missing or not a PlaybackState name, so the
					// sender must always include a valid state.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter;
					adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {
					int positionValue;
					if (seekBar != null) {
						positionValue = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						seekBar.setProgress(positionValue);
						setTimeText(TimeFormatter.format(positionValue));
					} else {
						positionValue = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(positionValue));
					}
				} else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
					if (title != null && title.length() != 0) {
						// Example: the service is stopped while a real title is shown, so new text
						// clears the title. Empty or missing text shows the no_track placeholder
						// instead.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);
				} else if (!"con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)
						&& "con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {
					state = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
					if (state != null) {
						setTrackTitle(state);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the current
	 * shuffle mode. They sync it with the service, refresh the list, and push it to the service
	 * when allowed. LOADED also saves it back and updates the player UI. EXPANDED hides the
	 * spinner. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Computed against the old playlist before the swap, with && binding tighter than
				// ||. No service gives false. A service without a playlist gives true. A service
				// holding a different playlist gives false.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();
				Playlist loaded = Radio68227_PlaylistManager.getPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					// Writes the loaded list back at once through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();
				Playlist expanded = Radio68227_PlaylistManager.getPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "con.tube.video.download.mp3.music.fun.Radio68227.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect, hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR outcomes of SetRingtoneService; neither one changes any
	 * activity state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if (!"con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
