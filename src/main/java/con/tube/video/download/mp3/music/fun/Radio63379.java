/*
 * Shows one radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * keeps the title, elapsed time, play/pause buttons and row highlights in step with the broadcasts
 * that service sends. Loading, expanding and saving the playlist are handed to
 * Radio63379_PlaylistManager by service intents. Its result broadcasts come back to
 * PlaylistManagerReceiver, which replaces the playlist field and pushes the new list into the
 * audio service. Track info takes two steps: a context-menu choice stores pendingTrackItem and
 * shows a progress dialog whose preparation starts a background fetch, and that fetch's listener
 * later calls showTrackInfoDialog. onStart binds and registers receivers, and onStop undoes both
 * and saves the playlist.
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so row taps arrive in onTrackSelected and long-presses in
 * onCreateItemContextMenu.
 */
public class Radio63379 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used only as the name of the SharedPreferences file that setShuffleMode and setRepeatMode
     * write. Changing it orphans the values already stored under the old name.
     */
    private static final String CLASS_NAME = "con.tube.video.download.mp3.music.fun.AudioActivity";

    /**
     * Assigned as playlistId both when the playlist is built directly from resources and when it
     * is built for expansion by the playlist manager.
     */
    private static final String PLAYLIST_ID = "Radio63379/radio_playlist_357615_10265_63379";
    /**
     * File name sent with every SAVE, LOAD and EXPAND request to the playlist manager.
     */
    private static final String PLAYLIST_FILE = "Radio63379_playlist.json";
    /**
     * 86,400,000 ms is 24 hours. It is sent as the maximum age of a saved playlist file when
     * loading, except in onCreate while track info is shown or being fetched, where 0 is sent
     * instead.
     */
    private static final long MAX_FRESHNESS_TIMEOUT = 86400000L;
    /**
     * Written into audioService.playerType and sent as EXTRA_PLAYER_TYPE each time this activity
     * hands its playlist to the service or binds to it.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Intent extra that carries the playlist index the service should start playing.
     */
    private static final String EXTRA_TRACK_INDEX = "con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE";

    /**
     * Preference key for the repeat mode name written by setRepeatMode.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Preference key for the shuffle mode name written by setShuffleMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * PLAYER_STATE_KEY and CURRENT_TRACK_KEY are written by savePlaylistState into the activity's
     * private preferences.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * First fully visible row, saved by savePlaylistState and read back by refreshTrackList to
     * restore the list's scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Bundle keys from here through PLAYLIST_IS_EXPANDABLE_STATE are written in
     * onSaveInstanceState and read back in onCreate. A key renamed in one place and not the other
     * silently restores defaults.
     */
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     * CANCELABLE_CANCEL_DIALOG is the progress dialog shown while track info is being fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int CANCELABLE_CANCEL_DIALOG = 3;

    /**
     * Values 1 to 3 serve as the permission request codes and also as the switch keys that choose
     * the ringtone, notification or alarm sound type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids. Each menu item's id carries the row position, so the group id alone
     * tells onContextItemSelected which action was picked.
     */
    private static final int SET_RINGTONE_CONTEXT_GROUP = 1;
    private static final int SET_NOTIFICATION_CONTEXT_GROUP = 2;
    private static final int SET_ALARM_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_GROUP = 6;
    private static final int CACHE_CONTEXT_GROUP = 11;
    private static final int CACHE_ONLY_CONTEXT_GROUP = 12;
    private static final int UNCACHE_CONTEXT_GROUP = 13;
    private static final int PLAY_CONTEXT_GROUP = 14;
    private static final int PLAY_WHEN_READY_CONTEXT_GROUP = 15;
    private static final int PLAY_PAUSE_CONTEXT_GROUP = 16;
    private static final int STOP_CONTEXT_GROUP = 17;
    private static final int RESET_CONTEXT_GROUP = 18;
    private static final int DELETE_CONTEXT_GROUP = 19;

    /**
     * Shared by every instance and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper =
            new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color received in onToolbarSwatchReady, applied as the controls'
     * background.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Receivers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy. Most
     * methods test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Cache actions use it directly when present and otherwise
     * start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for the track info dialog. onPrepareDialog fills its child
     * views, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved while the dialog is
     * showing, reset to 0 for each newly fetched track, and reapplied after the description is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are set by fillTrackInfo, saved in the bundle, and shown by
     * onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null it is saved as a parcelable, so a
     * recreated activity can show the progress dialog again and restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch currently running for track info. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared by showTrackInfoDialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value that isNewBadHtml compares a stream URI against. It is carried through the saved
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expanding by the playlist manager. It gates the
     * refresh action, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. Whichever runs first with both a playlist and a
     * bound service, onServiceConnected or refreshTrackList, consumes it, so auto-play happens at
     * most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null before the options menu exists or when the refresh action is
     * removed, and startRefreshAnimation falls back to a flag in that case.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show the refresh spinner, set when no refresh item exists yet.
     * onCreateOptionsMenu acts on it once the menu is built, and it survives recreation through
     * the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel. onCreate reads it
     * to tell whether to load a fresh playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingInfoRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the default index. It picks the channel title used as the share
     * text when nothing better is available.
     */
    int themeId;
    /**
     * pendingRequestCode and pendingTrackIndex carry a "set as sound" request through the
     * rationale dialog, the permission callback and the write-settings screen. -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Replaced in onStart from the stored play-mode preference.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the visible text.
     */
    private Toast toast;
    /**
     * Tint applied by applyColors to the play, pause and stop icons and the title and time text.
     * accentColor starts equal to it and may be replaced from the toolbar theme.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * serviceBound is set once the connection delivers the service, and serviceBinding as soon as
     * bindService is called. Either one stops onStart from binding a second time, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Capability flags that gate context menu entries and actions. With these defaults the item
     * context menu offers only track info and share.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * Visibility phase of the elapsed-time text, flipped on every blinker tick.
     */
    private boolean blinkOn;
    /**
     * Tied to the looper of the thread that constructs the activity. Runnables posted to it run
     * there, which is how the dialog and error results are shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation;

    /**
     * Sets the -1 "none" markers for the theme and pending-permission state, and streaming as the
     * default player type. applyColors in onCreate overwrites both colors.
     */
    public Radio63379() {
        themeId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;

        toast = null;

        primaryColor = -536870913;
        accentColor = -536870913;

        serviceBound = false;
        serviceBinding = false;

        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        canShare = true;
        showShareAction = true;
        blinkOn = false;
        displayRotation = -1;
    }

    /**
     * Runs when AudioService binding completes. It refreshes the controls, reconciles this
     * activity's playlist with the one the service holds, and performs a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                                             IBinder boundService) {
            // The binder exposes the service through its serviceRef, so the cast needs no IPC.
            audioService = (AudioService)
                    ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date as soon as the service is known.
            updatePlaybackUi();

            // If the service is paused on this playlist, the elapsed time starts blinking so the
            // paused state shows right after reconnecting.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() ==
                            AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list with the same identity, the
                // service's instance is adopted so its current index and state drive the rows. If
                // the service holds nothing, this activity's list is given to it. A different
                // non-empty list in the service is left untouched.
                if (currentPlaylist != null &&
                        currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        // The adapter may still show the activity's old instance, so it is pointed
                        // at the adopted one.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts track 0 only when the service is stopped, or paused on some
                // other playlist. The flag is cleared either way so it fires once. If playlist is
                // still null here, refreshTrackList performs this check later.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference itself is kept.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                                             IBinder boundService) {
            // Keeps the cache service and asks it to schedule a save of its state under this
            // station's cache file name.
            cacheService = (AudioCacheService)
                    ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            cacheService.scheduleSave("Radio63379_cache.dat");
        }

        // Drops any in-flight info request, since its service is gone.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingInfoRequest = null;
        }
    };

    /**
     * Each time Blinker runs this runnable, the elapsed-time text is shown or hidden according to
     * blinkOn, and blinkOn is then inverted, so the text alternates while playback is paused.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service's position, then reposts itself
     * after 1000 ms while the service is still playing. Once playback stops, the chain ends by
     * itself.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();

                    // A position of -1 means the service has no position, so "0:00" is shown. For
                    // example, 75000 is formatted by TimeFormatter instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists. updatePlaybackUi and
                        // onStop manage the copy posted on currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Managed dialogs are created once per id and then reused, and onPrepareDialog runs before
     * every showing. removeDialog makes the next showDialog create a new instance.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);

                // Kept in a field so onPrepareDialog can refill the same view each time the dialog
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of closing clear showingTrackInfo, so a later rotation
                            // does not bring the dialog back.
                            public void onClick(DialogInterface dialog, int buttonId) {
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
            }

            // Indeterminate progress dialog shown while track info loads. onPrepareDialog, not
            // this method, starts the fetch.
            case CANCELABLE_CANCEL_DIALOG: {
                final ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Cancelling stops the background fetch, forgets the pending item so
                            // it is not saved, and removes the dialog so the next request builds a
                            // new one.
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(CANCELABLE_CANCEL_DIALOG);
                                }
                            }
                        });

                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The analytics hooks report this screen's title and the activity type "Radio".
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio63379_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the transport and mode buttons by view id. The play, pause and stop actions are
     * sent as start-service intents aimed at the bound service's own class.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent, so the index
                    // in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            /* uri */ null,
                            this,
                            audioService.getClass());

                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);

                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    /* uri */ null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            /* uri */ null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are delegated to
                // its rewind and skip actions. Otherwise only the local cursor moves and the rows
                // redraw to show the new current item.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), /* uri */ null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(),
                            /* uri */ null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist, the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then either asks the
     * playlist manager for the playlist or builds it directly from resources.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio63379_activity_title);

        // Inflates the radio control layout into the music_controls stub. Setting NO_ID leaves the
        // inflated root with its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and routed to onClick, which tells them apart by view id.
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
            stopButton = (ImageButton) (findViewById(R.id.stop));
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A fixed-size list with a vertical LinearLayoutManager. savePlaylistState and
        // refreshTrackList use the layout manager to save and restore scroll.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set on this instance is kept.
        if (themeId == -1) {
            themeId = AppInfo.getDefaultIndex(this);
        }

        boolean retrievingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            // A fetch counts as in progress when an item was pending, or when the info dialog was
            // showing.
            retrievingTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);

            // Restores the last title text into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        }

        // Only a fresh launch without saved state is eligible for auto-play.
        autoPlayPending = (savedInstanceState == null);

        // When the manager is not already loading or expanding, expandable playlists are loaded
        // from the saved file, and other playlists are built immediately from the resource arrays.
        if (!Radio63379_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio63379_track_types,
                    R.array.Radio63379_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start accepts a saved file up to 24 hours old. While track info is
                // shown or being fetched, 0 is sent as the maximum age instead.
                long freshnessTimeout =
                        (!showingTrackInfo && !retrievingTrackInfo) ?
                                MAX_FRESHNESS_TIMEOUT : 0L;

                loadPlaylist(freshnessTimeout);
            } else {
                // Here audioService is still null, because binding happens in onStart, and
                // playlist is null. getShuffleMode therefore returns SEQUENTIAL for this freshly
                // built list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.playlistId = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio63379_track_files,
                        R.array.Radio63379_track_titles,
                        R.array.Radio63379_track_descriptions,
                        R.array.Radio63379_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter and, if auto-play is pending and the service is already
                // bound, starts track 0.
                refreshTrackList();
            }
        } else {
            // On a fresh start the refresh action follows expandability. After recreation, the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio63379_track_types,
                        R.array.Radio63379_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshItem is still null in onCreate, so this only sets startProgressWhenReady, and
            // onCreateOptionsMenu shows the spinner later.
            if (Radio63379_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Inflates the radio menu, promotes share to an always-visible icon when sharing is enabled,
     * and keeps or removes refresh according to needRefreshAction.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Shows a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info fetch and drops the service reference, so later null checks treat the
     * service as gone.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar actions. Unhandled ids fall through to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            case R.id.share: {
                // Share text precedence: the service's current track, then this playlist's current
                // item, then the channel title. Example: the service title "Morning Show" with a
                // shareable URI gives the listening_to text for "Morning Show", followed by a
                // space and the URI.
                String message = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();

                    // A blank title or the placeholder no_track text is not quoted in the message.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();

                    message = formatNowPlaying(item2);
                }

                // Nothing usable was found, so the text names the channel from AppInfo using
                // themeId.
                if (message.length() == 0) {
                    String channelTitle = AppInfo.getTitle(this, themeId);
                    message = getString(R.string.listening_to, channelTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            /* uri */ null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves scroll and player state before asking the manager to rebuild the list from
                // resources.
                savePlaylistState();
                loadPlaylistFromResources();

                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle menu items show no toast. handled stays false here, so the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat menu choices apply only when a playlist exists, and otherwise fall through to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves scroll position, player state and current index on every pause, so refreshTrackList
     * can restore the scroll.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the fields from
     * the trackInfo strings. For the progress dialog it starts the fetch for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView messageView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (messageView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        messageView.setText(trackInfoTitle);
                    } else {
                        messageView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider line and a text view. All three
                // are shown when the string is non-empty and set to GONE otherwise. Because
                // fillTrackInfo blanks artist, album and year, those sections stay hidden after a
                // fetch.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                messageView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (messageView != null) {
                        messageView.setText(trackInfoArtist);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                messageView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (messageView != null) {
                        messageView.setText(trackInfoAlbum);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                messageView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (messageView != null) {
                        messageView.setText(trackInfoYear);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                messageView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (messageView != null) {
                        messageView.setText(trackInfoShoutcast);
                        messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                messageView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (messageView != null) {
                        messageView.setText(trackInfoDescription);
                        messageView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known. Scrolling earlier would be limited by the
                        // not-yet-measured content.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == CANCELABLE_CANCEL_DIALOG) {
            AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the network fetch and shows the
                    // dialog with empty metadata right away.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        Radio63379MetadataListener listener = new Radio63379MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    Radio63379TrackInfoListener listener = new Radio63379TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            // Asset items are opened relative to the playlist folder. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String assetFolder = playlist.folder;
                            String relativePath =
                                    (assetFolder != null && !"".equals(assetFolder)) ?
                                            (assetFolder + "/" + fileName) : fileName;

                            AssetFileDescriptor afd = getAssets().openFd(relativePath);

                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Radio63379ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask httpTask = new HttpInfoTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio63379ShowInfoError(this));
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission completes the stored request with the matching sound type. A
     * denial does nothing. In every case, including codes handled by the base class, the pending
     * request is cleared afterwards.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * On returning to the screen, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED re-expands from resources, SAVED reloads the file with the 24-hour limit,
     * and any other status leaves the list as it is.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio63379_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_FRESHNESS_TIMEOUT);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and refresh state read back in onCreate. The pending item is written
     * only when present, and onCreate then gets null back for it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is omitted, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Reads the play mode, binds to the audio service once, and registers the three receivers. The
     * null checks pair each registration with its unregistration in onStop.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type are the bind intent's contents. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");

            filter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls right away if a service reference from an earlier binding is still
        // present.
        updatePlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // Stops the tick chain posted on the time view so it does not run while the screen is
        // hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Radio63379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after either a completed or a still-pending bind, since bindService was called
        // in both cases. Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes them be looked up again, and a null trackTitleView also
        // lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The colors are still reapplied from
     * titleColor, and -1 there means the toolbar theme's colors.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColors(titleColor);
    }

    protected void onUserLeaveHint() {
        // no-op
    }

    /**
     * Supplies audio_main as the activity's content layout.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position >= 0) {
            playTrack(position);

            String eventName = getAnalyticsEventName();
            String activityName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. The row position becomes each item's id and the action
     * becomes its group, which is how onContextItemSelected decodes the choice.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            int order = Menu.NONE;

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_GROUP,
                        position,
                        order,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware.
            if (canSetRingtone && hasTelephony()) {
                menu.add(SET_RINGTONE_CONTEXT_GROUP,
                        position,
                        order,
                        R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(SET_NOTIFICATION_CONTEXT_GROUP,
                        position,
                        order,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(SET_ALARM_CONTEXT_GROUP,
                        position,
                        order,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(SHARE_CONTEXT_GROUP,
                        position,
                        order,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the long-press choice. The item id is the row position and the group id is the
     * action. A position of -1 or an unknown group goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case SET_RINGTONE_CONTEXT_GROUP: {
                    // Setting a sound first needs the write-settings permission. When it is
                    // already granted, the flow moves straight to the storage permission step.
                    // Otherwise the user is sent to the system settings page first.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            setSoundWithWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }

                    break;
                }

                case SET_NOTIFICATION_CONTEXT_GROUP: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            setSoundWithWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }

                    break;
                }

                case SET_ALARM_CONTEXT_GROUP: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, position);
                        } else {
                            setSoundWithWriteSettings(SET_ALARM_PERMISSION_REQUEST, position);
                        }
                    }

                    break;
                }

                case SHARE_CONTEXT_GROUP: {
                    Intent intent = null;

                    // Shares the chosen row, not the playing track, and falls back to the channel
                    // title when formatNowPlaying gives an empty string.
                    if (canShare) {
                        String message = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                message = formatNowPlaying(item);

                                if (message.length() == 0) {
                                    String channelTitle = AppInfo.getTitle(this, themeId);
                                    message = getString(R.string.listening_to, channelTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    break;
                }

                case TRACK_INFO_CONTEXT_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            item.type.isLiveStream();

                            // Stores the item and shows the progress dialog. Its onPrepareDialog
                            // then starts the fetch for this item.
                            pendingTrackItem = item;
                            showDialog(CANCELABLE_CANCEL_DIALOG);
                        }
                    }

                    break;
                }

                case CACHE_CONTEXT_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Live streams and items that cannot be downloaded are skipped. The bound
                        // service is used directly when available. Otherwise a DOWNLOAD intent is
                        // sent with AUTOPLAY set to true.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent =
                                        new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", /* uri */ null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String activityName = getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case CACHE_ONLY_CONTEXT_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Same as the previous case, but the download is requested with autoplay
                        // off.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent =
                                        new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", /* uri */ null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case UNCACHE_CONTEXT_GROUP: {
                    // Cancelling a download needs the bound cache service and has no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }

                case PLAY_CONTEXT_GROUP: {
                    playTrack(position);

                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();

                    break;
                }

                case PLAY_WHEN_READY_CONTEXT_GROUP: {
                    playTrack(position);

                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();

                    break;
                }

                case PLAY_PAUSE_CONTEXT_GROUP: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current item.
                        boolean playingCurrent = isPlayingCurrentPlaylist() &&
                                playlist.isCurrentIndex(position);

                        if (playingCurrent) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(),
                                    /* uri */ null, this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case STOP_CONTEXT_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = isPlayingCurrentPlaylist() &&
                                playlist.isCurrentIndex(position);

                        if (playingCurrent) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(),
                                    /* uri */ null, this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case RESET_CONTEXT_GROUP: {
                    if (audioService != null && playlist != null) {
                        // Resetting stops playback when the row is the playing track, then sets
                        // the row's saved progress to 0 in the cache. The rows redraw only if the
                        // cache was actually updated.
                        boolean playingCurrentTrack =
                                isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

                        boolean videoStoreUpdated = false;

                        if (playingCurrentTrack) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stop();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            videoStoreUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            videoStoreUpdated = true;
                        }

                        if (videoStoreUpdated) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case DELETE_CONTEXT_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent intent =
                                        new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE",
                                                /* uri */ null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        /**
         * Broadcasts are ignored unless the service is playing this playlist, so another
         * playlist's playback does not change these controls.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
                    int player = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The STATE extra must hold the name of a PlaybackState constant. valueOf
                    // throws for null or for any other string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // While preparing, the new track's title is shown, the pause button
                        // appears, blinking stops and the position restarts at 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop, a real track title is blanked, while the no_track text is
                            // left in place.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing: {
                            // updatePlaybackUi also restarts the one-second progress ticks.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Every state change redraws the rows so each row's play-state indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position;

                        // A missing SEEK_POSITION extra shows as 0:00.
                        position = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track string. When the service is stopped and a real
                    // title is on screen, the new text is replaced with a blank instead. Example:
                    // the service is stopped, "Song A" is shown, and "Song B" arrives, giving "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {
                    // Errors appear in the title line, and nothing is shown when the message extra
                    // is missing.
                    String errorMessage = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with what is on
     * disk and what the audio service is doing. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio63379 activity;

        protected final Object doInBackground(Object[] params) {
            boolean synced = false;

            // Runs on a worker thread and reads the activity's playlist and services directly.
            // Both the playlist and the cache service must be present, or the task reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used only for
                    // comparison. Status updates below also require playingCurrentPlaylist.
                    AudioItem currentItem =
                            playingCurrentPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        // Checked on every item, so cancelling from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatches = item.matches(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cache = activity.cacheService.getItem(uri);

                                // A record marked downloaded is reset when caching is disabled or
                                // the cached file is missing. Example: caching enabled but the
                                // file deleted gives the negation of (true and false), which is
                                // true, so the record is reset.
                                if (cache.downloaded &&
                                        !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    synced = true;
                                }

                                CacheItem.CacheState state = cache.state;

                                // With auto-download on, queued downloadable non-stream items are
                                // started. Otherwise a record still marked PLAYING or STREAMING
                                // for an item that is not the current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !currentItemMatches)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on the source, and PAUSED while paused. A
                            // stopped service leaves the record as it is.
                            if (playingCurrentPlaylist && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        synced = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        synced = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-file check runs.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                synced = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(synced);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object value) {
            Boolean synced = (Boolean) value;

            // Rows redraw only when the pass changed something and was not cancelled.
            if (!isCancelled() && synced && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Formats one item as the listening_to share text. Examples: title "Song" with album "A",
     * artist "B" and year "1999" gives "Song (A, B, 1999)". With only artist and year it gives
     * "Song (B, 1999)". With no extra fields it gives "Song".
     */
    private String formatNowPlaying(AudioItem item) {
        String formattedText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    formattedText = trackTitle + " (";

                    if (hasAlbum) {
                        formattedText += albumTitle;
                        if (hasArtist) {
                            formattedText += ", " + artistName;
                        }

                        if (hasYear) {
                            formattedText += ", " + year;
                        }
                    } else if (hasArtist) {
                        formattedText += artistName;

                        if (hasYear) {
                            formattedText += ", " + year;
                        }
                    } else if (hasYear) {
                        formattedText += year;
                    }

                    formattedText += ")";
                } else {
                    formattedText = trackTitle;
                }

                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (formattedText.length() > 0) {
                        formattedText += " ";
                    }

                    formattedText += item.uri;
                }
            } else {
                // With no title, the URI alone is used. With no URI either, the template gets an
                // empty string.
                String uri = item.uri;

                formattedText =
                        (uri != null && uri.length() > 0) ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, formattedText);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and then stores the mode name synchronously with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs =
                getSharedPreferences(CLASS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // The toolbar buttons pass a message. The menu items pass null and get no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service receives the mode through its setter, and the local playlist's field is set
     * directly. The mode name is then persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
                getSharedPreferences(CLASS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Second step of setting a sound: make sure storage write permission is granted. The request
     * is recorded first so every asynchronous branch can complete or clear it.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is warranted, the confirm dialog explains it. Yes requests the
            // permission with the stored request code, while No or cancel clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio63379.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCanceled = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, onOkClick, onCanceled);
            } else {
                // The answer arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set now and the pending request is
            // cleared.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST: {
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_PERMISSION_REQUEST: {
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_PERMISSION_REQUEST: {
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when settings are not yet writable. After confirmation, the system write-settings
     * page for this package opens, and onActivityResult resumes the request.
     */
    private void setSoundWithWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                                Uri.parse("package:con.tube.video.download.mp3.music.fun"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCanceled = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onOkClick, onCanceled);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOkClick,
                                   DialogInterface.OnCancelListener onCanceled) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onOkClick)
                .setNegativeButton(android.R.string.no, onOkClick)
                .setOnCancelListener(onCanceled)
                .create()
                .show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. Whether settings are now writable is tested again, and
        // if so and a request is pending, the flow continues to the storage permission step.
        // Otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses the control tint and applies it. -1 takes the text color of the toolbar theme, and
     * any other value is used as given.
     */
    private void applyColors(int color) {
        int toolbarTheme;

        if (color == -1) {
            toolbarTheme =
                    ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            // A missing toolbar theme attribute resolves to 0, which keeps the current
            // primaryColor.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // The accent defaults to the primary color unless the toolbar theme supplies an active
        // text color.
        accentColor = primaryColor;

        toolbarTheme =
                ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor =
                    ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.pause);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        playView = (ImageView) findViewById(R.id.stop);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. In order it checks mounted external storage, a playlist, a
     * valid index, a non-stream item, and telephony for ringtones, then passes the item, folder
     * and type to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type) {
        boolean useExternalStorage =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (useExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use, and the text is dropped if the layout has none.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist. For example, playing=true while the service plays another list
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * After stopping the blinker, the time text is forced visible so it is not left hidden
     * mid-blink. Nothing happens when the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and shows "0:00". The seek bar is looked up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Short-circuits on a missing service or an empty URI before checking the cache path on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    // Points the audio service at the newly loaded playlist, keeping its current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field to newPlaylist before calling, so matches compares the
        // service's old list with the new one. A new list with a different identity leaves the
        // service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is reused when it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first by item and then by URI. An index that is not valid in the new list is
                    // ignored.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        /**
         * Handles the playlist manager's results. Loaded and expanded playlists replace the
         * activity's list and are passed to the service, and expand errors stop the spinner.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced. A service with no playlist counts as
                // playing this one.
                boolean playingCurrentPlaylist =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist is still the old list, so the user's shuffle choice carries
                // over to the new one. Repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Radio63379_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the resource arrays.
                loadPlaylistFromResources();
            } else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Radio63379_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                // Expanding was requested with SAVE_AFTER_EXPANDING, so this branch does not save.
                // The spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            } else if ("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because valueOf
                    // throws for any other string.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);

                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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
     * Gives the display name used in the sound error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundType = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundType = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                soundType = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                soundType = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundType;
    }

    /**
     * Empty text is ignored. Otherwise the shared Toast is created once and its text replaced, so
     * a new message overrides the previous one.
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
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. For example, null gives false,
     * and a URI equal to lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        boolean isNew = false;

        if (newHtml != null && !newHtml.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Turns fetched metadata into the dialog strings. Only null or the TrackMetadata.empty()
     * instance itself, compared by reference, take the no-metadata branch.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // A non-empty song title is put under the item title after two line separators.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines joined by the line separator: online or offline status (online non-zero
            // means online), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            trackInfoShoutcast =
                    ((metadata.online != 0) ?
                            getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, which hides those dialog sections. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners and the stream shortcut. Pending state is cleared at once so a
     * save no longer records a fetch, and the dialog work is posted to the handler's thread.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next request recreates
                    // it and runs its preparation again.
                    removeDialog(CANCELABLE_CANCEL_DIALOG);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.SAVE",
                        /* uri */ null, this, Radio63379_PlaylistManager.class);

        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio63379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load PLAYLIST_FILE, accepting a file no older than maxTimestampAge
     * milliseconds.
     */
    private void loadPlaylist(long maxTimestampAge) {
        Intent intent =
                new Intent("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.LOAD",
                        /* uri */ null, this, Radio63379_PlaylistManager.class);

        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimestampAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying this playlist's identity and modes, then sends
     * the resource array ids to expand into it and asks for a save afterwards. The manager's
     * broadcasts stop the spinner again.
     */
    private void loadPlaylistFromResources() {
        Intent intent =
                new Intent("con.tube.video.download.mp3.music.fun.Radio63379.PlaylistManager.action.EXPAND",
                        /* uri */ null, getApplicationContext(), Radio63379_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistId = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio63379_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio63379_track_files);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio63379_track_titles);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio63379_track_descriptions);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio63379_track_types);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that position and the service is
     * known, hands over the playlist and sends a play intent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), /* uri */ null, this, audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Clearing the title view makes updatePlaybackUi fetch and set the new track title.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls once the service arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listener roles.
     * Later calls only swap in the current playlist. The saved scroll position is then restored,
     * defaulting to row 0.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_radio63379);

                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);

            if (savedState != null) {
                int listIndex = savedState.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same auto-play rule as onServiceConnected: start track 0 if the service is stopped,
            // or paused on another playlist. The flag is consumed either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean startPlaying =
                        audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);

                if (startPlaying) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing is allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite =
                Build.VERSION.SDK_INT >= 23 ?
                        Settings.System.canWrite(this) : true;

        return canWrite;
    }

    /**
     * True when the service's playlist has the same identity as this activity's. A missing service
     * or playlist gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying =
                (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));

        return isPlaying;
    }

    /**
     * Takes the mode from the local playlist, then from the service, and finally defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Replaces the refresh item with a progress action view. When the menu does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The first completely visible row is saved, with NO_POSITION stored as 0. The player state
     * name and current index, which may be -1, are stored alongside it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);

            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Syncs title, time and buttons from the service, but only when it is playing this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            int position;

            if (audioService.hasTrack()) {
                // The title is written only when the view reference was cleared, by playTrack,
                // onStop or a fresh instance, so broadcast-set titles are not overwritten on every
                // refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Any existing tick is removed before posting, so repeated calls leave a single
                // one-second chain.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Records the text even when no title view exists, so it can be saved and restored later.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }
}
