/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus a control bar (play, pause, stop,
 * seek bar, elapsed time, title) that drives a bound AudioService with start intents and mirrors
 * the service's broadcasts. The playlist is either built directly from resource arrays or obtained
 * through Radio68592_PlaylistManager. That manager loads a saved JSON file or expands the
 * resources, passes the result through its static current playlist and announces it by broadcast.
 * The activity's playlist field and the service's playlist are kept matched, and
 * isServicePlayingPlaylist gates most UI updates. The order is onCreate (views, start loading),
 * then onStart (bind, register receivers), then onServiceConnected (reconcile, maybe auto-play
 * track 0), then onStop (save, unbind, unregister). A track's context menu offers a track-info
 * dialog, ringtone/notification/alarm setting behind a permission chain, sharing, and cache
 * actions.
 */
package con.tube.video.download.mp3.music.fun;

import android.Manifest;
import android.support.v7.app.AlertDialog;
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
 * The main (list) activity for selecting and playing audio content.
 */
public class Radio68592 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {

  private static boolean firstRun = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent is
   * reachable, passing "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Set only by onToolbarSwatchReady when it gets a colour other than -1, then used as the music
   * controls' background.
   */
  private int toolbarColor;
  /**
   * The last text given to setTrackTitle, even when no title view was found. It is saved and
   * restored as "StatusText". When it differs from the no_track string, the receiver treats it as
   * a message that must not be overwritten while stopped.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and dropped in onDestroy. Uses guard it with a
   * null check or with isServicePlayingPlaylist, which includes one.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheServiceConnection. While audioCacheService is null, the cache actions fall back to
   * starting AudioCacheService with DOWNLOAD or DELETE intents.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop, so a scan that is still running does not touch the list after
   * the activity stops.
   */
  private CacheStatusTask cacheStatusTask;
  /**
   * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll position.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the content of dialog 2. They are written to the saved bundle, so
   * after recreation onPrepareDialog can refill the dialog without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while the "getting track info" progress dialog (id 3) is waiting for a fetch.
   * onCreate restores it from "GettingTrackInfo" and then treats track info as needed.
   */
  AudioItem pendingTrackItem;
  /**
   * The fetch in progress. It is cancelled when the progress dialog is cancelled and in onDestroy,
   * and cleared once a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose metadata came back null; isNewBadHtml compares against it so
   * that stream is not queried again. Being volatile, a write from the metadata callback is
   * visible to other threads.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.hasResourceTracks reports tracks in the resource arrays. It selects the
   * manager path over the direct build and gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh create with no saved state. It is consumed once, by refreshPlaylistView
   * or onServiceConnected, whichever first sees a connected service, to start track 0.
   */
  private boolean refreshPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
   * removed. startRefreshAnimation records progressPending instead while it is null.
   */
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog (id 2) is up. The dialog's button and cancel listeners clear
   * it, and onSaveInstanceState stores it.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. onServiceConnected may replace it with the service's own object when
   * both describe the same playlist, so both then share one instance.
   */
  private Playlist playlist;
  private CacheSession cacheServiceHolder;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeColor only when it is still
   * -1.
   */
  int themeColor = -1;
  /**
   * Both pending fields use -1 to mean "nothing pending". They carry the menu group (1 to 3) and
   * the track index across the write-settings screen and the runtime storage permission request.
   * Note that pendingRingtoneType receives the track index.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the visible one instead of queuing
   * behind it.
   */
  private Toast toast = null;
  private int textColor = -536870913;
  private int resolvedTextColor = -536870913;
  /**
   * serviceBindRequested stops onStart and playTrack from calling bindService again before
   * onServiceConnected sets serviceBound. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which context-menu entries onCreateTrackMenu adds and whether
   * onContextItemSelected acts on them; only sharing starts enabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;
  /**
   * Used as the blink phase by blinkTask: each run shows the time when it is true, hides it when
   * false, then flips it.
   */
  private boolean initialized = false;
  /**
   * Created with the activity, so its callbacks run on the thread that constructed it. Task
   * listeners post through it to remove and show dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Read from the default display in onCreate; -1 until then.
   */
  private int displayRotation = -1;


