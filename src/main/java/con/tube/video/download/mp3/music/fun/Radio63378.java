/*
 * Shows a fixed radio playlist in a scrolling list with play, pause and stop controls, and drives
 * playback through a bound audio service. The playlist is either built at once from string-array
 * resources or, when expandable, loaded from or expanded into a JSON file by a separate
 * playlist-manager service that answers with broadcasts; each playlist that arrives is placed in
 * the list and handed to the audio service. Broadcasts from the audio service update the title,
 * time text, seek bar and play/pause buttons, and a blink timer flashes the time text while
 * playback is paused. Long-press menus lead to a track info dialog filled by background lookup
 * tasks, to sharing, and to setting a track as ringtone, notification or alarm sound after a
 * write-settings step and a storage permission step. Shuffle and repeat choices are written to
 * shared preferences.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio63378 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean sFirstLaunch = true;

	/**
	 * Actions that the AudioServiceReceiver registered in onStart listens for; a broadcast reaches
	 * it only when its action equals one of these strings exactly.
	 */
	private static final String BROADCAST_STATE_CHANGED       = "con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED    = "con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED       = "con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR               = "con.tube.video.download.mp3.music.fun.broadcast.ERROR";

	/**
	 * Keys into the saved-instance-state bundle, written in onSaveInstanceState and read back in
	 * onCreate; a key written under one name must be read under the same name.
	 */
	private static final String KEY_SHOWING_TRACK_INFO      = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE        = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM        = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST       = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR         = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y     = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD_HTML           = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO      = "GettingTrackInfo";
	private static final String KEY_START_PROGRESS_WHEN_READY   = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION     = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT             = "StatusText";

	/**
	 * Context menu group ids. The menu item id carries the playlist position, so
	 * onContextItemSelected switches on the group to pick the action and reads the track index
	 * from the item id.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE          = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION      = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM             = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE                 = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO            = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_PLAY            = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD        = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_CACHE_GOTO_BEGINNING  = 14;
	private static final int CONTEXT_MENU_GROUP_CACHE_GOTO_END        = 15;
	private static final int CONTEXT_MENU_GROUP_PLAYER_PAUSE          = 16;
	private static final int CONTEXT_MENU_GROUP_PLAYER_STOP           = 17;
	private static final int CONTEXT_MENU_GROUP_CACHE_RESET           = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE          = 19;

	/**
	 * Request codes passed to the permission APIs and also kept in pendingRequestCode;
	 * requestStoragePermission and onRequestPermissionsResult each map them to the matching
	 * ringtone type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE     = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM        = 3;

	/**
	 * Types sent to SetRingtoneService in its RINGTONE_TYPE extra; getSetTypeLabel accepts only
	 * these three values and throws for any other.
	 */
	private static final int RINGTONE_TYPE_RINGTONE           = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND        = 4;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog each
	 * time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO      = 2;
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	/**
	 * File name handed to the cache service's scheduleSave when the cache connection comes up.
	 */
	private static final String CACHE_STATE_NAME = "Radio63378_cache.dat";
	/**
	 * JSON file name sent with every load, save and expand request to the playlist manager.
	 */
	private static final String DATA_FILENAME = "Radio63378_playlist.json";
	/**
	 * Preferences file for the shuffle and repeat modes; savePlaylistState uses getPreferences
	 * instead, which is a separate, activity-private file.
	 */
	private static final String PREFS_NAME = "con.tube.video.download.mp3.music.fun.AudioActivity";

	/**
	 * 86,400,000 ms = 24 × 60 × 60 × 1000, one day; passed as the maximum age when loading the
	 * saved playlist, while onCreate passes 0 instead when a track info dialog was open or
	 * pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission
	 * and checked in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_WRITE = 50;
	
	/**
	 * Background pass that brings the cache service's per-track records in line with the files on
	 * disk and with what the player is doing, returning true when any record changed. The activity
	 * field is read without a null check, so it must be assigned before execute is called.
	 */
	final class CacheStateTask extends AsyncTask {
		Radio63378 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Object doInBackground(Object[] args) {
			// Set by every change made to a cache record, so onPostExecute redraws the list only
			// when something moved.
			boolean result = false;
			
			Radio63378 parent = activity;
			
			// Without both a playlist and a bound cache service nothing is checked and false is
			// returned.
			if (parent.playlist != null && parent.audioCacheService != null) {
				// A record's downloaded flag is cleared when caching is turned off, or when
				// caching is on but the file is absent from disk.
				boolean deleteUnused = CachePrefs.isCacheEnabled();
				boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
				
				if (parent.audioService != null) {
					// The current item counts only when the service holds this activity's
					// playlist; otherwise AudioItem.empty() is what each list item is compared
					// against.
					boolean playlistPlaying = (parent.playlist.isSamePlaylist(parent.audioService.getPlaylist()));
					AudioItem currentItem = (playlistPlaying ? parent.audioService.getCurrentItem() : AudioItem.empty());
					AudioItem listItem;
					String filename;
					boolean isCurrentItem;
					int i, n;
					CacheItem cacheItem;
					CacheItem.CacheState state;
					
					n = parent.playlist.size();
					for (i = 0; i < n; i++) {
						// Checked before each item so that cancel(true) from onStop ends the loop
						// early.
						if (isCancelled()) {
							break;
						}
						
						listItem = parent.playlist.getItem(i);
						if (listItem != null) {
							filename = listItem.uri;
							isCurrentItem = listItem.matches(currentItem);
							
							if (parent.audioCacheService.contains(filename)) {
								cacheItem = parent.audioCacheService.getItem(filename);
								
								if (cacheItem.downloaded) {
									if (!deleteUnused || !parent.isCached(filename)) {
										parent.audioCacheService.setDownloaded(filename, false);
										result = true;
									}
								}
								
								state = cacheItem.state;
								// Queued entries are restarted only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										parent.audioCacheService.download(listItem.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
									
									// A record still marked PLAYING or STREAMING is set to STOPPED
									// unless it belongs to the item the service is playing from
									// this playlist.
									if (!playlistPlaying || !isCurrentItem) {
										parent.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							
							// Runs after the stop step above, so the current item's record ends
							// with the live player state: STREAMING or PLAYING while playing,
							// PAUSED while paused; a stopped player leaves the record as it was.
							if (playlistPlaying && isCurrentItem) {
								if (parent.audioService.isPlaying()) {
									if (parent.audioService.isStreaming()) {
										parent.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										parent.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (parent.audioService.isPaused()) {
									parent.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound only the downloaded flags are checked; playing
					// states are left untouched.
					int i, n;
					AudioItem listItem;
					String filename;
					
					n = parent.playlist.size();
					for (i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						
						listItem = parent.playlist.getItem(i);
						if (listItem != null) {
							filename = listItem.uri;
							if (parent.audioCacheService.contains(filename)) {
								if (parent.audioCacheService.getItem(filename).downloaded) {
									if (!deleteUnused || !parent.isCached(filename)) {
										parent.audioCacheService.setDownloaded(filename, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Boxed because this untyped AsyncTask passes results as Object; onPostExecute unboxes
			// it.
			return new Boolean(result);
		}
		
		@Override
		protected void onPostExecute(Object value) {
			boolean result = ((Boolean) value).booleanValue();

			// The list is redrawn only when the task was not cancelled, something changed and the
			// list view exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Returns "radio_event": "Radio" lowercased is "radio", then "_event" is appended.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service maps that uri to.
	 */
	private boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * bindRequested is set before bindService is called so onStart does not bind twice, and so
	 * onStop unbinds even when the connection has not arrived yet; playerBound is set once
	 * onServiceConnected runs.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession cacheObserver;
	private int toolbarColor;
	private boolean cacheBound;
	private CacheStateTask cacheStateTask;
	
	/**
	 * Inflated in onCreateDialog and kept for onPrepareDialog, and for reading the dialog's scroll
	 * position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Track info contents, filled by showTrackInfo, saved and restored across recreation, and
	 * shown by onPrepareDialog; an empty field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before showDialog(DIALOG_TRACK_INFO_WAIT),
	 * read by onPrepareDialog and cleared when the result is shown or the wait is cancelled;
	 * saving it lets onCreate tell that a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * When a live stream's uri equals this value, no metadata lookup runs and the dialog shows the
	 * item with empty metadata; volatile so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that must be expanded; it chooses the
	 * load, expand and save paths in onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is being kept across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;
	
	/**
	 * The refresh spinner can be requested before the options menu exists; showRefreshAction then
	 * sets startProgressWhenReady and onCreateOptionsMenu applies it once the item is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's own playlist. It is replaced by the service's object when both hold the same
	 * playlist, and by the manager's playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * True only when created without saved state; the first of refreshPlaylistAdapter or
	 * onServiceConnected that finds both a playlist and the service may start track 0, then clears
	 * it.
	 */
	private boolean isFreshStart;

	/**
	 * Views looked up lazily; titleText and seekBar are dropped in onStop and found again on next
	 * use, and seekBar is looked up only in resetProgress.
	 */
	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 means no theme chosen yet; onCreate fills in the default index, which is later used for
	 * the app title in share texts.
	 */
	int themeIndex = -1;

	/**
	 * -1 means nothing pending; these carry the chosen action and track through the confirm
	 * dialog, the system permission prompt and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Tints for the control icons and texts, set by applyThemeColor.
	 */
	private int normalColor;
	private int activeColor;
	/**
	 * Replaced in onStart with the mode stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use and reused, so each new message updates the same toast.
	 */
	private Toast toast = null;

	{
		// These starting values stay in use when applyThemeColor is given -1 and the toolbar theme
		// attribute resolves to 0.
		normalColor = -536870913;
		activeColor = -536870913;
	}
	
	/**
	 * Gate both the context menu entries and their handling; the ringtone entry also needs a phone
	 * radio. With these values only the track info and share entries are added.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
	
	private boolean shareEnabled = true;
	/**
	 * Decides whether the toolbar share action is always shown or removed from the menu.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Takes the mode from the activity's playlist first, then from the audio service, and falls
	 * back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the mode to the activity's playlist and to the service's playlist (often the same
	 * object), stores it under PLAYLIST_MODE and toasts the text when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		// This local hides the field; from here on playlist means the service's playlist.
		Playlist playlist;
		
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * Always OFF; used when toggling repeat without a playlist and when a newly loaded or expanded
	 * playlist is given its repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * The service gets the new mode first, then the activity's playlist, then the REPEAT_MODE
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * Null or empty text is ignored; the reused toast gets new text and is shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Below API 23 settings may always be written; from then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a "listening to" line for sharing. With title "Song", artist "A" and year "1999" the
	 * inner text is "Song (A, 1999)"; a shareable uri is then appended after a space. With no
	 * title the uri itself becomes the title and is not appended a second time.
	 */
	private String describeNowPlaying(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			boolean appendStreamTitle = false;
			
			// A missing title makes appendStreamTitle stay false, so the uri never appears twice.
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				// Parts in brackets are joined in the order artist, album, year; title "T" with
				// only album "B" gives "T (B)", and with no parts at all the brackets are left
				// out.
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (item.hasShareableUri()) {
					appendStreamTitle = true;
				}
			}
			
			result = title;
			
			if (appendStreamTitle) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}
		}
		
		// The text always goes through the listening_to format string, even when it is empty.
		result = getString(R.string.listening_to, result);

		return result;
	}
	
	/**
	 * Maps a ringtone type to its user-facing label; any other value throws
	 * IllegalArgumentException, including from the no-storage toast in setItemAs.
	 */
	private String getSetTypeLabel(int type) {
		String result = null;

		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				result = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM_SOUND:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Stores the pending action first, because the rationale dialog and the permission callback
	 * finish later. When the permission is already granted the action runs at once and the pending
	 * values are cleared; otherwise either a rationale dialog or the system prompt follows.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because this listener
								// runs after the method has returned.
								ActivityCompat.requestPermissions(Radio63378.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// A request code outside the three storage codes does nothing here, but the pending
			// values are still cleared.
			switch (requestCode) {
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setItemAs(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setItemAs(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setItemAs(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, a non-null
	 * item, not a live stream, and for ringtones a phone radio; only then is SetRingtoneService
	 * started with the item, the playlist folder and the type.
	 */
	private void setItemAs(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				
				if (playlist.isValidIndex(trackIndex)){
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!isCellPhone() && type == RINGTONE_TYPE_RINGTONE) {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Defaults to true when no TelephonyManager is available; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean isCellPhone() {
		boolean result = true;
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when audio is running and the service
	 * holds this activity's playlist.
	 */
	private void updatePlayButtons(boolean audioRunning) {
		boolean isPlaylistPlaying = (audioRunning && isPlaylistPlaying()); 
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}  
	
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Marks the position as current, then reads the item from the adapter, so recyclerView must
	 * already be set. The playlist is handed to the service and a play action with TRACK_INDEX is
	 * started; when not yet bound the same intent is used to bind, and the UI is refreshed once
	 * the connection arrives.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updatePlaybackUi look it up again and set the title
			// from the service.
			titleText = null;

			if (!playerBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * A null html never counts as different, so a live stream with a null uri shows empty metadata
	 * instead of being looked up.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Receives a lookup result and shows it in the info dialog. The task references are cleared at
	 * once, while the dialog work is posted to the handler so it runs on the main thread. Artist,
	 * album and year are always set empty here, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		infoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			final Runnable r = new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);

					// Null, or the object TrackMetadata.empty() returns, means no stream data:
					// only the item title is shown and the stream section stays hidden.
					if (result == null || result == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						
						// A song title is placed under the station title after a blank line, as in
						// "Station", two line separators, then "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = 
								(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newline +
								getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// A new result always opens scrolled to the top; only a saved scroll position
					// from recreation is restored.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			};
			
			handler.post(r);
		}
	}
	
	// Moves the current track position over to the reloaded playlist before handing it to the service.
	private void changeToSavedPlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not the activity's current one, the new playlist
				// must at least be the same playlist; otherwise the method returns before anything
				// is handed to the service.
				if (!currentPlaylist.matches((Object) playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is playing; otherwise the item is searched in the new playlist, first as an
					// item and then by uri.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist, so the new one is handed over in that
			// case as well.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when no row is fully visible) for
	 * refreshPlaylistAdapter to scroll back to, plus the player state name and current track
	 * index; nothing is saved without a layout manager.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollY == -1) {
				scrollY = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollY);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The intent carries only the file name; the playlist itself is passed through the manager's
	 * static current-playlist slot before the service is started.
	 */
	private void savePlaylistToFile() {
		Intent intent;
		
		intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.SAVE", null, this, Radio63378_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		Radio63378_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and otherwise gives the existing one the new playlist,
	 * then scrolls back to the row saved by savePlaylistState.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio63378));
			} else {
				PlaylistAdapter adapter;

				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int scrollY = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollY);
				}
			}
			
			if (isFreshStart && playlist != null && audioService != null) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// On a fresh start track 0 plays when the service is stopped, or paused on a
				// different playlist; paused on this same playlist it is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
					playTrackAt(0);
				}
				isFreshStart = false;
			}
		}
	}
	
	/**
	 * True whenever the service holds the same playlist as the activity, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;
		
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlistPlaying = true;
                }
            }
        }
        
        return playlistPlaying;
	}
	
	/**
	 * Does nothing unless the service holds this playlist. The time comes from getPosition, where
	 * -1 shows "0:00", and a progress update is scheduled one second ahead while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (titleText == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeText != null) {
					// Removing before posting keeps at most one pending updater on this view.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file; the result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent;
		intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.LOAD", null, this, Radio63378_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Places a fresh playlist, built with no tracks, in the manager's slot and sends the ids of
	 * the four track arrays so the manager fills it; SAVE_AFTER_EXPANDING makes it write the
	 * result to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent;
		
		intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio63378_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Radio63378/radio_playlist_357615_10265_63378";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		
		Radio63378_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63378_track_files);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63378_track_titles);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63378_track_descriptions);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63378_track_types);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}

	/**
	 * Screen rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle (R.string.Radio63378_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null) {
				controlsStub.setVisibility(View.GONE);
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

		// Later code uses recyclerView without a null check, so the layout must contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1) {
			themeIndex = AppInfo.getDefaultIndex(this);
		}
		
		// True when a lookup was still running at recreation; like an open info dialog, it makes
		// the saved playlist load with a maximum age of 0.
		boolean wasGettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				wasGettingTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		
		// Only a launch without saved state may start playback by itself.
		isFreshStart = (savedInstanceState == null);
		
		// When the manager is not already loading, an expandable playlist is requested from the
		// manager, while a plain one is built at once from the four resource arrays and shown.
		if (!Radio63378_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio63378_track_types, R.array.Radio63378_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !wasGettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Radio63378/radio_playlist_357615_10265_63378";
				
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio63378_track_files, R.array.Radio63378_track_titles, R.array.Radio63378_track_descriptions, R.array.Radio63378_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy, so the playlist arrives later by broadcast; the flags are
			// recomputed only on a fresh start, and the spinner is shown while an expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio63378_track_types, R.array.Radio63378_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio63378_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColor take the text color from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Checks whether the parent activity can be reached, through the shared checker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Saves the list scroll and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaylistState();
		
		retainedForConfig = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being kept across a configuration change before delegating.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The pending item is written only when present, so onCreate reads null otherwise. The info
	 * dialog's scroll offset is taken from its live view only while it is shown; when absent, 0 is
	 * used on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Binds to the audio service with a START action, registers the three receivers once each and
	 * refreshes the UI; the receivers are unregistered in onStop, so they are active only between
	 * start and stop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);
			intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
			filter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Has no effect until onServiceConnected has set audioService.
		updatePlaybackUi();
	}
	
	/**
	 * Stops progress updates, saves an expandable playlist unless a save is already running,
	 * cancels the cache task, unbinds, unregisters receivers, drops cached views and hides the
	 * spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}

		if (playlistExpandable && !Radio63378_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// Unbinds even when only a bind was requested, because bindService has already been
		// called.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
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

		titleText = null;

		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * Cancels any running lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
	}
	
	/**
	 * The share item becomes an always-shown action or is removed; the refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested earlier is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Finishes through the base class overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Share builds its text from the service's track title (skipping the no_track text) plus a
	 * shareable uri, otherwise from the playlist's current item, and as a last resort from the app
	 * title. The shuffle cases leave handled false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							
							nowPlaying += item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = describeNowPlaying(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getTitle(this, themeIndex));
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The scroll position is saved before expanding, so the rebuilt list scrolls back to
			// it.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	/**
	 * A toolbar color of -1 leaves the controls background as it is; the text color always goes to
	 * applyThemeColor, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		
			LinearLayout playControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (playControlsView != null) {
				playControlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColor(textColor);
	}
	
	/**
	 * -1 takes the text color from the toolbar theme; any other value is used directly.
	 * activeColor is derived from normalColor, while the icons and texts here are tinted with
	 * normalColor.
	 */
	private void applyThemeColor(int newNormalColor) {
		if (newNormalColor == -1) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			normalColor = newNormalColor;
		}
		activeColor = normalColor;
		
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeColor = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, theme), normalColor);
		}
		
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * On return to an expandable playlist, an EXPANDED status re-expands, a SAVED status reloads
	 * with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio63378_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Shows the spinner on the refresh item, or defers it until onCreateOptionsMenu finds the
	 * item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
				
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the spinner and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		startProgressWhenReady = false;
	}
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Forces the time text visible, since a blink may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeText != null) {
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the seek bar on demand, then puts both the bar and the time text back to zero.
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
	 * Called once per id until removeDialog; the info layout is inflated here and kept for
	 * onPrepareDialog. Cancelling the wait dialog cancels the lookup and removes the dialog, so
	 * the next showDialog builds it again and onPrepareDialog starts a new lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs on every showDialog. For the info dialog each section is shown only when its text is
	 * non-empty; for the wait dialog it starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					
					View line1 = trackInfoView.findViewById(R.id.artist_heading);
					View line2 = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (line1 != null) {
							line1.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (line1 != null) {
							line1.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					line1 = trackInfoView.findViewById(R.id.album_heading);
					line2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (line1 != null) {
							line1.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (line1 != null) {
							line1.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					line1 = trackInfoView.findViewById(R.id.year_heading);
					line2 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (line1 != null) {
							line1.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (line1 != null) {
							line1.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					line1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					line2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (line1 != null) {
							line1.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (line1 != null) {
							line1.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					line1 = trackInfoView.findViewById(R.id.description_heading);
					line2 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (line1 != null) {
							line1.setVisibility(View.VISIBLE);
						}
						if (line2 != null) {
							line2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (line1 != null) {
							line1.setVisibility(View.GONE);
						}
						if (line2 != null) {
							line2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_WAIT:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams go to a metadata task with the stream uri unless the uri equals
					// lastBadHtml, in which case empty metadata is shown at once.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackItem = item;
							Radio63378MetadataListener streamListener = new Radio63378MetadataListener(this, item);
							MetadataTask task = new MetadataTask(streamListener);
							infoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						Radio63378TrackInfoListener listener = new Radio63378TrackInfoListener(this, item);
						
						// Asset tracks are opened from the app's assets, other tracks are read
						// over HTTP; both report to the same listener.
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							infoTask = task;
							try {
								AssetFileDescriptor afd;
								String filename = item.uri;
								String dataPath = null;
								String folderPath = playlist.folder;
								
								// Folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
								// null folder uses "a.mp3" as is.
								if (folderPath != null && !"".equals(folderPath)) {
									dataPath = folderPath + "/" + filename;
								} else {
									dataPath = filename;
								}
								
								afd = this.getAssets().openFd(dataPath);
								
								task.execute(new AssetFileDescriptor[] { afd });
								
							} catch (IOException ex) {
								ex.printStackTrace();
								
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio63378ShowItemInfo(this, item));
								}
							}
						} else {
							HttpInfoTask task = new HttpInfoTask(listener);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else if (handler != null) {
					// With no pending item an error runnable is posted instead of a lookup.
					handler.post(new Radio63378ShowInfoError(this));
				}
				break;
		}
	}
	
	/**
	 * Play hands the playlist to the service and sends the current index, which can be -1 as the
	 * share code's check shows. Previous and next go to the service when it holds this playlist,
	 * and otherwise only move the local index and redraw the list. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.prev) {
				// isPlaylistPlaying is true only with a bound service, so audioService is non-null
				// in this branch.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			
				
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatMode();
				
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
				}
			}
		}
	}
	
	/**
	 * A grant runs the stored action on the stored track; the pending values are cleared in every
	 * case, including unknown request codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Back from the write-settings screen: if writing is now allowed and an action is pending, it
	 * continues with the storage permission step; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_WRITE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending action, then after a yes opens the system write-settings screen for this
	 * app's package; its result comes back to onActivityResult under REQUEST_ENABLE_WRITE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
						startActivityForResult(intent, REQUEST_ENABLE_WRITE);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the playlist position as its item id and the action as its group; a null
	 * item still gets a menu, only without the track info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem listItem = playlist.getItem(position);
			
			if (listItem != null) {
				menu.setHeaderTitle(listItem.title);
				
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isCellPhone()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * An item id of -1 skips every action. Each handled group returns true even when nothing was
	 * done, so the base class does not see it. Setting a sound first passes the write-settings
	 * check, then the storage permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = false;
		int listIndex = menuItem.getItemId();

		if (listIndex != -1) {
			Intent intent;
			String nowPlaying;
			
			switch (menuItem.getGroupId()) {
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, listIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, listIndex);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, listIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, listIndex);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, listIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, listIndex);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(listIndex);
							if (item != null) {
								nowPlaying = describeNowPlaying(item);
								
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getTitle(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							pendingTrackItem = item;
							showDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
					result = true;
					break;
				// With the cache service bound the download is started directly with autoplay;
				// otherwise a DOWNLOAD intent with AUTOPLAY true asks the service to do the same.
				case CONTEXT_MENU_GROUP_CACHE_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
								intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
								intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					result = true;
					break;
				// Both entries just play the track from its start through playTrackAt.
				case CONTEXT_MENU_GROUP_CACHE_GOTO_BEGINNING:
				case CONTEXT_MENU_GROUP_CACHE_GOTO_END:
					playTrackAt(listIndex);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					result = true;
					break;
				// Pause and stop act only when the chosen row is the current item of the playlist
				// the service holds.
				case CONTEXT_MENU_GROUP_PLAYER_PAUSE:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_PLAYER_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					result = true;
					break;
				// For the track being played the player is stopped before its saved progress is
				// reset to 0; for other tracks only the progress is reset, and the list is redrawn
				// when anything changed.
				case CONTEXT_MENU_GROUP_CACHE_RESET:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stop();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(listIndex), 0);
							changed = true;
						} else {
							changed = false;
						}
						
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_CACHE_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(item.uri);
							} else {
								intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
			}
		}
		return result || super.onContextItemSelected(menuItem);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the
	 * activity's own, is lined up with the player through changeToSavedPlaylist and is shown in
	 * the list; a failed load falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because afterwards the comparison would
				// be against the new playlist; the shuffle mode is read early for the same reason,
				// so the old mode carries over.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio63378_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio63378.this.playlist = playlist;
					Radio63378.this.playlist.repeatMode = repeatMode;
					Radio63378.this.playlist.shuffleMode = shuffleMode;
					changeToSavedPlaylist(Radio63378.this.playlist);
					refreshPlaylistAdapter();
					// A loaded playlist is written back to the file, while an expanded one is
					// saved by the manager itself.
					savePlaylistToFile();
					
					if (playlistIsPlaying) {
						audioService.setPlaylist(Radio63378.this.playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// If the player is paused on this playlist the time text starts blinking.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio63378_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio63378.this.playlist = playlist;
					Radio63378.this.playlist.repeatMode = repeatMode;
					Radio63378.this.playlist.shuffleMode = shuffleMode;
					changeToSavedPlaylist(Radio63378.this.playlist);
					refreshPlaylistAdapter();
					
					if (playlistIsPlaying) {
						audioService.setPlaylist(Radio63378.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("con.tube.video.download.mp3.music.fun.Radio63378.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws when the STATUS extra names no PlaylistStatus constant; only
					// ERROR_EXPANDING changes anything, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlaylistPlaying()) {
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					String stateName = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
					intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws when it
					// is missing or unknown.
					AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateName);
					
					switch (stateValue) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							
							break;
						case Playing:
							updatePlaybackUi();
						
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						// Stopping clears the title unless it is already null or the no_track
						// text.
						case Stopped:
							resetProgress();
							
							updatePlayButtons(false);
							stopBlinking();
							
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
				
					// Every state change redraws the list so row indicators follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
					
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
					
						setTimeText(TimeFormatter.format(position));
					}
				} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track text; while stopped, other text is blanked
					// unless the status is already null or no_track, which keeps the title empty
					// after a stop.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								} else {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				} else if (BROADCAST_ERROR.equals(action)) {
					String text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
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
	 * Each tick flips the time text between visible and invisible; stopBlinking makes it visible
	 * again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		public void run() {
			if (timeText != null) {
				if (blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio63378_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The text is recorded even when the view is missing, so it is saved with the state and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	private boolean blinkOn = false;
	
	/**
	 * Created with the activity on the main thread; showTrackInfo and the lookup error paths post
	 * to it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Copies the service position into the seek bar and time text and posts itself again one
	 * second later while playing, on the seek bar when one is known and otherwise on the time
	 * text.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * On connection the service is taken from the binder, the UI is refreshed, and a paused player
	 * starts the blink. When the service already holds this playlist its object is adopted so both
	 * sides share one playlist; when it holds none, or an empty one, it is given the activity's
	 * playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			
			playerBound = true;

			updatePlaybackUi();
			
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Sharing the service's object means index changes made by the player show
						// up in the list.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// The same fresh-start rule as refreshPlaylistAdapter: track 0 plays when the
				// service is stopped, or paused on another playlist.
				if (isFreshStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying()))
						playTrackAt(0);

					isFreshStart = false;
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * On connection the cache service is taken from the binder and asked to schedule saving its
	 * state under CACHE_STATE_NAME; disconnecting clears the bound flag and the observer.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			
			cacheBound = true;

			audioCacheService.scheduleSave(CACHE_STATE_NAME);
		}
		
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
}
