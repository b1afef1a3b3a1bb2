/*
 * Plays a radio station playlist in a list screen. It binds to AudioService for playback and keeps
 * the title, elapsed time, play/pause buttons and a blinking paused time in step with the
 * broadcasts the service sends. The playlist is built from resource arrays or, when expandable,
 * loaded, expanded and saved through Radio63382_PlaylistManager, whose broadcasts come back to
 * PlaylistManagerReceiver, which hands the result to the service and the list adapter. The binding
 * and the receivers exist only between onStart and onStop. Long-press actions set sounds through
 * SetRingtoneService after permission steps, drive AudioCacheService, and fetch track details into
 * dialog 2.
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
 * The three interfaces let this activity handle clicks on the player buttons. Through
 * updateTrackList it also acts as the adapter's item-click and context-menu listener, so a tap on
 * a row reaches onTrackSelected and a long press reaches onTrackContextMenu.
 */
public class Radio63382 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour for the player controls. onToolbarSwatchReady stores it whenever the
     * swatch supplies a value other than -1.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * as "StatusText" and shown again in onCreate. It is also compared against the no_track string
     * to decide whether a stop, or an empty now-playing text, should blank the title.
     */
    private String statusText;

    /**
     * The bound AudioService instance. It is null until audioConnection connects and again after
     * onDestroy, so every use checks for null: broadcasts, clicks and menu items can arrive before
     * the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reached through cacheConnection. The download, delete and progress actions
     * call it directly when it is set, and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task. onStop cancels it so it stops touching the playlist
     * and the cache once the screen is hidden.
     */
    private Radio63382.CacheSyncTask cacheCheckTask;
    private View trackInfoView;
    /**
     * Fields behind the track info dialog (dialog 2). The info callbacks fill them and
     * onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across recreation,
     * so a visible dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the menu request until the result
     * or a cancel arrives. When saved as "GettingTrackInfo", a non-null value makes onCreate treat
     * the info dialog as still pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewBadHtml: a live track whose url equals this value skips the metadata fetch and
     * gets empty metadata. Declared volatile so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It routes startup,
     * onRestart and onStop through the playlist manager instead of building the static list, and
     * it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. It is consumed by whichever of
     * onServiceConnected or updateTrackList first has both a playlist and a service. Both clear
     * it, so the automatic start is tried at most once per fresh launch.
     */
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists; when
     * false, the item is removed and refreshItem stays null.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession playlistCache;
    private SeekBar progressBar;
    private TextView timeCurrent;

    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no colour yet. onCreate replaces it with the app default, which later feeds the
     * fallback share label.
     */
    int themeColor = -1;
    /**
     * A sound request waiting for a permission result. Type 1, 2 or 3 means ringtone, notification
     * or alarm; these values match the context menu group ids and the permission request codes. A
     * -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created lazily by showToast and reused, with its text replaced for each message.
     */
    private Toast toast = null;
    /**
     * Initial tints only. applyThemeColor, called at the end of onCreate and from
     * onToolbarSwatchReady, overwrites both.
     */
    private int themeTint = -536870913;
    private int tintColorResolved = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBindPending is set as soon as
     * bindService is called, so onStart does not bind a second time while the connection is still
     * on its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate the context menu entries and their actions. With these initial values, the
     * share entry is the one offered and acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    private boolean blinkOn = false;

    /**
     * A Handler created without a Looper argument attaches to the thread that constructs the
     * activity, which is the main thread. Runnables posted from the info callbacks therefore run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate; it stays -1 until then or when no
     * display is returned.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder; any other IBinder would throw ClassCastException
            // here. The service is read through serviceRef, and the later checks allow for it
            // being null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed at once from whatever the service is doing, before the
            // playlist below is reconciled.
            updatePlaybackUi();

            // Restart the time blinker if this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // There are three outcomes. If the service already holds a non-empty list that
            // isSameAs this one, the activity adopts the service's instance so the rows show its
            // current index and state. If the service holds a different non-empty list, neither
            // list is replaced and the other station keeps playing. If it holds nothing or an
            // empty list, this activity's playlist is handed over.
            if (playlist != null && audioService != null) {
                // Update the current playlist on the service
                final Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Redisplay the list (if shown)
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Switch to the new playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If just starting up, then start playing the first item
                if (needsInitialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrack(0);
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder mBinder = (ServiceBinder)service;
            // Same binder pattern as the audio connection. Once connected, the stored cache state
            // is loaded from "Radio63382_cache.dat".
            cacheService = (AudioCacheService)mBinder.serviceRef.get();
            cacheServiceBound = true;

            // Check for previously stored audio cache data
            cacheService.scheduleSave("Radio63382_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cached playlist data is dropped together with the connection flag.
            cacheServiceBound = false;
            playlistCache = null;
        }
    };

    /**
     * Each tick shows timeCurrent if blinkOn was set and hides it otherwise, then flips blinkOn,
     * so successive ticks alternate between visible and invisible. The blinker starts when
     * playback pauses. Preparing, playing or stopping stops it and forces the time visible, so the
     * text is not left hidden when a pause ends.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                if (blinkOn)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reposts itself one second later only while the service
     * reports playing, so the loop ends on its own at pause or stop; updatePlaybackUi restarts it.
     * A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // Update progress bar
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a progress bar, the repost goes through timeCurrent, which
                    // setTimeText looks up lazily just before.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback broadcasts registered in onStart. Every action is ignored unless the
     * service's playlist isSameAs this activity's, so playback started from another screen does
     * not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Handle specific actions
            if (isPlayingThisPlaylist())
            {
                if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a null one, so the service must send a valid state
                    // extra.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Preparing shows the new track name, shows the pause button, stops any
                        // pause blink with the time made visible, and resets the position to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (timeCurrent != null)
                                {
                                    blinker.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            if (progressBar != null) progressBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            // The bar may have been dropped in onStop, so it is looked up again
                            // before being reset.
                            if (progressBar == null)
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            if (progressBar != null)
                                progressBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                if (timeCurrent != null)
                                {
                                    blinker.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (timeCurrent != null)
                                {
                                    blinker.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows the play button and starts blinking the elapsed time; the
                        // other states stop the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        default:
                            break;
                    }

                    // Update the list highlighting, if possible
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        // The seek position drives both the bar and the time text; without a bar,
                        // only the text changes.
                        final int secs = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(secs);
                        setTimeText(TimeFormatter.format(secs));
                    }

                    else
                    {
                        final int secs = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(secs));
                    }
                }

                else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
                    // Worked cases: an empty text becomes the no_track string. A non-empty text
                    // arriving while the service is Stopped, with a title other than no_track
                    // showing, becomes empty. Any other text is shown as sent.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);

                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    setTrackTitle(text);
                }

                else if ("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action))
                {
                }

                else if ("con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action))
                {
                    // A non-null error message replaces the title until the next title update
                    // overwrites it.
                    String errorMessage = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart so the ringtone service's success and error broadcasts are delivered
     * here; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // no-op
            }

            else if ("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action))
            {
                // no-op
            }
        }
    }

    /**
     * Handles the replies from Radio63382_PlaylistManager to the LOAD, EXPAND and SAVE requests
     * this activity starts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isAsset ends up true only when the service is bound and holds either no playlist
                // or one that isSameAs the current one. That lets the loaded list replace the
                // service's list below. If the service holds another station's list, it stays
                // false.
                boolean isAsset = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        isAsset = true;
                }

                // Get the current repeat and shuffle modes. These weren't saved with the playlist,
                // so make sure they get applied.
                Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffleMode = getPlaybackMode();
                // The loaded list is read from the manager's static slot, the same one
                // savePlaylist and refreshPlaylist write. A null value leaves the current playlist
                // and UI untouched.
                Playlist playlistCopy = Radio63382_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null)
                {
                    // Supply the repeat and shuffle modes to the playlist
                    playlist = playlistCopy;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;

                    // Update the current playlist/index on the service
                    attachPlaylistToService(playlist);

                    // Update the track list too, since it's already attached to the old playlist
                    updateTrackList();

                    // Save the playlist to persistent storage, in case it's not up-to-date
                    savePlaylist();

                    // If using the loaded playlist, hand it to the service
                    if (isAsset)
                    {
                        // audioService is non-null here, because isAsset can only become true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // restart indicator blinker
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved copy could not be used, so the list is rebuilt by a full expand, which
                // also starts the spinner.
                refreshPlaylist();
            }

            else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isAsset = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        isAsset = true;
                }

                // Get the current repeat and shuffle modes. These weren't saved with the playlist,
                // so make sure they get applied.
                Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffleMode = getPlaybackMode();
                Playlist playlistCopy = Radio63382_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null)
                {
                    // Supply the repeat and shuffle modes to the playlist
                    playlist = playlistCopy;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;

                    // Update the current playlist/index on the service
                    attachPlaylistToService(playlist);

                    // Update the track list too, since it's already attached to the old playlist
                    // Note: No need to save the playlist, as it's done as part of expansion
                    updateTrackList();

                    // If using the loaded playlist, hand it to the service
                    if (isAsset)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by refreshPlaylist stops whether or not a playlist came
                // back.
                stopRefreshAnimation();
            }

            else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // no-op
            }

            else if ("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the UI, by stopping the refresh
                            // spinner; other error statuses are ignored here.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries for this playlist in line with the files on
     * disk and with the service's playback, returning whether anything changed; onPostExecute then
     * redraws the list. It reads the activity's fields through host on the worker thread, checks
     * isCancelled before each item, and is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio63382 host;

        CacheSyncTask()
        {
            // Captures the enclosing activity so the worker can read its playlist and services.
            host = Radio63382.this;
        }

        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            boolean changed = false;

            if (host.playlist != null && host.cacheService != null) {
                // Preferences are read once per run, so a change made during a pass takes effect
                // from the next run.
                boolean removeStale = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // When the service is playing a different list, the empty item is compared
                    // instead, so no row counts as playing.
                    boolean isSame = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentTrack = (isSame ? host.audioService.getCurrentItem() : AudioItem.empty());
                    int count = host.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem trackItem = host.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean playing = trackItem.matches(currentTrack);
                            if (host.cacheService.contains(url))
                            {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (removeStale) {
                                        // check to see if file actually exists in cache folder...
                                        if (host.cacheService != null && url != null && url.length() > 0) {
                                            // getPath maps the url to its cache file, and
                                            // File.exists checks that file on disk; an empty url
                                            // is not looked up.
                                            String filePath = host.cacheService.getPath(url);
                                            exists = (new File(filePath)).exists();
                                        }
                                    }

                                    if (!exists) {
                                        host.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the track is downloadable and not live. The arguments match
                                // those of the download-only menu action.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        host.cacheService.download(trackItem.uri, false, false);
                                }

                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSame || !playing) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track then takes its live state. Playing while
                            // streaming becomes STREAMING, playing without streaming becomes
                            // PLAYING, and paused becomes PAUSED. A stopped service leaves the
                            // entry as it is.
                            if (isSame && playing) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a bound audio service, only the downloaded check runs and play
                    // states are left alone.
                    int count = host.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem trackItem = host.playlist.getItem(index);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (host.cacheService.contains(url))
                            {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (removeStale) {
                                        // check to see if file actually exists in cache folder...
                                        if (host.cacheService != null && url != null && url.length() > 0) {
                                            String filePath = host.cacheService.getPath(url);
                                            exists = (new File(filePath)).exists();
                                        }
                                    }

                                    if (!exists) {
                                        host.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed.booleanValue()) {
                if (host.trackList != null) {
                    RecyclerView.Adapter adapter = host.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for a track. Worked cases: title "Song", album "Al", no artist and
     * year "Y" gives "Song (Al, Y)". Title "Song" with only artist "Ar" gives "Song (Ar)". An
     * empty title with url "u" gives "u". A null track, or an empty title and url, gives "". The
     * result always passes through the listening_to format.
     */
    private String trackLabel(AudioItem track) {
        String str = "";
        if (track != null) {
            str = track.title;
            if (str != null && str.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    str = str + " (";
                    if (hasAlbum) {
                        str = str + album;
                        if (hasArtist)
                            str = str + ", " + artist;
                        if (hasYear)
                            str = str + ", " + year;
                    }
                    else if (hasArtist) {
                        str = str + artist;
                        if (hasYear)
                            str = str + ", " + year;
                    }
                    else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                }

                // The url is appended after a space only when a title is present and shouldShowUrl
                // agrees.
                if (track.hasShareableUri()) {
                    if (str.length() > 0)
                        str = str + " ";
                    str = str + track.uri;
                }
            }

            else if (track.uri != null && track.uri.length() > 0) {
                str = track.uri;
            }

            else {
                str = "";
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Second permission step for setting a sound, after write-settings access is settled. The
     * request is kept in pendingType and pendingIndex. Without storage permission, it shows a
     * rationale dialog or asks directly, using the type as the request code so
     * onRequestPermissionsResult can finish the job. With permission, it starts at once. Every
     * path that finishes here resets both fields to -1.
     */
    private void setAsSoundWithPermission(int type, int absIndex) {
        this.pendingType = type;
        this.pendingIndex = absIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio63382.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }

            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // result of the request is handled in a callback: onRequestPermissionsResult()
            }
        }

        else {
            // Permission is granted
            switch (type) {
                // Sound types map to RingtoneManager types; any other value is dropped.
                case 1: startSetRingtone(absIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtone(absIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtone(absIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks before opening the system screen that grants write-settings access to this package,
     * using request code 50. onActivityResult checks the access again and, if granted, re-enters
     * setAsSoundWithPermission with the stored type and index, so the storage check follows.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int absIndex) {
        this.pendingType = type;
        this.pendingIndex = absIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * The callers' click listeners switch on which and expect both BUTTON_POSITIVE and
     * BUTTON_NEGATIVE, so the same listener is supplied twice. The cancel listener covers
     * dismissal without a button press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not live, and a ringtone request has a phone radio; each failure shows a toast
     * naming the cause. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the RingtoneManager type. Its outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtone(int absIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(absIndex)? playlist.getItem(absIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();

                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }

                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager sound types have labels. Any other value throws, so callers
     * must pass one of them.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String rc;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: rc = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION: rc = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE: rc = getString(R.string.ringtone); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return rc;
    }

    /**
     * False for a null url and for the url remembered in lastBadHtml. onPrepareDialog fetches live
     * metadata only when this is true.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Write-settings access is a runtime grant only from Android M (API 23); on older versions it
     * is taken as granted.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is not
        // consulted; the grant itself is checked again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set; if either was reset, the request is
                // dropped.
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showToast(String text) {
        // Null or empty text is ignored, so callers may pass null to change a mode silently.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Set the current shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Set the playlist shuffle mode
        if (playlist != null)
            playlist.shuffleMode = mode;

        // Both the activity's playlist and the service's are updated, since they may be different
        // objects. The mode is then stored as "PLAYLIST_MODE" in the named preferences file, and
        // commit writes it synchronously.
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        // Save it to string preferences
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    // Set the current repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Set the playlist repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // Unlike shuffle, the service's repeat mode goes through its own setter. The mode is
        // stored as "REPEAT_MODE" in the same named preferences file.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save it to string preferences
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    // Note: Only intended for use when pausing and in refreshing playlist (not resuming)
    private void saveListPosition() {
        // Uses getPreferences, the activity's own file, not the named file used for the modes;
        // updateTrackList reads "listIndex" back to scroll. findFirstCompletelyVisibleItemPosition
        // returns -1 when no row is fully visible, and that is stored as 0. The playlist's
        // playback state name and current track are saved alongside.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) firstItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the first visible item index
                    editor.putInt("listIndex", firstItem);

                    // Save the current playback state, too
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist newList) {
        if (audioService != null && newList != null) {
            // When the service holds a list that does not match this activity's playlist field
            // (callers set that field to newList first), newList is attached only if it isSameAs
            // the service's list; otherwise the method returns and the service keeps its list. A
            // service with no playlist gets newList directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList))
                        return;

                    // The current index is rebuilt for newList. The service's index is kept if it
                    // still points at the service's current item; otherwise that item is looked up
                    // in newList by indexOf, then by url. Example: the service index 4 no longer
                    // holds the playing track, and the track now sits at 6 in newList, so 6
                    // becomes current.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newList.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newList.indexOfUri(currentItem.uri);
                        }
                        else
                            newIndex = -1;
                    }

                    // An index that newList rejects through isValidIndex leaves its current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex))
                        newList.setCurrentIndex(newIndex);
                }

                // Make sure the playlist keeps playing, if it was
                newList.playerState = audioService.getState();
            }

            // The playback state has just been copied, so the list reaches the service already
            // marked as playing or paused. The value 3 matches every other hand-over in this
            // activity.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        Radio63382.super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // play button pressed
                    if (audioService != null) {
                        // Play hands this playlist to the service first, so pressing play switches
                        // the service to this station even if another list was loaded. It then
                        // asks for the current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    // pause button pressed
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    // stop button pressed
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // If playing this playlist, then go to the previous track through the service,
                    // otherwise just go to the previous playlist track
                    if (isPlayingThisPlaylist()) {
                        // The service moves to the previous track only when it holds this
                        // playlist; otherwise only the list's cursor moves, with no playback.
                        final Intent previousIntent = new Intent(audioService.getRewindAction(), null,
                                this, audioService.getClass());
                        startService(previousIntent);
                    }

                    else if (playlist != null) {
                        // Move to the previous item
                        playlist.previous();

                        // Redisplay the list (if shown)
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // If playing this playlist, then advance to the next track through the service,
                    // otherwise just go to the next playlist track
                    if (isPlayingThisPlaylist()) {
                        final Intent nextIntent = new Intent(audioService.getSkipAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    }

                    else if (playlist != null) {
                        // Move to the next item
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Redisplay the list (if shown)
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycle through the repeat modes
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                        default: break;
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A builder-made playlist
     * with this activity's id, modes and class name is placed in the manager's static slot, then
     * EXPAND is sent with the array ids and the file name. SAVE_AFTER_EXPANDING is why the
     * PLAYLIST_EXPANDED handler does not save. The reply is PLAYLIST_EXPANDED or ERROR, and both
     * stop the spinner started here.
     */
    private void refreshPlaylist() {
        // Refresh the playlist and expand it
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio63382_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio63382/radio_playlist_357615_10265_63382";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio63382_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63382_track_files);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63382_track_titles);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63382_track_descriptions);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63382_track_types);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio63382_playlist.json");
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio63382_activity_title);

        // Show controls for audio player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated before the button lookups below. Passing NO_ID keeps the
        // inflated layout's own id instead of giving it a new one, and a null inflation result
        // hides the stub.
        if (stub != null) {
            // Inflate the layout for the type
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View playerView = stub.inflate();
            if (playerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set. Each one found gets this activity as
        // its click listener, and an absent button is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view, because the result is used without a null
        // check. setHasFixedSize tells RecyclerView that changes to its rows do not change its own
        // size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Set the type's color, if it's not set
        if (themeColor == -1)
            themeColor = AppInfo.getDefaultIndex(this);

        // restoreInfo becomes true when the info dialog was showing, or an info fetch was in
        // progress, at save time. It forces a zero max age when the saved playlist is loaded
        // below.
        boolean restoreInfo = false;
        if (savedInstanceState != null) {
            // restore the app instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly, including its
            // unusual spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoreInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state triggers automatic playback of the first track.
        needsInitialLoad = (savedInstanceState == null);
        // When the manager is not already loading, the source is chosen now. An expandable list
        // asks the manager for its saved copy; otherwise the static list is built here and shown.
        if (!Radio63382_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio63382_track_types, R.array.Radio63382_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved copy of the expanded playlist, accepting one up to a day old
                long maxAge = (!showingTrackInfo && !restoreInfo) ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000. While the info dialog is shown or being
                // restored, 0 is passed instead. The reply arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            }

            else {
                // Show the static (non-expandable) playlist for the activity
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Radio63382/radio_playlist_357615_10265_63382";
                // The same four arrays that refreshPlaylist passes to the manager feed the static
                // list here, under the same playlist id.
                builder = builder.addTracks(this,
                        R.array.Radio63382_track_files,
                        R.array.Radio63382_track_titles,
                        R.array.Radio63382_track_descriptions,
                        R.array.Radio63382_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();

                // Update the list
                updateTrackList();
            }
        }

        else {
            // Playlist is loading in the background, just prepare for it
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes expandability; on recreation, both flags were
                // restored from the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio63382_track_types, R.array.Radio63382_track_files);
            }

            // Show the spinner while expanding
            if (Radio63382_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Use the volume buttons as volume control for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init any advertising
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to resolve the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // For the context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onTrackContextMenu encodes the track's absolute index as the item id and the action as
        // the group id. An id of -1, or an unknown group, goes to the superclass.
        int absIndex = item.getItemId();
        boolean handled;
        if (absIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Sound actions first need write-settings access, then the storage permission
                    // step. Example: a notification request on API 23 without access goes through
                    // requestWriteSettingsPermission(2, i), the system settings screen,
                    // onActivityResult, setAsSoundWithPermission(2, i), and finally
                    // startSetRingtone with TYPE_NOTIFICATION.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, absIndex);
                        else
                            requestWriteSettingsPermission(1, absIndex);
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, absIndex);
                        else
                            requestWriteSettingsPermission(2, absIndex);
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, absIndex);
                        else
                            requestWriteSettingsPermission(3, absIndex);
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        // Share the selected audio
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(absIndex);
                            if (audioItem != null) {
                                // Share uses trackLabel and falls back to the app's listening
                                // label if that text is empty. An absent item or playlist shows a
                                // toast and sends nothing.
                                String listening = trackLabel(audioItem);
                                if (listening.length() == 0)
                                    listening = getString(R.string.listening_to, AppInfo.getTitle(this, themeColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(absIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Stores the track for the progress dialog. Showing dialog 3 runs
                            // onPrepareDialog, which starts the fetch.
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(absIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts AudioCacheService with the url
                            // and AUTOPLAY true. Live or non-downloadable tracks are skipped.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {
                                final Intent playIntent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(absIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same as download-and-play, but with autoplay off in both the direct
                            // call and the intent.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else {
                                final Intent playIntent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(absIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14: // play
                case 15: // resume
                    // Play and resume both go through playTrack at this index.
                    playTrack(absIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service holds this playlist and the index
                    // is playable. Their intents carry no index, so they address the service's
                    // current track rather than the selected row.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(absIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(absIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18: // reset progress
                    boolean refreshList = false;
                    // The service's queue is reset only when it holds this list and the row is
                    // playable. The stored progress is zeroed through the cache service whenever
                    // it is bound. The list is redrawn only if one of these branches ran.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(absIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();

                            // Also reset the progress in the cache service
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(absIndex), 0);
                            refreshList = true;
                        }

                        // Otherwise still try the cache service
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(absIndex), 0);
                            refreshList = true;
                        }

                        // If the track was reset, then refresh the list
                        if (refreshList) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(absIndex);
                        if (selectedItem != null) {
                            // Delete goes to the bound cache service or, when there is none, to a
                            // DELETE intent carrying the url.
                            if (cacheService != null)
                                cacheService.deleteFile(selectedItem.uri);
                            else {
                                Intent deleteIntent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group returns true even when its action did nothing, such as a disabled
            // sound entry.
            handled = true;
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onTrackSelected(int absIndex) {
        // Negative indexes from the adapter are ignored.
        if (absIndex >= 0) {
            playTrack(absIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int absIndex) {
        // The group ids here are the ones onContextItemSelected switches on, and every entry's
        // item id is the absolute index. The ringtone entry also requires a phone radio, and track
        // info is offered only for a non-null item.
        if (playlist != null && playlist.isValidIndex(absIndex)) {
            AudioItem audioItem = playlist.getItem(absIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, absIndex, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(1, absIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, absIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, absIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, absIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog builtDialog = null;
        switch (id) {
            case 2: // track info dialog
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views. Both the button and the cancel path clear showingTrackInfo, so a
                // dismissed dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builtDialog = new AlertDialog.Builder(this)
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

            case 3: // progress dialog
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh dialog and onPrepareDialog starts a new fetch.
                ProgressDialog builtProgress = new ProgressDialog(this);
                builtDialog = builtProgress;
                builtProgress.setMessage(getString(R.string.getting_track_info));
                builtProgress.setIndeterminate(true);
                builtProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // if user cancels, then cancel the track info retrieval task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                builtDialog = super.onCreateDialog(id);
        }

        return builtDialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs before every show. For dialog 2, the title falls back to
        // track_has_no_title. Each of artist, album, year, Shoutcast and description shows its
        // heading, divider and text only when non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View line;
                View heading;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the current layout pass, once the
                            // description has a height to scroll within.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Start fetching the info of the requested track
            final AudioItem trackItem = trackInfoItem;
            // Live tracks get stream metadata unless their url is remembered in lastBadHtml, in
            // which case empty metadata is shown at once. Other tracks read tag info from the
            // bundled asset or over HTTP. Each task is kept in trackInfoTask so the cancel
            // listener and onDestroy can cancel it.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        Radio63382MetadataListener listener = new Radio63382MetadataListener(this, trackItem);

                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else
                        showTrackInfo(trackItem, TrackMetadata.empty());
                } else {
                    trackInfoItem = trackItem;
                    Radio63382TrackInfoListener listener = new Radio63382TrackInfoListener(this, trackItem);
                    // Read the file descriptor only if an asset
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            // Worked path: folder "sounds" and url "a.mp3" give "sounds/a.mp3",
                            // while a null or empty folder gives "a.mp3". If openFd throws
                            // IOException, the fetch is cleared and the progress dialog removed,
                            // so no info dialog follows.
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask httpTask = new HttpInfoTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{trackItem.uri});
                    }
                }
            }

            // Otherwise there is nothing to fetch
            else if (mainHandler != null) {
                // There is nothing to fetch, so the progress dialog is removed on the next
                // main-thread turn.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Posts the info dialog for a live stream. Metadata that is null, or is the
     * TrackMetadata.empty() instance itself (compared by reference), shows just the title.
     * Otherwise a non-empty description is appended after two line breaks, and the Shoutcast
     * section gets five lines: online or offline (non-zero online means online), current of total
     * listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Show the track info dialog
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // If nothing is returned, then just show the track title
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    else {
                        String lineBreak = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // No tag fields when getting Shoutcast info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean hasPhoneRadio() {
        boolean rc = false;

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio; otherwise any phone type other than
        // PHONE_TYPE_NONE does. This hides the ringtone entry, and refuses ringtones, on devices
        // without telephony.
        rc = (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return rc;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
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
        // refreshItem is kept only while the item is in the menu. startRefreshAnimation relies on
        // it being null to defer the spinner through progressWhenReady, and a deferred request is
        // started here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start the spinner now, if it was requested before the item was available
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                {
                    // Share what is being listened to
                    String listening = "";
                    // Share text prefers the service's current track name, skipping the no_track
                    // placeholder, plus the url when the item asks for it. Without a service
                    // track, it uses trackLabel for the playlist's current item, and if everything
                    // is empty, the app's listening label.
                    if (audioService != null && audioService.hasTrack()) {
                        String name = audioService.getTrackTitle();
                        if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                            listening = getString(R.string.listening_to, name);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUri()) {
                            if (listening.length() > 0)
                                listening = listening + " ";
                            listening = listening + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listening = trackLabel(audioItem);
                    }

                    if (listening.length() == 0)
                        listening = getString(R.string.listening_to, AppInfo.getTitle(this, themeColor));

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                    startActivity(sendIntent);
                }
                handled = true;
                break;

            case R.id.stop:
                // Stop playing the current track
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Saving the list position first lets updateTrackList scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                {
                    // Save the current position
                    saveListPosition();

                    // Initiate playlist refresh to get newer version of playlist
                    refreshPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also sees them; the repeat
            // items count as handled only when there is a playlist.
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

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // The info fetch is cancelled and its item dropped, and the service reference is released;
        // the binding itself is ended in onStop.
        Radio63382.super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        // The list position is saved on every pause, so a later refresh or reload of the list can
        // scroll back to it.
        Radio63382.super.onPause();

        // Save current list position
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change retain is under way; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react on restart, and ads are reloaded in that case. After an
        // EXPANDED status the list is expanded again; after SAVED, the saved copy is reloaded if
        // it is at most a day old. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Refresh or reload the playlist, depending on its last status
            PlaylistStatus playlistStatus = Radio63382_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                refreshPlaylist();

            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // 1 day, in milliseconds
        }
    }

    private void loadPlaylist(long maxAge) {
        // Requests the saved playlist file with a maximum age. The manager replies with
        // PLAYLIST_LOADED, handled by adopting the list, or PLAYLIST_NOT_LOADED, handled by a full
        // refresh.
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.LOAD", null, this,
                Radio63382_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio63382_playlist.json");
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onResume()
    {
        Radio63382.super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound type set by setAsSoundWithPermission. startSetRingtone
        // runs only if the first result is a grant, so an empty result array, as after an
        // interrupted request, does nothing. The pending values are cleared afterwards in every
        // case, unrelated codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        Radio63382.super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // The keys must mirror those read in onCreate. The info dialog's scroll offset is read
        // from the live view only while the dialog is showing; otherwise the last stored offset is
        // saved.
        Radio63382.super.onSaveInstanceState(bundle);

        // Save the current track info dialog state
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Retrieve the player type preference
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding is skipped while bound or while a bind is still pending. The START intent
        // carries the same player type value 3 used for every other hand-over.
        if (!serviceBound && !serviceBindPending) {
            // Bind to the service
            serviceBindPending = true;
            Intent intent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, so a repeated onStart does not
        // register it twice. onStop unregisters each one and nulls it. Every filter adds
        // CATEGORY_DEFAULT.
        if (audioReceiver == null) {
            // Set up filter to receive status updates from service while the UI is shown
            IntentFilter audioFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
            audioFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
            audioFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
            audioFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            // Set up filter to receive status updates from the ringtone service
            IntentFilter ringtoneFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // Set up filter to receive status updates from the playlist manager
            IntentFilter playlistFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // The controls are refreshed again in case the service is already connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Teardown mirrors onStart. The playlist is saved when it is expandable and the manager is
        // not already saving, the cache task is cancelled, the service is unbound, and all three
        // receivers are unregistered.
        Radio63382.super.onStop();
        if (timeCurrent != null)
            timeCurrent.removeCallbacks(progressUpdater);

        // Save only if expandable list and not already saving
        if (playlistExpandable && !Radio63382_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Cached view references are dropped so later updates look them up again through
        // setTrackTitle and the Stopped handler.
        trackTitle = null;
        progressBar = null;

        // Hide the spinner for now
        stopRefreshAnimation();
    }

    private void savePlaylist()
    {
        // Save the playlist to persistent storage
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63382.PlaylistManager.action.SAVE", null, this, Radio63382_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio63382_playlist.json");

        // The manager reads the playlist from its static slot, so it is placed there before SAVE
        // is sent. The reply, PLAYLIST_SAVED, needs no action.
        Radio63382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // Without the refresh menu item, the request is only remembered in progressWhenReady, and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshItem != null) {
            // Start the spinner animation
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }

        else
            progressWhenReady = true; // if can't show progress yet, then indicate so
    }

    private void stopRefreshAnimation()
    {
        // Stop the spinner animation
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // start a spinner.
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is fetched from the
        // service only when no title view is cached, which is the case after onStop or playTrack
        // clear it. A position of -1 shows "0:00", and a playing service restarts the one-second
        // progress loop.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Update track title, position, and play/pause buttons
            if (audioService.hasTrack()) {
                if (trackTitle == null)
                    setTrackTitle(audioService.getTrackTitle());

                final int secs = audioService.getPosition();
                if (secs != -1)
                    setTimeText(TimeFormatter.format(secs));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            // Now update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Always make sure the play/pause buttons are correct
    private void updatePlayPauseButtons(boolean playPressed) {
        // Exactly one of play and pause is visible: pause shows only when playback is requested
        // and the service holds this playlist. Example: playPressed true while another station
        // plays leaves the play button showing.
        boolean currentlyPlaying = playPressed && isPlayingThisPlaylist();
        // Update the play button's visibility
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (currentlyPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Make sure the pause button's visibility is correct, too
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (currentlyPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist isSameAs this one, whether it is playing, paused or
        // stopped; false when there is no service or no playlist.
        boolean rc = false;
        if (audioService != null && playlist != null)
            rc = playlist.isSamePlaylist(audioService.getPlaylist());

        return rc;
    }

    private void setTimeText(String s) {
        // The time view is looked up lazily and cached; if the layout lacks it, the text is
        // dropped.
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(s);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void updateTrackList() {
        if (trackList != null) {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only swap in the new playlist.
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio63382));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Move to the last position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saveListPosition stored, or to 0 if none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // On first load, start playing from the beginning of the list if needed
            if (needsInitialLoad && playlist != null && audioService != null) {
                // Plays from index 0 when the service has a current track, or when it is paused on
                // another list; otherwise nothing starts. The flag is cleared either way, so
                // onServiceConnected will not start playback later.
                boolean playServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playServicePlaylist))
                    playTrack(0);
                needsInitialLoad = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private static String getEventName() {
        // Yields "radio_event": "Radio" lower-cased, followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio63382_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int type, int tint) {
        // A type of -1 means no swatch colour, so the controls keep their background; the tint is
        // passed on either way.
        if (type != -1) {
            toolbarColor = type;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(tint);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColor(int mutatedTint) {
        // -1 resolves the tint from the toolbar_theme attribute, keeping the previous tint if the
        // attribute is absent; any other value is used directly. The tint then colours play,
        // pause, stop, the title and the time text.
        if (mutatedTint == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else
            themeTint = mutatedTint;
        tintColorResolved = themeTint;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColorResolved = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, themeId), themeTint);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(themeTint);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(themeTint);
        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackTitle(String s) {
        // Remember and show the new track title
        statusText = s;
        // statusText is updated before the view lookup, so the text is saved and restored even
        // when the view is absent.
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(s);
    }

    private void playTrack(final int absIndex) {
        // The playlist's current index moves even if nothing plays. The item is read through the
        // adapter, so trackList must exist; with no item or no service, nothing starts.
        if (playlist != null)
            playlist.setCurrentIndex(absIndex);

        // Get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem selectedItem = (adapter != null? adapter.getItem(absIndex) : null);
        if (selectedItem != null && audioService != null) {
            // Play the item immediately
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", absIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next updatePlaybackUi fetch the new track's
            // name.
            trackTitle = null;

            // If not yet bound, the play intent also serves as the bind intent, and
            // onServiceConnected refreshes the UI when the binding arrives.
            if (!serviceBound) {
                // Bind to the service
                serviceBindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }

            else
                updatePlaybackUi();
        }
    }
}