  /**
   * Handles status updates from the playback service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Ignores everything unless the service is playing this activity's playlist, then updates the
     * control bar by action.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isServicePlayingPlaylist() == false) {
        // ignore messages when the service is playing from a different playlist
        return;
      }

      if ("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
        intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);

        // valueOf needs the STATE extra to be the name of a PlaybackState constant; a missing or
        // unknown name throws.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              // In Preparing, the title comes from the service and the progress is zeroed, so
              // nothing from the previous track is left showing.
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            // change the track title only if a message hasn't been set already
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            // While paused, the elapsed time blinks until a Preparing, Stopped or Playing state
            // calls stopBlinking.
            startBlinking();
            break;
          default:
            break;
        }

        // After any state change, the rows are rebound so they reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {
        // Both branches update the time text; only the first also moves the seek bar, which is
        // null before it is looked up and again after onStop.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }

      } else if ("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
        // A null or empty text becomes the no_track string, so the title never goes blank from
        // this broadcast.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // When stopped with an error message showing, an empty string is passed instead, which
          // clears the title rather than replacing it with the new track text.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // don't change the track title when stopped if a message has been set
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);

      } else if (!"con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)
                 && "con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }


  /**
   * Receives broadcasts from the cache service; nothing is done with them at present.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
    }
  }


  /**
   * Handles broadcasts from the playlist manager about loading, saving and expanding playlists, as
   * well as errors.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Turns manager broadcasts into playlist replacement, list refresh and refresh-animation
     * changes.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old field value, before it is replaced below. It is true when there
        // is no service, when the service has no playlist, or when the service's playlist matches
        // the old one.
        boolean samePlaylist = audioService == null ||
            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

        // try and keep the following in the same state as it was, if possible
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

        // The local variable shadows the field, hence Radio68592.this for the field writes.
        Playlist playlist = Radio68592_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Radio68592.this.playlist = playlist;

          Radio68592.this.playlist.repeatMode = repeatMode;
          Radio68592.this.playlist.shuffleMode = shuffleMode;

          // The field is assigned first, so inside syncServicePlaylist this.playlist and the
          // argument are the same object.
          syncServicePlaylist(Radio68592.this.playlist);

          refreshPlaylistView();

          // After a load, the playlist is handed back to the manager to be saved, through the
          // static current playlist that savePlaylistFile sets.
          savePlaylistFile();

          if (samePlaylist && audioService != null) {
            audioService.setPlaylist(Radio68592.this.playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          // When the service is paused on this playlist, the blinking resumes after the
          // replacement.
          if (audioService != null && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }

      } else if ("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A load that did not produce a playlist falls back to rebuilding it by expansion, which
        // also starts the refresh animation.
        expandPlaylist();

      } else if ("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as PLAYLIST_LOADED, without an explicit save, because expandPlaylist
        // already asked for SAVE_AFTER_EXPANDING.
        boolean samePlaylist = audioService == null ||
            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

        // try and keep the following in the same state as it was, if possible
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

        Playlist playlist = Radio68592_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Radio68592.this.playlist = playlist;

          Radio68592.this.playlist.repeatMode = repeatMode;
          Radio68592.this.playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(Radio68592.this.playlist);

          refreshPlaylistView();

          if (samePlaylist && audioService != null) {
            audioService.setPlaylist(Radio68592.this.playlist);
            audioService.playerType = 3;
          }
        }

        // The animation stops even when the manager had no current playlist.
        stopRefreshAnimation();

      } else if (!"con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf needs a PlaylistStatus constant name. Only ERROR_EXPANDING has an effect,
        // stopping the refresh animation that expandPlaylist started.
        String statusString = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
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
   * Handles broadcasts from the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  /**
   * Keeps the current item and index of a newly loaded or expanded playlist in line with the
   * item being played by the service, then hands the playlist to the service.
   */
  private void syncServicePlaylist(Playlist playlist) {
    // With no service or no playlist nothing happens. Otherwise the service always gets the
    // playlist, unless its own playlist is a different one (isSamePlaylist false), which returns
    // early.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // If the service already holds this very playlist, its index and state are current.
        // Otherwise the index is mapped from the service's copy.
        if (servicePlaylist.matches(this.playlist) == false) {
          if (servicePlaylist.isSamePlaylist(playlist) == false) {
            return;
          }
          // Starts from the service's current index and keeps it only if the item there matches
          // the item the service is playing. Otherwise it searches the new playlist, first by item
          // and then by URL. For example, if the service plays an item at index 4 of its copy and
          // the new playlist holds that item at 6, indexOf returns 6.
          int foundIndex = servicePlaylist.getCurrentIndex();
          if (foundIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem()) == false) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              foundIndex = playlist.indexOf(serviceItem);
              if (foundIndex == -1) {
                // no audio item matches the service item, so just use the URL
                foundIndex = playlist.indexOfUri(serviceItem.uri);
              }
            } else {
              foundIndex = -1;
            }
          }
          // A search that found nothing (-1) leaves the playlist's own current index unchanged.
          if (playlist.isValidIndex(foundIndex)) {
            playlist.setCurrentIndex(foundIndex);
          }
        }
        // Copies the service's playback state, so the list and savePlaybackState see the service's
        // real state.
        playlist.playerState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }


  /**
   * Asks the playlist manager to expand the playlist from the track resources and save it.
   */
  private void expandPlaylist() {
    // The manager runs as a started service and reports back with PLAYLIST_EXPANDED or ERROR,
    // which PlaylistManagerReceiver handles.
    Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Radio68592_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same playlist id and settings as the direct build in onCreate, so both paths produce
    // matching playlists.
    builder.playlistId = "Radio68592/radio_playlist_357615_10265_68592";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getCurrentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = getClass().getName();

    // the playlist is handed to the service through a static reference
    Radio68592_PlaylistManager.setCurrentPlaylist(builder.build());

    // The manager gets the four parallel resource arrays (files, titles, descriptions, types) by
    // id, along with the file to save into.
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68592_track_files);
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68592_track_titles);
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68592_track_descriptions);
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68592_track_types);
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // May only set progressPending, if the options menu has not been created yet.
    startRefreshAnimation();
  }


  /**
   * Asks the manager to read the saved playlist if it is no older than maxAgeMillisecs. The answer
   * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAgeMillisecs) {
    Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.LOAD", null,
                               this, Radio68592_PlaylistManager.class);
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }


  private void savePlaylistFile() {
    Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.action.SAVE", null,
                               this, Radio68592_PlaylistManager.class);
    intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
    // The manager takes the playlist to save from its static current playlist, so it must be set
    // before the service is started.
    Radio68592_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }


  /**
   * Shows the playlist in the list view and restores the list's scroll position.
   */
  private void refreshPlaylistView() {
    // The first call creates the adapter with this activity as its click and context-menu
    // listener; later calls swap in the new playlist.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68592));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // restore the list's scroll position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // "listIndex" is written by savePlaybackState, so the list reopens at the row that was
        // first fully visible; it defaults to 0.
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // On a fresh create with a connected service, track 0 starts when the service is still
      // preparing, or is paused on another playlist. The flag is cleared either way.
      if (refreshPending && (playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }


  /**
   * Start the track at the specified track index.
   * @param trackIndex The index to the track to be played
   */
  private void playTrack(int trackIndex) {
    // Moves the playlist's current index before the service is told, so the row highlight and the
    // service agree.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // recyclerView must already be set by onCreate. The adapter supplies the item; without an
    // adapter, item stays null and nothing is started.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // The track is started explicitly below, so autoplay is turned off on the service.
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", trackIndex);

      startService(intent);

      // Clearing the cached title view makes the next updatePlaybackUi look it up again and set
      // the title from the service, because that method only sets the title when the view is null.
      trackTitleView = null;
      // If the service is not bound yet, the same start intent is used to bind it, and
      // onServiceConnected updates the UI.
      if (serviceBound == false) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }


  /**
   * statusText is always updated, even when the title view cannot be found yet.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }


  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }


  /**
   * Looks up the seek bar if it is not cached, then zeroes both the bar and the time text.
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


  private void updatePlayButtons(boolean playing) {
    // Pause is shown only while playing this playlist. If the service plays another playlist, this
    // screen offers play.
    boolean showPause = playing && isServicePlayingPlaylist();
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


  /**
   * Updates the track title, time and buttons from the service, if it is playing this playlist.
   */
  private void updatePlaybackUi() {
    // Does nothing unless the service is playing this playlist. A service without a track only
    // resets the time to "0:00".
    if (audioService != null && isServicePlayingPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is refreshed only when the cached view was cleared, as after playTrack or
        // onStop, so a message set through setTrackTitle is not overwritten.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getTrackTitle());
        }
        int position = audioService.getPosition();
        // A position of -1 means none is available and shows as "0:00".
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        // Starts the once-a-second progressUpdater chain, which keeps rescheduling itself while
        // the service is playing.
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }


  private boolean isServicePlayingPlaylist() {
    // Requires both the service and the playlist, and compares them with isSamePlaylist, not by
    // reference.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }


  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }


  private void stopBlinking() {
    // Stopping restores visibility, because the blink may have left the time hidden. It does
    // nothing before the time view has been looked up.
    if (blinkTask != null && timeCurrentView != null) {
      blinkTask.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Without the menu item yet, progressPending records the request, and onCreateOptionsMenu calls
   * this again once the item is found.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressPending = false;
    } else {
      // start the animation once the menu item exists
      progressPending = true;
    }
  }


  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
    }
    // Clearing progressPending keeps a later onCreateOptionsMenu from restarting the animation.
    progressPending = false;
  }


  /*
   * Toggles the visibility of the time text while playback is paused.
   */
  private Blinker blinkTask = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (initialized) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        initialized = !initialized;
      }
    }
  });


  /**
   * A runnable to have the view's progress updated once a second.
   */
  private Runnable progressUpdater = new Runnable() {

    // Reads the service position, shows it, and reposts itself on the seek bar, or on the time
    // view when there is no seek bar, until the service stops playing.
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seconds = audioService.getPosition();
          // -1 means no position; the bar receives -1 and the time reads "0:00".
          if (seconds != -1) {
            seekBar.setProgress(seconds);
            setTimeText(TimeFormatter.format(seconds));
          } else {
            seekBar.setProgress(seconds);
            setTimeText("0:00");
          }
          // only schedule the next update if playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int seconds = audioService.getPosition();
          if (seconds != -1) {
            setTimeText(TimeFormatter.format(seconds));
          } else {
            setTimeText("0:00");
          }
          // only schedule the next update if playing
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };


  /**
   * The group id chosen here encodes the action (6 track info, 1 ringtone, 2 notification, 3
   * alarm, 4 share), and the item id is the track index; onContextItemSelected decodes both.
   * Nothing is added for an invalid index.
   */
  @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, so it is hidden on devices whose phone type is
      // none.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }


  @Override public final void onTrackSelected(int index) {
    // Negative indexes are ignored.
    if (index >= 0) {
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }


  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // returning from the system's "modify system settings" screen
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }


  @Override public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Handles click events.
   */
  @Override public void onClick(View v) {
    // Play, pause and stop become start intents whose actions the bound service provides. Previous
    // and next go to the service only when it plays this playlist; otherwise they move the local
    // current index.
    if (v != null) {
      int viewid = v.getId();

      if (viewid == R.id.play) {
        if (audioService != null) {
          // The service is given this playlist and started at its current index, or 0 when there
          // is no playlist.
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
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }

      } else if (viewid == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }

      } else if (viewid == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

      } else if (viewid == R.id.prev) {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Without the service on this playlist, only the highlighted row moves; nothing starts
          // playing.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (viewid == R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (viewid == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getCurrentShuffleMode();
        // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (viewid == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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


  @Override public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = true;

    // the item id is the track index, or -1 if the menu is not for a list item
    int itemId = menuItem.getItemId();
    // An item id of -1 means the menu is not for a list item, so it goes straight to the
    // superclass.
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            // Setting a ringtone needs two grants in turn: first writing system settings, through
            // requestWriteSettingsPermission and onActivityResult, then the storage permission,
            // through requestStoragePermissionAndSet. The group number doubles as the request
            // code.
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(itemId);
              if (item != null) {
                // The share text is built by formatNowPlaying. If it is empty, it falls back to
                // "listening to" the app title.
                String playerText = formatNowPlaying(item);
                if (playerText.length() == 0) {
                  playerText = getString(R.string.listening_to, AppInfo.getTitle(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playerText);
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
        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              item.type.isLiveStream();
              // Setting pendingTrackItem before showDialog(3) matters: onPrepareDialog for id 3
              // reads it to start the fetch.
              pendingTrackItem = item;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            // Only cacheable, non-live items are downloaded. Groups 11 and 12 differ only in the
            // autoplay flag (true and false).
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true);
              } else {
                Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, false);
              } else {
                Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; there is no intent fallback.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        case 14:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause applies only when the service is on this playlist and the chosen row is its
          // current track; otherwise the item is ignored.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            // For the current track, playback is stopped and its cache progress reset. For other
            // tracks only the progress is reset, and only when the cache service is bound. The
            // list is refreshed only if something changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stop();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
          break;
        case 19:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              // Deletes the cached file directly if the cache service is bound, otherwise through
              // a DELETE intent.
              if (audioCacheService != null) {
                audioCacheService.deleteFile(item.uri);
              } else {
                Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }


  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio68592_activity_title);
    // The controls layout is inflated into the stub. With -1 (View.NO_ID), the inflated root keeps
    // the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    // findViewById must find the recycler here. Later code, such as playTrack and the receivers,
    // uses recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      this.themeColor = AppInfo.getDefaultIndex(this);
    }

    // restore any fields that were saved
    boolean needTrackInfo;
    // The keys read here must match those written in onSaveInstanceState, including
    // "LastBad7Html".
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was running or the info dialog was up. The saved playlist is then loaded
      // whatever its age, so the restored dialog matches the list.
      needTrackInfo = pendingTrackItem != null || showingTrackInfo;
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
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      needTrackInfo = false;
    }

    // Only a fresh launch, not a recreation, auto-plays track 0 later.
    refreshPending = savedInstanceState == null;
    // If the manager is already loading or expanding (for example across a configuration change),
    // no new request is sent, because the pending broadcast delivers the result.
    boolean playlistActive = Radio68592_PlaylistManager.isLoadingOrExpanding(this);
    if (playlistActive == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio68592_track_types, R.array.Radio68592_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // load the saved playlist if it is less than a day old, or whatever its age if track
        // info is being shown
        loadPlaylistFile(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
      } else {
        // Without expandable tracks the playlist is built synchronously from the resource arrays
        // and shown at once, with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio68592/radio_playlist_357615_10265_68592";
        builder = builder.addTracks(this, R.array.Radio68592_track_files,
            R.array.Radio68592_track_titles, R.array.Radio68592_track_descriptions,
            R.array.Radio68592_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh create the flags cannot come from the bundle, so they are recomputed from the
        // resources.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68592_track_types, R.array.Radio68592_track_files);
      }
      if (Radio68592_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
    applyToolbarColor(-1);
  }


  @Override protected void onDestroy() {
    super.onDestroy();

    // The service reference is only dropped here; unbinding already happened in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }


  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // Id 2 is the track-info dialog built around audio_track_info. Both of its listeners clear
        // showingTrackInfo, so a recreation does not reopen it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                          }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          }})
                        .create();
        break;

      case 3:
        // Id 3 is the indeterminate "getting track info" dialog. Cancelling it aborts the fetch
        // and removes the dialog so it is rebuilt fresh next time.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                              if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                              }
                            }
                          });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }


  /**
   * Runs on every showDialog. For id 2 it copies the trackInfo fields into the view; for id 3 it
   * starts the fetch that will later replace the progress dialog with dialog 2.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        // populate all fields
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or missing title shows the track_has_no_title string. Every other section
          // (heading, line and text) is hidden entirely when its value is empty.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
             artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading),
             albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading),
             yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
             shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
             descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // restore the scroll position once the layout has been updated
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                                @Override public final void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                                }
                              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }

    } else if (id == 3) {
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        // Live streams use MetadataTask, unless their URL equals lastBadHtml; then the dialog
        // shows empty metadata without a new query.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            this.pendingTrackItem = item;
            MetadataTask task = new MetadataTask(new Radio68592MetadataListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfoDialog(item, TrackMetadata.empty());
          }

        } else {
          this.pendingTrackItem = item;
          Radio68592TrackInfoListener listener = new Radio68592TrackInfoListener(this, item);

          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            trackInfoTask = task;
            try {
              String fileName = item.uri;
              String folder = playlist.folder;
              // Asset paths are prefixed with the playlist folder when one is set. For example,
              // folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder leaves
              // "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              task.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and the progress dialog
              // is swapped for an error toast.
              e.printStackTrace();
              trackInfoTask = null;
              this.pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override public final void run() {
                    removeDialog(3);
                    showToast(getString(R.string.error_could_not_get_selected_item));
                  }
                });
              }
            }
          } else {
            HttpInfoTask task = new HttpInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no pending item there is nothing to fetch, so the progress dialog is removed in a
        // posted call, after this method returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override public final void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }


  void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
    // The fetch state is cleared at once. The dialog swap is posted so it runs on the handler's
    // thread, whichever thread delivered the metadata.
    trackInfoTask = null;
    this.pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }


  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    // Metadata is compared by reference with TrackMetadata.empty() to tell "no data" apart from
    // real results.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        // A stream name goes below the title after a blank line. For example, title "Jazz" and
        // stream "Station" give "Jazz", an empty line, then "Station".
        trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Builds five lines: online or offline, current and unique listeners, peak listeners, max
      // listeners, and bitrate, each from a formatted string resource.
      trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                           getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline +
                           getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
                           getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
                           getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared, so a live stream's dialog never shows values left from
    // an earlier track.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }


  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionVisible) {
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

    // The refresh item exists only for expandable playlists. An animation requested before the
    // menu existed is started now that the item is known.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }


  @Override protected void onPause() {
    super.onPause();
    // Saves the list position, player state and current track each time the activity leaves the
    // foreground.
    savePlaybackState();
    retainingInstance = false;
  }


  @Override public boolean onPrepareOptionsMenu(Menu optionsMenu) {
    return super.onPrepareOptionsMenu(optionsMenu);
  }


  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the menu groups. They map to ringtone types 1, 2 and 4 (ringtone,
    // notification, alarm), with pendingRingtoneType as the track index. The pending values are
    // cleared whatever the result.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsRingtoneType(pendingRingtoneType, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsRingtoneType(pendingRingtoneType, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsRingtoneType(pendingRingtoneType, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }


  @Override protected void onRestart() {
    super.onRestart();
    // While the activity was stopped, the manager may have finished work whose broadcast was
    // missed, because receivers are unregistered in onStop. Its stored status decides whether to
    // expand again or reload the saved file.
    if (playlistExpandable) {
      AdManager.refresh();

      // check whether the playlist has been loaded or expanded whilst the activity was stopped
      PlaylistStatus status = Radio68592_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }


  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }


  @Override protected void onResume() {
    super.onResume();
  }


  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Everything written here is read back in onCreate; the info-dialog scroll is read live from its
   * ScrollView.
   */
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }


  @Override protected void onStart() {
    super.onStart();

    // Read fresh on every start, so a play-mode change made elsewhere is picked up.
    playerType = PodcastPreferences.getPlayMode(this);

    // Binding happens once per start cycle. The START action with PLAYER_TYPE 3 only accompanies
    // the bind; it does not start playback.
    if (serviceBound == false && serviceBindRequested == false) {
      serviceBindRequested = true;
      Intent intent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);
      intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start and unregistered in onStop. Broadcasts sent while
    // stopped are lost, which onRestart covers for the playlist manager.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("con.tube.video.download.mp3.music.fun.Radio68592.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // If the service is already connected, the controls catch up immediately instead of waiting
    // for the next broadcast.
    updatePlaybackUi();
  }


  @Override protected void onStop() {
    super.onStop();
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    // An expandable playlist is saved on stop, unless the manager is already saving.
    if (playlistExpandable && !Radio68592_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    // Unbinding resets both flags, so the next onStart binds again.
    if (serviceBound == true || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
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

    // Cached views are dropped, so the helpers look them up again; a null title view also lets
    // updatePlaybackUi refresh the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }


  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // the service runs in the same process, so its instance can be taken from the binder
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed first, then the pause blink is restored if the service is paused on
      // this playlist.
      updatePlaybackUi();
      if (audioService != null && isServicePlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a non-empty matching playlist, the activity adopts the service's
        // object and its state. If the service holds another non-empty playlist, that one is left
        // alone. Only an empty or absent service playlist is replaced with this one.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // keep the service's playlist, which holds the current playback state
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
              recyclerViewAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // On a fresh launch, connecting the service starts track 0 if the service is stopped, or
        // paused on another list, and consumes refreshPending.
        if (refreshPending) {
          if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingPlaylist()))
            playTrack(0);
          refreshPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };


  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheServiceBound = true;

      // Once connected, the cache service is asked to save under Radio68592_cache.dat.
      audioCacheService.scheduleSave("Radio68592_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      cacheServiceHolder = null;
    }
  };


  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        String nowPlayingText = "";
        // When the service has a track, the text is "listening to" plus the now-playing text
        // (unless it is the no_track string), followed by the item URL after a space. Otherwise
        // the current playlist item is formatted. Empty text falls back to the app title.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getTrackTitle();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText = nowPlayingText + " ";
            }
            nowPlayingText = nowPlayingText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getTitle(this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // The list position and playback state are saved before the playlist is rebuilt, so
        // refreshPlaylistView can restore the scroll afterwards.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        // handled stays false for the shuffle items, so they also reach
        // super.onOptionsItemSelected.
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

      default:
        break;
    }
    if (handled) {
      return handled;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }


  /**
   * Builds "title (artist, album, year) url" from only the parts present, then wraps it in
   * listening_to. For example, title "Song", artist "A", year "1999", no album and url "u" give
   * "Song (A, 1999) u". Without a title, only the URL, or an empty string, goes inside.
   */
  private String formatNowPlaying(AudioItem item) {
    String playerText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        playerText = title;
        if (hasArtist || hasAlbum || hasYear) {
          playerText = playerText + " (";
          if (hasArtist) {
            playerText = playerText + artist;
            if (hasAlbum) {
              playerText = playerText + ", " + album;
            }
            if (hasYear) {
              playerText = playerText + ", " + year;
            }
          } else if (hasAlbum) {
            playerText = playerText + album;
            if (hasYear) {
              playerText = playerText + ", " + year;
            }
          } else if (hasYear) {
            playerText = playerText + year;
          }
          playerText = playerText + ")";
        }
        if (item.hasShareableUri()) {
          if (playerText.length() > 0) {
            playerText = playerText + " ";
          }
          playerText = playerText + item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          playerText = item.uri;
        } else {
          playerText = "";
        }
      }
    }
    return getString(R.string.listening_to, playerText);
  }


  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      // The activity's and the service's playlists may be one object or two; both get the mode.
      // The mode is then saved by name under PLAYLIST_MODE.
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the preference is stored before this method returns.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  /**
   * The service is told through setRepeatMode, the local playlist by assignment, and the mode name
   * is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  private Playlist.ShuffleMode getCurrentShuffleMode() {
    Playlist.ShuffleMode mode = null;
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


  private void savePlaybackState() {
    if (layoutManager != null) {
      // Uses the first fully visible row. NO_POSITION, as with an empty list, is stored as 0.
      // Nothing is saved before layoutManager exists.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }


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


  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }


  /**
   * Sets the track as a ringtone, notification or alarm sound once storage may be written,
   * asking for the permission first if necessary.
   */
  private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
    // The pending values are stored first, so onRequestPermissionsResult, or the rationale
    // dialog's positive button, can finish the job. The request code passed to the system is the
    // menu group.
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio68592.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // With the permission already granted, the job finishes at once; group 3 maps to ringtone
      // type 4, the alarm type in getRingtoneTypeName.
      switch (requestCode) {
        case 1:
          setTrackAsRingtoneType(trackIndex, 1);
          break;
        case 2:
          setTrackAsRingtoneType(trackIndex, 2);
          break;
        case 3:
          setTrackAsRingtoneType(trackIndex, 4);
          break;
        default:
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
    }
  }


  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneType = trackIndex;
    // A positive answer opens the system's write-settings screen for this package with request
    // code 50, which onActivityResult handles. Any other button or a cancel clears the pending
    // values.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:con.tube.video.download.mp3.music.fun"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }


  private void setTrackAsRingtoneType(int trackIndex, int ringtoneType) {
    // Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
    // so is type 1 (ringtone) without telephony. Otherwise the item, the folder and the type go to
    // SetRingtoneService.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("con.tube.video.download.mp3.music.fun.SetRingtoneService.AUDIO_ITEM", item);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
  }


  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    // Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException.
    switch (ringtoneType) {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }


  private boolean canWriteSettings() {
    // Before API 23 (M) there is no runtime write-settings grant, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }


  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  private boolean isCachedFileAvailable(String url) {
    // Requires the cache service and a non-empty URL, then checks that the cache file really
    // exists on disk.
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getPath(url)).exists();
  }


  @Override protected void onToolbarSwatchReady(int colour, int textColour) {
    // A colour of -1 leaves the controls' background unchanged; the text colour is applied either
    // way.
    if (colour != -1) {
      toolbarColor = colour;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColour);
  }


  private void applyToolbarColor(int textColour) {
    // A text colour of -1 means none was given, so the colour comes from the toolbar_theme
    // attribute when that attribute resolves to non-zero.
    if (textColour == -1) {
      int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (attribute != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attribute));
      }
    } else {
      textColor = textColour;
    }

    resolvedTextColor = textColor;
    int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (attribute != 0) {
      resolvedTextColor = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, attribute), textColor);
    }

    // The same colour tints the play, pause and stop icons (SRC_IN keeps their shapes) and colours
    // the title and time texts.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(textColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }


  private boolean isNewBadHtml(String url) {
    // A null URL counts as not new, so a live stream without a URL is never queried.
    return url != null && !url.equals(lastBadHtml);
  }


  private static String getAnalyticsEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio68592_activity_title);
  }


  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }


  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }


  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override protected boolean isDetailActivity() {
    return false;
  }


  @Override protected boolean isParentReachable() {
    // Delegates to the shared static checker with "material".
    return parentChecker.isReachable(this, "material");
  }


  @Override protected boolean isToolbarEnabled() {
    return true;
  }


  @Override protected void onUserLeaveHint() {
  }


  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Brings the cache state of the playlist's items in line with the cached files and the item
   * being played by the service.
   */
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
    Radio68592 activity;

    @Override protected final Boolean doInBackground(Void... params) {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheAvailable = CachePrefs.isCacheEnabled();
        boolean canDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // isCurrent is only used together with samePlaylist, so when the service plays another
          // playlist no item is treated as current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // Checking isCancelled on every pass lets cancel(true) from onStop end the scan early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.contains(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // An entry marked cached whose file is missing, or whose cache is unavailable, is
                // marked not cached.
                if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded when downloading is allowed. Entries still marked
                // playing or streaming that are no longer current are set to STOPPED.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                           && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING or PLAYING while the service plays, and PAUSED
              // while it is paused. A stopped service leaves its state as set above.
              if (samePlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the cached flags are corrected; playback states are left
          // alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded
                  && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
                activity.audioCacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Boolean result) {
      // The list is rebound only for a completed scan that changed something and while the
      // recycler still exists.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
