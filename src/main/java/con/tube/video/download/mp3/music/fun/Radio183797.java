/*
 * An activity that plays a radio playlist built from resource arrays. It binds to AudioService for
 * playback and reflects that service in a control bar, a running time display and a title line. On
 * create it either builds the playlist straight from resources or has Radio183797_PlaylistManager
 * load or expand it through started-service intents; the manager answers with broadcasts that
 * PlaylistManagerReceiver installs into the shared playlist field and passes on to the service.
 * AudioServiceReceiver updates the UI from the service's state broadcasts, but only while the
 * service holds a playlist that matches this one. Row context menus lead to track info dialogs,
 * sharing, cache actions, and setting a track as a ringtone through a chain of permission steps.
 * onStart binds and registers the receivers, and onStop undoes both.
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
 * context-menu listener for the rows, which is why updateTrackList passes this three times to
 * PlaylistAdapter.
 */
public class Radio183797 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Every file name and the playlist id below are built from this prefix, so changing it orphans
     * any saved playlist and cache files.
     */
    private static final String CLASSNAME = "Radio183797";
    /**
     * Playlist file name sent to the playlist manager with the LOAD, EXPAND and SAVE intents, so
     * all three refer to the same stored list.
     */
    private static final String DATA_FILENAME = CLASSNAME + "_playlist.json";
    /**
     * Passed to the cache service's scheduleSave each time the cache connection is established.
     */
    private static final String CACHE_FILENAME = CLASSNAME + "_cache.dat";
    /**
     * Set on every PlaylistBuilder this activity creates, both the resource-built list in onCreate
     * and the skeleton handed over for expansion.
     */
    private static final String PLAYLIST_ID = CLASSNAME + "/" + "radio_playlist_357615_10265_183797";

    /**
     * Input to getEventName, which lower-cases it and appends "_event", giving "radio_event".
     */
    private static final String ACTION_EVENT_ID = "Radio";

    // playlist resources
    private static final int TRACK_FILES_RES_ID = R.array.Radio183797_track_files;
    /**
     * These resource array ids are read together by Playlist.withResources and
     * Playlist.isExpandable and are sent as extras with the EXPAND intent, so the arrays must stay
     * parallel.
     */
    private static final int TRACK_TITLES_RES_ID = R.array.Radio183797_track_titles;
    private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Radio183797_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Radio183797_track_types;

    /**
     * Starting value for defaultColor until applyThemeColors replaces it with a theme-derived or
     * swatch color.
     */
    private static final int DEFAULT_COLOR = 0xdfffffff;

    // playlist expire time for activity
    private static final long PLAYLIST_EXPIRE_TIME = 86400000; // 1 day

    /*
     *  Activity-specific constants
     */

    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Activity-private preference keys written by savePlaybackState; of these, updateTrackList
     * reads back only the list index, to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in one place must
     * change in the other or the restored value comes back empty.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /*
     * Dialog IDs
     */

    // track info
    private static final int DLG_TRACKINFO = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the progress dialog
     * is what starts the track info fetch.
     */
    private static final int DLG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the ringtone codes 1 to 3
     * that go to the runtime permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Actions that SetRingtoneReceiver filters on in onStart; SetRingtoneService must broadcast
     * exactly these strings for the receiver to see them.
     */
    private static final String BROADCAST_RINGTONE_SET = "con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR";

    // playlist
    private int rotation = -1;
    /**
     * When true, onServiceConnected or updateTrackList starts track 0 and then clears the flag;
     * onCreate and onPause both reset it to false.
     */
    private boolean autoPlay;
    /**
     * Carry the ringtone request code (1 ringtone, 2 notification, 3 alarm) and the row index
     * across the asynchronous permission steps; -1 means nothing is pending, and every refusal,
     * cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Set only in onServiceConnected and nulled in onDestroy; binding is asynchronous, so every
     * path that uses it first checks for null.
     */
    private AudioService audioService;

    /**
     * serviceBound becomes true on connection; serviceBinding is set as soon as bindService is
     * called, so onStart cannot bind a second time before the connection arrives. onStop clears
     * both.
     */
    private boolean serviceBound = false;

    /**
     * Set together with bindService and checked in onStart so a pending bind is not repeated.
     */
    private boolean serviceBinding = false;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Blend of the toolbar theme color with defaultColor, recomputed on every applyThemeColors
     * call.
     */
    private int toolbarColor = DEFAULT_COLOR;
    /**
     * Set when the framework asks for a non-configuration instance, that is, just before the
     * activity is recreated.
     */
    private boolean retainingInstance;

    /**
     * Records that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the menu is there. Saved in the bundle so a rotation
     * during expansion keeps the animation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is true only for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefresh;
    /**
     * -1 until onCreate reads it from AppInfo; passed to AppInfo.getAppTitle when building the
     * fallback share text.
     */
    int themeColor = -1;

    /**
     * Last non -1 swatch from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarSwatch;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the description scroll offset.
     */
    private View trackInfoView;

    // set ringtone options
    private boolean ringtoneEnabled = false;
    /**
     * Gate both the context menu entries and the handlers in onContextItemSelected, so a disabled
     * action cannot run even if its menu id arrives.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * True keeps the share item as an always-shown action with an icon; false removes it from the
     * menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the playlist goes through the playlist manager; onStop saves and onRestart
     * reloads only when it is true. Kept in the bundle so a recreated activity does not have to
     * recompute it while the manager is busy.
     */
    private boolean playlistExpandable;

    // track info dialog variables
    String trackInfoTitle;
    /**
     * Track info dialog contents. showTrackInfo fills them on the handler, onPrepareDialog
     * displays them, and the bundle round-trip lets the dialog be rebuilt after recreation without
     * fetching again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(DLG_PROGRESS), read when that
     * dialog is prepared, saved as a parcelable so a fetch is resumed after recreation, and
     * cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; cancelled with interruption when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live item whose metadata came back null. It is written from a task listener,
     * hence volatile, and hasNewHtml uses it to skip fetching the same uri again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. The dialog's button and cancel listeners
     * clear it, and onCreate reads it to decide the playlist expiry.
     */
    boolean showingTrackInfo;

    private static boolean stateFlag = true;

    // broadcast receivers for audio, ringtone and playlist
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so none is registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Views looked up lazily and cached. playTrack and onStop null titleView so the next update
     * looks it up again, and onStop also drops seekBar.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    // playlist + mode
    private Playlist playlist;

    /**
     * Last text put in the title line, kept even when the view is missing so it can be saved and
     * restored; the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession loadTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and nulled in onStop, which also makes its loop end early through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the time view gets on the next blinker tick.
     */
    private boolean blinkVisible = false;

    // blinks the time display while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time view if blinkVisible is true, otherwise hides it, then
            // flips the flag, so consecutive ticks alternate; a null time view leaves the flag
            // unchanged.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * One static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Foreground color for the control icons, title and time text, replaced by applyThemeColors.
     */
    private int defaultColor = DEFAULT_COLOR;
    /**
     * Both are set in onCreate. Several methods call recyclerView2.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView2;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity, so runnables posted from task listeners run on the main thread,
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreateOptionsMenu only when needRefresh holds, otherwise null; start and stop of
     * the refresh animation act on it only when present.
     */
    private MenuItem refreshMenuItem;

    /*
     * Handlers
     */

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The order matters: store the service and mark it bound, refresh the UI, start the
        // blinker if the service is paused on our list, then reconcile playlists. An empty service
        // list takes ours, a matching list replaces ours so both share one object, and a
        // non-matching list is left alone so another playlist keeps playing. If our playlist is
        // still loading, this whole step is skipped and PlaylistManagerReceiver hands the list
        // over later.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // We've bound to AudioService; get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before updatePlaybackUi so playTrack, which may run from here through autoPlay,
            // takes the already-bound branch.
            serviceBound = true;

            // This has an effect only when the service's playlist already matches ours; otherwise
            // the buttons and time keep their current state.
            updatePlaybackUi();

            /*
             * If the service is paused on our playlist, blink the time display
             */
            if ((audioService != null) && isServicePlayingPlaylist()) {
                // Paused playback of our list makes the time display blink; AudioServiceReceiver
                // stops the blinker once Playing, Preparing or Stopped arrives.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            /*
             * Get the service's playlist and update our playlist with it
             */
            if ((playlist != null) && (audioService != null)) {
                // A null service playlist and an empty one are treated alike: the service receives
                // ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                    // service playlist is empty; set it with our current list
                    audioService.setPlaylist(playlist);
                    // Every place that hands a playlist to the service also sets playerType to 3,
                    // matching the PLAYER_TYPE extra sent with the bind and play intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else {
                    // Compared with matches rather than identity, then our field switches to the
                    // service's instance, so the index and state the service advances are what
                    // this activity sees.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // use the Service's playlist
                        playlist = servicePlaylist;

                        // The same player type and position setting as the empty-list branch,
                        // applied to the adopted list.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter may still be null if updateTrackList has not run yet, and
                        // then there is nothing to rebind.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView2.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                /*
                 * If auto-play was requested, play the first track now that we've set the playlist
                 */
                if (autoPlay) {
                    // Track 0 starts only if the service is stopped, or paused on another list,
                    // and clearing the flag stops a later reconnection from starting it again.
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingPlaylist()))
                        playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; it keeps cacheService and cacheBound current, which the
     * context menu cache actions and CacheSyncTask check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // We've bound to AudioCacheService; get the service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set only after the reference is stored, so a true cacheBound always comes with a
            // cacheService.
            cacheBound = true;

            // The cache file name is handed over on every connection, not just the first.
            cacheService.scheduleSave(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Unlike the audio connection, this one also drops loadTask.
            cacheBound = false;
            loadTask = null;
        }
    };


    /**
     * Updates progress once and reposts itself after 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop. updatePlaybackUi starts it. With a
     * SeekBar both the bar and the time text move; without one only the text changes.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Does nothing when no service is bound, which also ends the repost loop.
            if (audioService != null) {

                /*
                 * If we have a SeekBar, use it to show progress
                 */
                if (seekBar != null) {

                    // A position of -1 means the read failed and the text shows "0:00"; any other
                    // value is formatted by TimeFormatter in the same units the service reports.
                    int curTime = audioService.getPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setTimeText(TimeFormatter.format(curTime));

                    } else {
                        // read failed. just set to 0
                        seekBar.setProgress(curTime);
                        setTimeText("0:00");
                    }
                    // update the progress bar every second
                    if (audioService.isPlaying()) {
                        // Posted on the view itself, so the callback runs on the main thread with
                        // the view's handler.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    /*
                     * No SeekBar, so just show progress in time display
                     */
                    int curTime = audioService.getPosition();
                    // Same position rule as the SeekBar branch, but only the text changes.
                    String label = "";
                    if (curTime != -1) {
                        label = TimeFormatter.format(curTime);
                    } else {
                        label = "0:00";
                    }
                    setTimeText(label);

                    // Reposting goes through timeView, which setTimeText has just looked up.
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }

            }
        }
    };

    /**
     * Gives "radio_event" for the "Radio" id.
     */
    private static String getEventName() {

        return ACTION_EVENT_ID.toLowerCase() + "_event";
    }

    /**
     * Loaded and expanded playlists get this repeat mode when PlaylistManagerReceiver installs
     * them.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share line for one item: the title plus whatever artist, album and year exist, in
     * parentheses, plus the uri for local items, all wrapped in the listening_to format. For title
     * "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)". Without a
     * title the uri alone is used; a null item, or one with neither title nor uri, still returns
     * the format string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText;
        if (item != null) {
            // The song title is required for display
            String title = item.title;
            // The metadata suffix is added only when a non-empty title exists; otherwise the else
            // branch falls back to the uri.
            if (title != null && title.length() > 0) {

                // Build a description from available metadata, if any
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Null and empty strings are treated alike, so an empty album adds no stray comma.
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Only fields that exist are joined, with ", " between them. Album and year alone
                // give "Title (Album, Year)", and year alone gives "Title (Year)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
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

                // for local tracks, append the uri to the title
                if (item.hasShareableUri()) {
                    // The title is non-empty in this branch, so the uri is always separated from
                    // it by one space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;

                // without a title, use the uri
            } else {
                // The fallback text is the bare uri with no parentheses or metadata.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }

        } else {
            nowPlayingText = "";
        }

        // The built text goes into the listening_to resource's format argument.
        String message = this.getString(R.string.listening_to, nowPlayingText);
        return message;
    }

/*
 * Get/request permissions
 */

    /**
     * Request permission to write to the device's external storage, then set the
     * track as ringtone, notification or alarm sound if it is already granted.
     *
     * @param requestCode the request code to use upon return
     * @param trackIndex the track index passed on with the request
     */

    private void requestStoragePermission(final int requestCode, final int trackIndex) {

        // The pending fields are stored before any dialog or system prompt, because the rationale
        // dialog and onRequestPermissionsResult arrive later and only see these fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // check for permission to write to external storage
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is already granted the track is set at once, with codes 1, 2 and 3
        // mapping to ringtone, notification and alarm, the same mapping as
        // onRequestPermissionsResult and the context menu groups.
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog comes first when the platform says one should be shown,
                // such as after an earlier refusal.
                String explanation = this.getString(R.string.file_save_permission_request);

                // Only the positive button goes on to the system request; the negative button, any
                // other button and a cancel all clear the pending request, so a later callback
                // cannot act on stale values.
                showConfirmDialog(explanation,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {

                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field rather than the
                                        // parameter, so whatever is pending when the button is
                                        // pressed is what onRequestPermissionsResult receives.
                                        ActivityCompat.requestPermissions(Radio183797.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, so request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }

        } else {
            // Codes other than 1 to 3 set nothing, but the pending fields are still cleared below.
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The work finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

/*
 * Playlist
 */

    private void loadPlaylist(long expireMillisecs) {

        // Asks the playlist manager to load the saved list file, passing its name and the maximum
        // age as extras. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter makes the receiver expand the list instead. onCreate passes 0 as the age
        // while track info is showing and PLAYLIST_EXPIRE_TIME otherwise.
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.LOAD",
                null,
                this,
                Radio183797_PlaylistManager.class);
        // DATA_FILENAME must match the name used by savePlaylist and expandPlaylist so the same
        // file is read and written.
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillisecs);
        startService(intent);
    }

/*
 * Track info
 */

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // The fetch is over once this runs, so the task and pending item are cleared right away;
        // this also makes a later save of instance state skip the pending parcelable.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The listener may be called off the main thread, so dialog work is posted to the
            // handler created with the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // remove the progress bar
                    removeDialog(DLG_PROGRESS);

                    // The platform separator is used both between the station and song titles and
                    // between the Shoutcast lines.
                    String lineSeparator = System.getProperty("line.separator");

                    // Both null and the shared TrackMetadata.empty() instance fall to the else
                    // branch, which shows only the item title with no Shoutcast section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // For item title "Station" and song "Song" this gives "Station", a
                            // blank line, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Shoutcast
                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value selects the online string. Four lines follow,
                        // listeners, peak, max and bitrate, and only the last has no trailing
                        // separator.
                        sb.append((metadata.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                .append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        // A non-empty string here makes onPrepareDialog show the Shoutcast
                        // section.
                        trackInfoShoutcast = sb.toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Always cleared, so onPrepareDialog hides the artist, album and year sections
                    // for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; a non-zero offset only comes from the bundle
                    // after recreation.
                    trackInfoScrollY = 0;

                    // set our persisted data for showing the dialog
                    showingTrackInfo = true;

                    // show the dialog
                    showDialog(DLG_TRACKINFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

/*
 * Preferences
 */

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        // set playlist mode

        if (playlist != null) {
            // When the service has adopted our playlist the local and service lists are the same
            // object, so the mode is set twice on one list; otherwise each list gets it
            // separately.
            playlist.shuffleMode = shuffleMode;
        }

        // update service playlist too

        Playlist servicePlaylist = null;
        // A service with no playlist simply has nothing to update.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // save the playlist mode as the default for the next time

        SharedPreferences prefs = this.getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", Context.MODE_PRIVATE);
        // Stored in a shared preferences file named after the audio activity, not in this
        // activity's own preferences, using the enum constant's name.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so those changes make no toast; the shuffle button passes
        // the on and off text.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the service first, then the local playlist, then the stored default, then shows the
     * optional toast, the same pattern as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // set repeat mode
        if (audioService != null) {
            // Service state changes only while bound; the stored preference is written either way.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save the repeat mode as the default for the next time

        SharedPreferences prefs = this.getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", Context.MODE_PRIVATE);
        // The same preferences file as the shuffle mode, under the key REPEAT_MODE.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

/*
 * Dialogs
 */

    /**
     * Show a dialog that expects a Yes/No answer
     *
     * @param message                - the question to answer
     * @param clickListener          - the handler that receives the Yes/No answer
     * @param dismissClickListener   - the handler that receives Cancel (Back button)
     */

    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener dismissClickListener) {

        // The same click listener is passed to two calls of the chain, and each caller's listener
        // tells the buttons apart by BUTTON_POSITIVE and BUTTON_NEGATIVE; the cancel listener is
        // passed on its own.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(dismissClickListener)
                .create()
                .show();
    }

    /**
     * Update the play/pause button to show what action would be performed if it was clicked
     *
     * @param isPlaying - if true, we're playing, so we would offer a "Pause" action. If false,
     *                  we're not playing, so we would offer a "Play" action
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // If the service is playing, we show the pause button, else we show the play button

        if (isPlaying && isServicePlayingPlaylist()) {
            // Pause is shown only when the caller reports playing and the service holds our
            // playlist; in every other case Play is shown, so a service playing another list never
            // shows Pause here.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }

        } else {
            // Both buttons are looked up again when the cached fields are null, for example if an
            // earlier lookup found nothing.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Returns true unless the uri is the one whose info last failed to load.
     */

    private boolean hasNewHtml(String uri) {

        // A null uri gives false. With lastBadHtml holding uri A, asking about A gives false and
        // asking about B gives true, so only the most recently failed uri is suppressed.
        boolean hasNewHtml = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                hasNewHtml = true;
            }
        }
        return hasNewHtml;
    }

    /**
     * Needed on API 23 and later before a ringtone can be written. It stores the pending request,
     * asks through a confirm dialog, and on Yes opens the system write-settings screen.
     * onActivityResult then checks canWriteSettings and, if allowed, continues with
     * requestStoragePermission using the same pending values, so they must stay untouched until
     * that screen returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String explanation = this.getString(R.string.write_settings_permission_request);

        showConfirmDialog(explanation,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {

                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the screen for this package only, so it
                                // must name the installed application id.
                                intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
                                Radio183797.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored, and the toast is created once with empty text and then
     * reused through setText.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created with the activity as context and kept for the activity's lifetime.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {

        // -1 means: derive the color from the toolbar theme
        if (color == -1) {
            // -1 is the request to derive the color from the toolbar theme. Because opaque white
            // is also -1 as an int, a caller passing opaque white gets the theme-derived color
            // instead.
            int ref = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A zero reference means no toolbar theme, so defaultColor keeps its previous value,
            // which is DEFAULT_COLOR the first time.
            if (ref != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, ref));
            }
        } else {
            defaultColor = color;
        }

        // Starts equal to defaultColor and is replaced by the blend only when a toolbar theme
        // exists.
        toolbarColor = defaultColor;

        /*
         * If the theme uses a toolbar theme, blend its color with the default color
         */
        int ref = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // The theme is looked up again here, so the blend happens whether the color was derived or
        // passed in.
        if (ref != 0) {
            toolbarColor = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, ref), defaultColor);
        }

        /*
         * Update the play/pause button to use the default color.
         */

        ImageView playImage = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but paints it in defaultColor.
        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the song title and time display to match the default color

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(defaultColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a ringtone from the selected item's audio file.
     *
     * @param index        the index of the Item in the current playlist that we're using as the ringtone
     * @param ringtoneType the type of ringtone being set
     */

    private void setRingtone(int index, int ringtoneType) {

        // verify that the media card is mounted

        String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for the ringtone type only, a phone radio. Each failure shows a long toast and
        // stops. Success starts SetRingtoneService with the item, the playlist folder and the
        // type, and its outcome returns as a broadcast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // get selected item from the playlist
            if (playlist != null) {

                AudioItem item = null;
                // An invalid index, including a -1 from a cleared pending field, leaves item null
                // and shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // if track is a live stream, show a toast, not install
                    if (item.type.isLiveStream()) {

                        // getTypeName throws IllegalArgumentException for anything but the three
                        // RingtoneManager types, so callers must pass one of those.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed on devices without one.
                        if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The folder is passed alongside the item because item uris are
                            // relative to it.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and silently does nothing if the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Points the local playlist at the index, then reads the item from the adapter, so playback
     * needs both the adapter and a bound service; without either, only the cursor moves. It hands
     * the whole playlist to the service and starts it with a play intent carrying the index, so
     * playback outlives the unbind in onStop.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // The index is set before the service receives the playlist, so the list handed over
            // already points at the chosen track.
            playlist.setCurrentIndex(index);
        }


        // The adapter is read without checking recyclerView2, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView2.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        /*
         * If we have an audio item, start the audio service
         */
        if (item != null && audioService != null) {
            // The service gets the same list object, which keeps isServicePlayingPlaylist true
            // afterwards.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action is read from the service, and the intent targets the service's
            // runtime class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", index);
            startService(intent);

            // look up the title view again on the next update
            titleView = null;

            // bind to service
            if (!serviceBound) {
                // The play intent is reused for binding, and the flag stops onStart from issuing a
                // second bind before the connection arrives.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation
     * through the bundle.
     */
    private void setTitleText(String text) {

        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {

        String name = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Builds an empty playlist carrying the id, automatic expand mode, shuffle and repeat modes
     * and this class name, and publishes it through the manager's static setCurrentPlaylist before
     * sending the EXPAND intent. The intent carries the resource ids and file name and asks for a
     * save after expanding. The refresh animation started at the end is stopped by the EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183797_PlaylistManager.class);

        // set up the new playlist's information

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The same id as the resource-built list, so the expanded list and any list the service
        // already holds can be matched.
        builder.playlistId = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // hand the new playlist to the playlist manager
        Radio183797_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource array ids, so the manager expands from the same parallel arrays that
        // isExpandable inspected.
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist, unlike the LOADED handler.
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not inflated yet, this only sets startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time or rebinds it to the current playlist, scrolls to the
     * saved list index, then handles a pending auto-play. It is called whenever the playlist
     * object changes.
     */
    private void updateTrackList() {

        if (recyclerView2 != null) {

            // create the adapter if it's not set yet

            if (recyclerView2.getAdapter() == null) {
                // The row layout and the listener roles are fixed when the adapter is created;
                // later calls only swap the playlist.
                recyclerView2.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio183797));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView2.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the list index

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // getPreferences is private to this activity, and the index defaults to 0, the top
                // of the list, when nothing was saved.
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            /*
             * On auto-play, start playing from the beginning of the list if the Service
             * is stopped, or paused on a different playlist.
             */

            if (autoPlay && (playlist != null) && (audioService != null)) {

                // A null service playlist counts as not matching.
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts from track 0 only if the service is stopped, or paused on
                // another list; a service playing anything is left alone. The flag is cleared
                // either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }

                autoPlay = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        // try to get mode from playlist or service

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

                // as a last resort, just use the default

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, to this activity's preferences. It is called from onPause and before a refresh, and
     * does nothing before the layout manager exists.
     */
    private void savePlaybackState() {

        /*
         * Save the scroll position of the list so that we can return to it when
         * we restart and update the view
         */

        int listIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty, and is saved
            // as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // save the list index and the player state

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // set the player track and state

                    if (playlist != null) {
                        // Saved as the enum name, with the current index alongside it, only when a
                        // playlist exists.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
    }

    /**
     * True whenever the service's playlist matches ours, whether playing, paused or stopped. The
     * UI refresh, the broadcast handling and the prev and next buttons all use it as their gate.
     */
    private boolean isServicePlayingPlaylist() {

        boolean sameList = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            sameList = true;
        }
        return sameList;
    }

    /**
     * Below API 23 the permission is granted at install, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        // This check is what makes the ringtone actions skip the write-settings screen on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Treats the device as a phone unless TelephonyManager is available and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean is3GPhone = true; // assume yes


        if (tm != null) {
            // Any phone type other than NONE counts as cellular.
            int phoneType = tm.getPhoneType();
            is3GPhone = (phoneType == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
        }

        return is3GPhone;
    }

    /**
     * Short-circuits before getFilePath is called when there is no cache service or the uri is
     * null or empty.
     */
    private boolean isFileCached(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

/*
 * May be called before OptionsMenu has been inflated, so can't be guaranteed that item
 * is valid first-time through
 */

    private void startRefreshAnimation() {

        // With the menu item present it is handed to the support view call and the deferred flag
        // is cleared; without it the flag is set so onCreateOptionsMenu calls this method again
        // after inflating.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            // we'll start the refresh when the menu is inflated
            startProgressWhenReady = true;
        }
    }


    /**
     * The deferred flag is cleared even when the item is null, so a later menu inflation does not
     * start an animation that was already stopped.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        // Also cleared when onStop calls this, so a restart does not resume the animation unless
        // something requests it again.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and play or pause button only when the service holds our list. It
     * is called after binding, after playlist changes, after playTrack and on the Playing
     * broadcast.
     */
    private void updatePlaybackUi() {

        if ((audioService != null) && isServicePlayingPlaylist()) {

            /*
             * initialize or restore UI for current state
             */

            if (audioService.hasTrack()) {

                // update the title view if we haven't already
                if (titleView == null) {
                    // A null titleView marks a title not yet shown. playTrack and onStop null it,
                    // which forces this refresh.
                    setTitleText(audioService.getTrackTitle());
                }

                // restore the time view
                int curPos = audioService.getPosition();
                // The same -1 rule as progressRunnable: a failed position read shows "0:00".
                if (curPos != -1) {
                    setTimeText(TimeFormatter.format(curPos));
                } else {
                    setTimeText("0:00");
                }

                // If we're playing, keep updating the time view
                if (audioService.isPlaying()) {
                    // Each call while playing posts another progress update one second later, and
                    // progressRunnable keeps reposting itself from there.
                    if (timeView != null) {
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // otherwise, reset the time view to 0
                setTimeText("0:00");
            }

            /*
             * If service is playing the list we are now displaying, show either Pause or Play
             * button, depending on whether the player is playing.
             */
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder, then sends the SAVE
     * intent with the same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.action.SAVE",
                null,
                this,
                Radio183797_PlaylistManager.class);

        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        // The static holder is set before startService, so the save request is sent only after the
        // list to save is published.
        Radio183797_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /*
     * Set the current track of the new playlist from the service's playlist and
     * give the new playlist to the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {

        // Carries the service's position over to a freshly loaded or expanded list, then hands
        // that list to the service. A service list that is not this one and does not match the new
        // list causes an early return, leaving another playlist in the service alone. With no
        // service playlist the new list is handed over directly without touching its index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receiver has already assigned the new list to playlist, so this asks whether
                // the service already holds that very object; if so the index is kept as it is.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that matches neither ours nor the new one is left in the
                    // service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when the item at that index is the
                    // service's current item. For example, index 4 holding item X while X is
                    // current carries 4 over.
                    int position = servicePlaylist.getCurrentIndex();
                    // When the index is -1 or points at a different item, the current item is
                    // looked up in the new list instead.
                    if ((position == -1)
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {

                        // use the service's current item, or its URI if it isn't found
                        AudioItem item = audioService.getCurrentItem();
                        // A null current item leaves position at -1, which the validity check
                        // below ignores.
                        if (item != null) {
                            // The item is found by identity first and by uri second, so an entry
                            // rebuilt with the same uri still keeps the position; for example,
                            // current item Y found at 7 in the new list gives 7.
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // Invalid positions such as -1 leave the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, so the UI read from it agrees
                // with the player.
                newPlaylist.playerState = audioService.getState();
            }

            // Every path that gets here hands the list over, then sets the same player type used
            // elsewhere.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Row tap from PlaylistAdapter; positions below 0 are ignored and any other position is played
     * through playTrack.
     */
    @Override
    public void onTrackSelected(int position) {

        // The position comes from the adapter, so playTrack reads the same row it shows.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu entries encode their action in the group id and the row index in the item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
     * Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextItemIndex) {


        // The index is checked before getItem, so the handlers that read it back get a row that
        // existed when the menu opened.
        if ((playlist != null) && playlist.isValidIndex(contextItemIndex)) {
            AudioItem item = playlist.getItem(contextItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row's item exists; otherwise a
                // generic header is used.
                menu.add(6, contextItemIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the option flag and a phone radio, matching the check
            // that setRingtone repeats.
            if (ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, contextItemIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, contextItemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, contextItemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextItemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Supplies the title string passed on for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio183797_activity_title);
    }

    /**
     * Activity type reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not consulted;
     * canWriteSettings is asked again, and if writing is now allowed and a ringtone request is
     * still pending, the storage permission step follows with the same code and index. Otherwise
     * the pending request is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int result, final Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Both pending values must be set; a request cleared by a cancel is not resumed.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // continue with the storage permission, which sets the ringtone once granted
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Refused, so the chain ends here.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

            }
        }

        super.onActivityResult(requestCode, result, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands our playlist to the service and plays its current index;
     * pause and stop send those actions to the service. Prev and next move the service when it
     * holds our list and otherwise only move the local cursor and redraw the rows. The shuffle
     * indicator toggles between sequential and shuffle with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {

                    // Play always installs our playlist first, so pressing Play takes over from
                    // any other list the service held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // pause/resume playback
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service is on our list, prev goes through the service so it also
                // changes the playing track.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    // Not our list in the service: only the cursor moves, nothing starts playing,
                    // and the rows are redrawn to show the new current item.
                    if (playlist != null) {
                        playlist.previous();

                        // update the adapter
                        RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as prev: service action for our list, otherwise a manual advance of
                // the local cursor.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // update the adapter
                        RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                }

            } else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle
                // off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id is the action; -1 goes straight to super. The
     * default case returns super's result at once, and every other group reports the event as
     * handled whether or not it did anything. Groups 1 to 4 and 6 come from
     * onCreateTrackContextMenu; 11 to 19 are cache and playback actions handled the same way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // check if menu selection is valid
        int index = item.getItemId();
        // Ids at or above 0 are row indexes from this activity's menus.
        if (index != -1) {


            AudioItem audioItem = null;
            switch (item.getGroupId()) {

                // Group 6 only records the item and shows the progress dialog; onPrepareDialog for
                // DLG_PROGRESS is what starts the fetch.
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Must be set before showDialog, because preparing the dialog reads it
                            // at once.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DLG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                }

                // Unknown groups return here without reaching the handled flag below.
                default:
                    return super.onContextItemSelected(item);

                // The share text falls back to the app-title message when the built text is empty,
                // and the chooser opens only when an item was found.
                case 4: {

                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // buildNowPlayingText wraps its result in the listening_to format.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppInfo.getTitle(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Setting a ringtone needs write-settings first, then storage. On API 23 and later
                // without write access the path is: requestWriteSettingsPermission(1, index), the
                // system screen, onActivityResult, requestStoragePermission(1, index), the system
                // prompt, onRequestPermissionsResult with code 1, and finally setRingtone.
                case 1: {

                    if (ringtoneEnabled) {
                        /*
                         * In Marshmallow (API 23) or later, we need WRITE_SETTINGS and
                         * and WRITE_EXTERNAL_STORAGE permissions
                         */
                        if (canWriteSettings()) {
                            // Write access already present, so only the storage step remains; code
                            // 1 means ringtone.
                            requestStoragePermission(1, index);
                        } else {
                            // Write access missing, so the request starts at the settings screen
                            // with the same code.
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                // The same chain with code 2, the notification sound.
                case 2: {
                    if (notificationEnabled) {
                        /*
                         * In Marshmallow (API 23) or later, we need WRITE_SETTINGS and
                         * and WRITE_EXTERNAL_STORAGE permissions
                         */
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                // The same chain with code 3, the alarm sound.
                case 3: {
                    if (alarmEnabled) {
                        /*
                         * In Marshmallow (API 23) or later, we need WRITE_SETTINGS and
                         * and WRITE_EXTERNAL_STORAGE permissions
                         */
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                // Both groups play the row through playTrack.
                case 14:
                case 15: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Sends the pause action only when the service holds our list and the row is
                // playable, so a menu opened on another list cannot pause it.
                case 16: {
                    if (audioService != null) {

                        // The playlist match is checked before isPlayable, so the index is read
                        // against the list the service is playing.
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Same guard as pause, sending the stop action instead.
                case 17: {
                    if (audioService != null) {
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }


                // Resets the row's saved progress to 0. When the service holds our list and the
                // row is playable, playback is stopped first; in either case the reset needs a
                // bound cache service. The rows redraw only if a reset happened.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionCleared = false;
                        // Stopping is limited to our list, so another list's playback keeps
                        // running while only the stored progress is reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();

                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }
                            positionCleared = true;

                        } else {
                            // Without a bound cache service nothing is reset, and the rows are not
                            // redrawn.
                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                                positionCleared = true;
                            }
                        }
                        if (positionCleared) {
                            RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Downloads the item for later playback, for downloadable non-live items only. A
                // bound cache service gets the call directly; otherwise a DOWNLOAD intent starts
                // the service with AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                /*
                                 * Since the service may not be running, send
                                 * a message to do the caching
                                 */
                                if (cacheService != null) {
                                    // The bound-service call with its last argument true, in the
                                    // same position where group 12 passes false.
                                    cacheService.download(audioItem.uri, false, true);

                                } else {

                                    // The intent path lets the download run even when the cache
                                    // service is not bound.
                                    Intent intent
                                            = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                // Same as group 11, with the direct call's last argument false and the AUTOPLAY
                // extra false.
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                /*
                                 * Since the service may not be running, send
                                 * a message to do the caching
                                 */
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);

                                } else {

                                    Intent intent
                                            = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; there is no intent fallback, so nothing
                // happens while unbound.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service or, if unbound, through a
                // DELETE intent that starts the cache service.
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);

                            } else {
                                Intent intent
                                        = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            // Set only when an item existed, though the flag is set to true for
                            // every group below anyway.
                            handled = true;
                        }

                    }

                    break;
                }
            }
            // Covers every group that breaks out of the switch, including ones whose guards
            // stopped them.
            handled = true;
        } else {
            // A negative id is passed on to the base class.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Set-up runs in this order: toolbar, control bar, button listeners, list view, theme color,
     * restore from the bundle, then the playlist choice, volume stream, ads, rotation and colors.
     * Binding to the audio service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        /*
         * Initialize the toolbar
         */
        setToolbarTitle(R.string.Radio183797_activity_title);

        /*
         * Inflate the music controls
         */

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once here, so the controls exist before the button lookups that
        // follow.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps its own id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The click listener is attached only to buttons the inflated layout actually contains.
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

        /*
         * The playlist view uses a RecyclerView with a PlaylistAdapter and a linear layout manager.
         */

        recyclerView2 = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means adapter updates do not make the view re-measure itself.
        recyclerView2.setHasFixedSize(true);

        // A vertical linear layout; savePlaybackState and updateTrackList read and set positions
        // through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView2.setLayoutManager(layoutManager);

        // The field starts at -1, so this lookup happens on first creation.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultIndex(this);
        }

        /*
         * If we have a saved instance, we're restoring from some activity destruction and recreation.
         * So first look for and restore the elements that are part of the saved instance.
         */

        boolean restoringTrackInfo;
        // With a bundle, the track info dialog state, title text, refresh flags and expandable
        // flag are restored before the playlist decision uses them.
        if (savedInstanceState != null) {

            // retrieve saved track info
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // True if an info fetch was under way or the dialog was open, so either one keeps the
            // saved playlist from expiring below.
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restored so onCreateOptionsMenu restarts an animation that was running before
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        autoPlay = false;

        // When the manager is not already loading, this decides between loading through it and
        // building from resources. When it is loading, as after a rotation during a load, no
        // second request is sent and its broadcast installs the list.
        if (!Radio183797_PlaylistManager.isLoading(this)) {
            // If playlist is expandable, the playlist manager loads and expands the list

            playlistExpandable = Playlist.isExpandable(
                    this,
                    TRACK_TYPES_RES_ID,
                    TRACK_FILES_RES_ID);

            // An expandable playlist is loaded from its saved file, or expanded when that file is
            // missing, and the refresh menu item is kept.
            if (playlistExpandable) {

                // load playlist file (expand it if needed)
                needRefresh = true;

                // expire after one day but only if we're not in the middle of viewing info
                long expireTime = 0;
                // While track info is being viewed or restored, 0 is passed as the age instead of
                // one day.
                if (!(this.showingTrackInfo
                                || restoringTrackInfo)) {

                    expireTime = PLAYLIST_EXPIRE_TIME;
                }
                // The result arrives as a broadcast after onStart has registered the receiver.
                loadPlaylist(expireTime);

            } else {
                // expansion not needed, so build the playlist from the resources

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Built directly from the parallel resource arrays, with the same id, modes and
                // class name that expandPlaylist uses.
                builder.playlistId = PLAYLIST_ID;
                builder = builder.addTracks(
                        this,
                        TRACK_FILES_RES_ID,
                        TRACK_TITLES_RES_ID,
                        TRACK_DESCRIPTIONS_RES_ID,
                        TRACK_TYPES_RES_ID);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();

                // create the playlist and install it
                playlist = builder.build();
                // No bound service exists yet here, so the service receives the list later in
                // onServiceConnected.
                updateTrackList();
            }
        } else {

            // if we don't have a saved instance state, set this activity's "can expand" flag
            if (savedInstanceState == null) {
                // Without a bundle the expandable flag is computed, because no restored value
                // exists.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        TRACK_TYPES_RES_ID,
                        TRACK_FILES_RES_ID
                );
                // Only expandable lists keep the refresh item.
                needRefresh = playlistExpandable;
            }

            // The manager is still expanding from an earlier instance, so the animation resumes
            // for the new one.
            if (Radio183797_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Initialize the ads
         */

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are loaded into the content ad container.
        AdManager.loadBanner(this, container);

        // remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation time is kept in the rotation field.
        if (display != null) {
            rotation = display.getRotation();
        }

        // set initial UI colors from the theme
        applyThemeColors(-1);
    }

    /**
     * Creates dialogs for showDialog. The info dialog inflates a fresh view each time it is
     * created, and onPrepareDialog fills it. The progress dialog is indeterminate, and cancelling
     * it cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;


        switch (id) {
            case DLG_TRACKINFO: {

                // Inflated without a parent, and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(
                                R.layout.audio_track_info,
                                null);

                // Both listeners passed in this chain clear showingTrackInfo, so a button press
                // and a cancel both stop the dialog from being restored after recreation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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

            case DLG_PROGRESS: {
                // ProgressDialog is created directly; its message is the getting_track_info
                // string.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Back or an outside touch cancels the dialog, and this listener stops the fetch
                // that onPrepareDialog started.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // stop the task
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the worker thread, and clearing the
                            // fields keeps a late result from showing.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Removed only when a task was running, so the next info request
                            // creates and prepares a new progress dialog.
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. A refresh
     * animation deferred before the menu existed is started once the item is found, and the menu
     * is finally passed to the base class overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Kept shares are forced to an always-shown action with an icon; otherwise the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so the animation calls have an item only after this
        // runs with needRefresh true.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Nulled so the animation calls do nothing for a list that cannot be refreshed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs after the base class. It cancels a running info task and drops the pending item and the
     * service reference; unbinding from the service has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Also nulled when no task was running, so nothing is carried past destruction.
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Shuffle changes leave handled false, so the base class also sees
     * those items; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // No toast is shown for menu changes, because the message is null.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Stop is sent to the service if bound and counts as handled even when unbound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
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
                final String message = this.getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list position and player state are saved before expansion replaces the playlist,
            // so updateTrackList can scroll back afterwards.
            case R.id.refresh: {

                // save the list position and player state before the playlist is expanded again

                savePlaybackState();
                // Starts the refresh animation, which the EXPANDED or ERROR_EXPANDING broadcast
                // stops.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Share text priority: the service's current track title, skipping the no_track
            // placeholder, with the uri added for local items; otherwise the playlist's current
            // item; otherwise the listening_to message with the app title.
            case R.id.share: {

                String nowPlayingText = "";

                /*
                 * If the service has a track, say what we're listening to. If not, use the
                 * current playlist item, or else the default message with the app title.
                 */
                if ((audioService != null) && audioService.hasTrack()) {
                    // Read only when the service has a track; a title equal to no_track is treated
                    // as none.
                    String title = audioService.getTrackTitle();
                    // An empty or placeholder title leaves the text empty so the app-title
                    // fallback applies.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }


                    // For local items the uri is appended even when no title was added.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // This path is used only when the service has no track and the playlist has a
                    // current index other than -1.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                // An empty result falls back to the app title formatted into listening_to.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppInfo.getTitle(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        // Items left unhandled here are offered to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saved before the auto-play flag is cleared; the save does not read the flag.
        savePlaybackState();

        // cancel any pending auto-play
        autoPlay = false;
    }

    /*
    * Fill in dialogs that need configuring before they're shown
    */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Called before each display of a dialog. DLG_TRACKINFO fills the title and five sections,
        // each a heading, line and text that stay hidden when the value is empty. DLG_PROGRESS
        // starts the fetch for pendingTrackInfoItem and picks the task by item kind.
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is true, so a dialog being closed
        // is not refilled.
        if (id == DLG_TRACKINFO) {

            // if track info is showing, populate the view

            if (showingTrackInfo) {
                // The view exists only after onCreateDialog has run for this dialog.
                if (trackInfoView != null) {

                    // set the heading

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title string instead.
                    if (textView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {

                            textView.setText(trackInfoTitle);

                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // The artist, album and year sections all stay hidden for info from
                    // showTrackInfo, which sets those fields to empty strings.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Null and empty both hide the heading, divider line and text together, so no
                    // orphaned heading appears.
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll offset applies only when a description is shown, because
                            // the description is what makes the view scroll.
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; before layout the
                                // content has no height to scroll through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DLG_PROGRESS) {
            // Chooses how info is fetched. Live items use MetadataTask unless their uri last
            // failed, in which case empty metadata is shown at once. Non-live assets use
            // AssetTrackInfoTask on an asset file descriptor, and every other item uses HttpInfoTask
            // on its uri. Stream status ends in showTrackInfo, file tags in the info fields.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are treated as Shoutcast sources and get the listener statistics
                // section.
                if (audioItem.type.isLiveStream()) {

                    // The last uri that failed is not fetched again; it goes straight to blank
                    // info.
                    if (hasNewHtml(audioItem.uri)) {
                        // Start the Shoutcast task
                        pendingTrackInfoItem = audioItem;
                        // The listener records a uri that failed, so it is not fetched again.
                        Radio183797MetadataListener metadataListener = new Radio183797MetadataListener(this, audioItem);

                        // The task is kept in trackInfoTask before execute so a cancel can reach
                        // it.
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);

                    } else {
                        /*
                         * no info, so show blank track info
                         */
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }

                } else {

                    // Kept set while the task runs, so a save of instance state restarts the fetch
                    // after recreation.
                    pendingTrackInfoItem = audioItem;

                    Radio183797TrackInfoListener infoListener = new Radio183797TrackInfoListener(this, audioItem);

                    // Assets are read from the package rather than the network.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder. Folder "audio" with
                            // uri "a.mp3" gives "audio/a.mp3", and a null or empty folder gives
                            // "a.mp3".
                            String assetPath = null;
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            // An empty folder counts the same as a null one.
                            if ((folder == null) || ("".equals(folder))) {
                                assetPath = uri;

                            } else {
                                assetPath = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened that way, and the catch below handles both.
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            // start the task
                            assetTask.execute(afd);

                        } catch (IOException e) {
                            // The fields are cleared so no pending item is saved or resumed for an
                            // asset that cannot be opened.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // The removal is posted, so it runs after the current showDialog call
                            // has returned.
                            if (handler != null) {
                                // dismiss dialog since there's no file--otherwise nothing else will
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DLG_PROGRESS);
                                    }
                                });
                            }
                        }

                    } else {
                        // Every item that is neither live nor an asset is fetched over HTTP by its
                        // uri.
                        HttpInfoTask httpTask = new HttpInfoTask(infoListener);
                        trackInfoTask = httpTask;
                        httpTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, as when restoring without one, there is nothing to fetch,
                // so the progress dialog is removed.
                if (handler != null) {
                    // dismiss dialog since there's no item--otherwise nothing else will
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DLG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request. Codes 1 to 3 set the pending track as ringtone,
     * notification or alarm sound only when the first result is granted; an empty array means the
     * request was cancelled. Any other code goes to super. The pending fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match those given to requestStoragePermission by the context menu handlers.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reached on every path, so a denied or cancelled request leaves nothing pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: resumes ads, then follows the manager's status, expanding
     * again after EXPANDED and reloading the saved file with the one-day expiry after SAVED; any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        /*
         * Reload or re-expand the playlist, depending on the playlist manager's status.
         */

        if (playlistExpandable) {

            AdManager.refresh();

            // The status comes from the manager, so it reflects work done while this activity was
            // stopped.
            PlaylistStatus status = Radio183797_PlaylistManager.getStatus(this);
            // After an expansion the list is rebuilt instead of read from file.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A list saved in onStop is read back, and PLAYLIST_LOADED installs it again.
                loadPlaylist(PLAYLIST_EXPIRE_TIME);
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

    /**
     * The flag is raised just before recreation, and the base class supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back: track info state and text, the last failed uri, the title
     * text and the refresh and expandable flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // save data that will be used to show the track info popup if it's open
        if (pendingTrackInfoItem != null) {
            // The pending item is written only when a fetch is under way, so a restored
            // getParcelable returns null otherwise.
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        // Written even when null, so a recreated activity still skips a uri whose metadata failed.
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise the bundle has no key and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }

        // All six text fields are saved, so the dialog can be rebuilt without a new fetch.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text, restored through setTitleText in onCreate.
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the play mode, binds to the audio service unless already bound or binding, registers
     * the three receivers, then refreshes the UI. On the first start audioService is still null,
     * so the refresh does nothing until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // initialize streaming preference
        streamMode = PodcastPreferences.getPlayMode(this);

        // bind to the audio service (only the first time)

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            // The START action and PLAYER_TYPE extra go with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                    "con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);

            // The same player type value that the activity assigns to playerType elsewhere.
            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Created only when null; onStop nulls it after unregistering, so each start registers
        // exactly once.
        if (audioReceiver == null) {

            // receiver for the audio service's state, position, title and error broadcasts

            filter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
            // The category is added to the filter here, together with the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver ignores everything unless the service holds our playlist.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }


        // Receives the outcome of SetRingtoneService on the two actions defined at the top.
        if (ringtoneReceiver == null) {

            // receiver for the ringtone service's result broadcasts

            filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts; the
        // load and expand requests sent in onCreate are answered here.
        if (playlistReceiver == null) {

            // receiver for the playlist manager's broadcasts

            filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On later starts audioService may still refer to the earlier instance, so the UI can be
        // refreshed before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds without stopping playback, unregisters the receivers, drops cached views and
     * stops the refresh animation. onStart undoes each of these.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        // save the playlist if it was expanded
        if (playlistExpandable) {
            // Skipped while a save is already in progress.
            if (!Radio183797_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) makes the task's item loop stop at its next isCancelled check and skips
            // onPostExecute's redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /*
         * When we stop, unbind from the audio service, but don't stop
         * playback, since the user may continue to listen from another
         * activity.
         */
        if (serviceBound || serviceBinding) {
            // Unbinding does not stop playback started with startService; the flags are cleared so
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // audio service receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // playlist receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces updatePlaybackUi to set the title again after the next start.
        titleView = null;

        seekBar = null;

        // Also clears the deferred start flag.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none; otherwise it colors the control bar background. The primary color
     * is then passed to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {

        // With no swatch the control bar keeps its current background.
        if (swatch != -1) {
            toolbarSwatch = swatch;

            // use the swatch as the background of the music controls
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        // Runs whether or not a swatch arrived.
        applyThemeColors(primaryColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout when the base class asks for the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives result broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {

            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /*
     * Handle the playlist manager's broadcasts
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's current playlist with this activity's
         * repeat and shuffle modes, carry over the service's position and rebuild the list. LOADED
         * also saves the list and refreshes playback UI. NOT_LOADED falls back to expanding,
         * EXPANDED and ERROR_EXPANDING stop the animation, and SAVED changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Each action string must match what the manager broadcasts and what onStart added to
            // the filter.
            if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, against the old list. No service gives
                // false, so audioService is never null in the handover below. A service with no
                // playlist gives true, and one holding a matching list also gives true.
                boolean playlistMatches = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistMatches = false;
                }

                // The installed list gets the repeat mode from getRepeatMode and the shuffle mode
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The static holder is read here; a null holder leaves the current playlist
                // untouched.
                Playlist tmpPlaylist = Radio183797_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Run before updateTrackList so the adapter gets a list whose index already
                    // follows the service.
                    updateServicePlaylist(playlist);

                    // This also runs a pending auto-play now that a list exists.
                    updateTrackList();
                    // The loaded list is written back to its file.
                    savePlaylist();

                    // Reaching this with true means audioService was non-null when the match was
                    // computed.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Matches the connection handler: refresh the UI, then blink if the service is
                    // paused on our list.
                    updatePlaybackUi();

                    /*
                     * If the service is paused on our playlist, blink the time display
                     */
                    if ((audioService != null) && isServicePlayingPlaylist()) {
                        // Blinking is a sign of paused playback on our list only.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                } // tmpPlaylist != null

            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The load did not produce a list, so one is built by expanding the resources,
                // which also starts the refresh animation.
                expandPlaylist();

            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same match rule as the LOADED branch, computed before the list is replaced.
                boolean playlistMatches = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistMatches = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tmpPlaylist = Radio183797_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // No savePlaylist here, because the EXPAND intent asked the manager to save
                    // after expanding.
                    updateTrackList();

                    // The service receives the expanded list only if it held no list or a matching
                    // one.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                } // tmpPlaylist != null

                // Stops the animation even when the holder was null, so it never keeps spinning
                // after an expansion ends.
                stopRefreshAnimation();

            } else if ("con.tube.video.download.mp3.music.fun.Radio183797.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as an enum name in the STATUS extra; a missing extra is
                // ignored.
                String statusText = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the name is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {

                        // Only an expansion error changes the UI here, by stopping the animation.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

                            break;
                        }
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

    /*
     * Broadcast message handling
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies the audio service's broadcasts to the UI, but only while the service holds our
         * playlist, so events from another playlist are ignored. STATE_CHANGED sets buttons,
         * blinker, time and title by state and then redraws the rows; POSITION_CHANGED moves the
         * time; the now-playing and error broadcasts change the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is read before the playlist check, but used only inside it.
            String action = intent.getAction();

            // Only respond while the service is playing our playlist

            if (isServicePlayingPlaylist()) {

                // The state comes as an enum name in the STATE extra.
                if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {

                    // valueOf throws NullPointerException if the extra is missing and
                    // IllegalArgumentException if the name is not a PlaybackState constant.
                    String stateName = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);
                    // States not listed below fall through the switch and only trigger the row
                    // redraw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // updatePlaybackUi here also restarts the one-second progress posting.
                        case Playing: {
                                updatePlaybackUi();

                                // We're playing, so show the pause button, stop the blinker,
                                // and make sure the time view is visible in case the blinker
                                // turned it off
                                updatePlayPauseButtons(true);
                                // The blinker may have left the time hidden, so it is made visible
                                // after stopping.
                                if (blinkTask != null) {
                                    if (timeView != null) {
                                        blinkTask.stop();
                                        timeView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            break;

                        // Playback is paused, so Play is offered and the time display starts
                        // blinking.
                        case Paused:
                            // We're paused, so show the play button and start the blinker
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        // The title is updated first so the new track's name shows while it
                        // buffers.
                        case Preparing:

                            if (audioService != null) {
                                // The service's title is read directly rather than waiting for a
                                // now-playing broadcast.
                                setTitleText(audioService.getTrackTitle());
                            }

                            // We're preparing, so show the pause button immediately
                            updatePlayPauseButtons(true);
                            // Blinking stops and the time is made visible, as for Playing.
                            if ((blinkTask != null) && (timeView != null)) {
                                blinkTask.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            // Progress and time restart from zero for the track being prepared.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            break;

                        // The SeekBar is looked up here because onStop drops it. Progress and time
                        // reset to zero, Play is offered and blinking stops.
                        case Stopped:
                            if (seekBar == null) {
                                // A layout without a seekbar leaves the field null, and only the
                                // text is reset.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (timeView != null)) {
                                blinkTask.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text,
                            // which is left in place.
                            if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                                setTitleText("");
                            }
                            break;
                    }

                    // item state may have changed if track completed
                    RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                    // A completed or stopped track can change row state, so the whole list is
                    // redrawn after any state change.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {

                    // The new position comes in the SEEK_POSITION extra and defaults to 0 when
                    // absent.
                    if (seekBar != null) {

                        // The same value drives the bar and the formatted time.
                        int curTime = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(curTime);
                        setTimeText(TimeFormatter.format(curTime));

                    } else {

                        int curTime = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(curTime));
                    }

                } else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // The text to show comes in the NOW_PLAYING_TEXT extra.
                    String title = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no_track string.
                    if ((title != null) && (title.length() != 0)) {
                        // While stopped, a new text is replaced by an empty title, unless the
                        // title already shows no_track.
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))) {
                            title = "";
                        }
                        setTitleText(title);

                    } else {
                        // This is the placeholder the Stopped and share code compare against.
                        setTitleText(getString(R.string.no_track));
                    }

                } else if ("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {

                    // The error message replaces the title and stays until the next title update;
                    // a missing message leaves the title as it is.
                    final String errorMessage = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * The CacheSyncTask class
     * <p/>
     * Brings the cache entries of the playlist's items in line with the files on
     * storage and with the audio service's playback state.
     */

    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Runs off the main thread and reads the activity's playlist, service and cache fields
         * directly. For each item it corrects the downloaded flag against the file on storage,
         * restarts queued downloads, moves stale playing or streaming entries to STOPPED, and sets
         * the current item to STREAMING, PLAYING or PAUSED from the service. It returns whether
         * anything changed, and the loops stop early when the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object... arg0) {

            // Any single change makes onPostExecute redraw the list.
            boolean updated = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if ((playlist != null) && (cacheService != null)) {

                // Two settings read from CachePrefs: whether missing files are checked on storage,
                // and whether queued downloads are restarted.
                boolean deleteRemoved = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();


                // With a service, playback state is synced as well; the else branch below only
                // corrects the downloaded flags.
                if (audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, AudioItem.none() is compared against
                    // instead; every use of itemIsCurrent is also gated by playlistMatches.
                    AudioItem current = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop within one iteration.
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {

                            String uri = item.uri;
                            // The current item is matched with isSameAs on the item.
                            boolean itemIsCurrent = item.matches(current);

                            // Only items with a cache entry have their downloaded flag and state
                            // checked; the current-item update below runs for every item.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // if the file is marked downloaded, verify that it exists
                                if (cacheItem.downloaded) {

                                    // A downloaded entry is reset to not downloaded unless
                                    // deleteRemoved is set and isFileCached finds the file.
                                    boolean exists = false;
                                    if (deleteRemoved) {
                                        exists = isFileCached(uri);
                                    }

                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started again only when the setting allows it
                                // and the item can be downloaded and is not live.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // An entry left PLAYING or STREAMING is set to STOPPED unless
                                    // it is the service's current item on our list.
                                    if (!playlistMatches || !itemIsCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playlistMatches && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                }
                // if there's no service, at least mark the missing files as not downloaded
                else {
                    // With no service, only the downloaded flags are corrected, under the same
                    // rule as above.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = playlist.getItem(index);
                        if (item != null) {

                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // if the file is marked downloaded, verify that it exists
                                if (cacheItem.downloaded) {

                                    boolean exists = false;
                                    if (deleteRemoved) {
                                        exists = isFileCached(uri);
                                    }

                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it fits the task's Object result type; onPostExecute unboxes it.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only if the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result) {

            // doInBackground always returns a Boolean, so this cast holds.
            Boolean updated = (Boolean) result;

            // A cancelled task leaves the list alone, since the activity may already be stopped.
            if (!this.isCancelled()) {

                // The view is checked here because the activity may have no list view yet.
                if (updated && (recyclerView2 != null)) {
                    RecyclerView.Adapter adapter = recyclerView2.getAdapter();
                    if (adapter != null) {
                        // force the list to show the new cache state
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
