/*
 * Drives a radio-style audio screen that shows a playlist and controls playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio63380_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver uses to swap the playlist in and hand it to the service. Commands reach
 * the service as started-service intents such as play, pause, stop, skip and rewind. The service's
 * broadcasts come back through AudioServiceReceiver, which updates the title, time, seek bar and
 * buttons only when the service's playlist is this screen's playlist. onStart binds the service
 * and registers the receivers, and onStop undoes both, so the screen reacts only while it is
 * visible. Context-menu actions set ringtones through SetRingtoneService after write-settings and
 * storage-permission steps, share text about a track, and open a track-info dialog that background
 * tasks fill in.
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

public class Radio63380 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
     * in onStop, so updates only arrive while the screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is this screen's playlist,
            // so playback started from another playlist never changes these controls.
            if(isPlayingCurrentPlaylist()) {
                String stateName;
                String text;
                // The state extra must name an AudioService.PlaybackState constant, because
                // Enum.valueOf throws when the name is null or unknown.
                if("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        // Paused shows the play button and starts the blinker, which toggles the
                        // elapsed-time text until a Playing, Stopped or Preparing broadcast stops
                        // it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker != null)
                                blinker.start();
                            break;

                        // Playing refreshes title and time, which also restarts the once-a-second
                        // progress loop, then stops any pause blinking and leaves the time text
                        // visible.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before it is reset to zero.
                        case Stopped:
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop, except when it already shows the
                            // no-track text, which is kept.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Preparing shows the new track's title and the pause button before any
                        // audio plays, and resets time and seek bar to the start.
                        case Preparing:
                            if(audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn, so every row is rebuilt
                    // against the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                // The seek position extra drives both the seek bar and the time label. When the
                // seek bar is not present only the formatted time text changes.
                if("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("con.tube.video.download.mp3.music.fun.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    return;
                }
                // An empty or missing now-playing text becomes the no-track string. A non-empty
                // text is replaced by an empty title while the service is stopped and the label
                // does not already show no-track.
                if("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.NOW_PLAYING_TEXT");
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                    return;
                }
                // Of the two remaining actions, only ERROR does anything: its message, when
                // present, replaces the track title. TRACK_CHANGED leaves the screen unchanged.
                if(!"con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED".equals(action)
                        && "con.tube.video.download.mp3.music.fun.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("con.tube.video.download.mp3.music.fun.extra.ERROR_MESSAGE");
                    if(text != null)
                        setTrackTitle(text);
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
     * Background pass that reconciles the audio cache's per-track records with the files on disk
     * and with the service's playback state. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist, audio
         * service and cache service through it without a null check.
         */
        Radio63380 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Needs both a playlist and a bound cache service. Without either, nothing is touched
            // and the result is false.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this screen's playlist is not the service's, AudioItem.empty() is used
                    // as the current item, so no row is treated as the playing one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so a cancel from onStop ends the
                    // pass early and keeps the changes made so far.
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A track marked downloaded is unmarked when caching is off or its
                                // cached file is gone. For example, with caching enabled but the
                                // file deleted, isCachedFileOnDisk is false and the flag is
                                // cleared.
                                if(cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued track starts downloading unless
                                // it cannot be downloaded or is a live stream. The else branch
                                // then covers the other states.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its status set on every pass while
                            // it plays or is paused, so changed is true in those cases even when
                            // the status was already right.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the downloaded flags are reconciled,
                    // because the playback status of each track cannot be checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed into a Boolean because the raw AsyncTask result type is Object, and
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // onPostExecute runs on the UI thread, so redrawing the adapter here is allowed.
            // Skipping when cancelled or unchanged avoids a needless full redraw.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
     * The finished playlist is read from Radio63380_PlaylistManager's current playlist, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();
            if("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                boolean serviceTakesPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Worked out before this.playlist is replaced, so it compares the service's
                // playlist with the old one. If the service has no playlist, or is already on this
                // one, it takes the new playlist as well.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio63380.this.playlist)))
                    serviceTakesPlaylist = true;
                else
                    serviceTakesPlaylist = false;
                repeatMode = Playlist.RepeatMode.OFF;
                // getDefaultShuffleMode is called while the old playlist is still set, so the old
                // shuffle mode carries over to the new one. Repeat always restarts at OFF.
                shuffleMode = getDefaultShuffleMode();
                loadedPlaylist = Radio63380_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio63380.this.playlist = loadedPlaylist;
                    Radio63380.this.playlist.repeatMode = repeatMode;
                    Radio63380.this.playlist.shuffleMode = shuffleMode;
                    // updateCurrentPlaylist runs before the list refresh so that, when the service
                    // is on the same playlist, the new copy already holds the service's current
                    // index and state when rows are drawn.
                    updateCurrentPlaylist(Radio63380.this.playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved back through the manager, which then
                    // sends PLAYLIST_SAVED. The receiver ignores that broadcast.
                    savePlaylist();
                    if(serviceTakesPlaylist) {
                        audioService.setPlaylist(Radio63380.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service was left paused on this playlist, the time text starts
                    // blinking again to match the paused state.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if(blinker != null)
                            blinker.start();
                }
            } else
            if("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays. Its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else
            if("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without calling savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist expandedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean serviceTakesPlaylist;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio63380.this.playlist)))
                    serviceTakesPlaylist = true;
                else
                    serviceTakesPlaylist = false;
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getDefaultShuffleMode();
                expandedPlaylist = Radio63380_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio63380.this.playlist = expandedPlaylist;
                    Radio63380.this.playlist.repeatMode = repeatMode;
                    Radio63380.this.playlist.shuffleMode = shuffleMode;
                    updateCurrentPlaylist(Radio63380.this.playlist);
                    refreshPlaylistView();
                    if(serviceTakesPlaylist) {
                        audioService.setPlaylist(Radio63380.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when no expanded playlist came back, so a
                // failed expansion does not leave it running.
                hideRefreshProgress();
            } else
            if(!"con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING acts, by stopping the refresh spinner.
                String statusName = intent.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET".equals(action))
                "con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR".equals(action);
        }
    }


    /**
     * Builds the two repeating runnables. They read the view fields only when they run, so they
     * work with views found later by lazy lookups.
     */
    public Radio63380()
    {
        // Each blinker tick flips the elapsed-time label between visible and invisible, using
        // blinkVisible to remember which one comes next.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
            	if(currentTimeView != null) {
            		if(blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                    	currentTimeView.setVisibility(View.INVISIBLE);
            		blinkVisible = !blinkVisible;
            	}
            }
        });
        // Refreshes the seek bar and time label from the service's position, then schedules itself
        // one second later for as long as the service reports playing.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has no position yet, and the label
                        // shows 0:00.
                        if(position != -1) {
                        	seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                        	seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // Rescheduling stops as soon as playback is not playing, which ends the
                        // loop. A later Playing broadcast restarts it through updatePlaybackUi.
                        if(audioService.isPlaying())
                        	seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        // Without a seek bar only the text is updated, and the next tick is posted
                        // on the time label that setCurrentTime looked up.
                        int position = audioService.getPosition();
                        if(position != -1)
                            setCurrentTime(TimeFormatter.format(position));
                        else
                            setCurrentTime("0:00");
                        if(audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track inside the listening_to format. For title "Song", artist
     * "A", no album and year "1999" the inner text is "Song (A, 1999)", and a shareable URI is
     * added after a space.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // The bracket is only added when at least one of artist, album or year is
                // non-empty. The parts that are present are joined with ", ".
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum)
                            text = text + ", " + album;
                        if(hasYear)
                            text = text + ", " + year;
                    } else
                    if(hasAlbum) {
                        text = text + album;
                        if(hasYear)
                            text = text + ", " + year;
                    } else
                    if(hasYear)
                        text = text + year;
                    text = text + ")";
                }
                if(item.hasShareableUri()) {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else
            {
                // A track with no title falls back to its URI, or to an empty inner text when
                // there is no URI either.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        } else
        {
            text = "";
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Sets a ringtone, notification or alarm sound from a playlist item once external storage
     * write permission is held. Types 1, 2 and 3 map to setRingtoneFromItem types 1, 2 and 4,
     * which getRingtoneTypeName names as ringtone, notification and alarm.
     */
    private void ensureStorageAndSetRingtone(int type, int index)
    {
        // The type and index are stored because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingIndex to finish the job.
        pendingType = type;
        pendingIndex = index;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, a yes/no dialog comes first.
            // Answering no, cancelling, or any other button clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending type, 1 to 3, so
                            // onRequestPermissionsResult can tell which sound to set.
                            ActivityCompat.requestPermissions(Radio63380.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingType);
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                });
            } else
            {
                // No reason needs to be shown, so permission is requested at once, with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else
        {
            // Permission is already held, so the sound is set now. Type 3 becomes 4 because
            // getRingtoneTypeName and the service use 4 for alarm sounds.
            switch(type) {
	            case 1:
	                setRingtoneFromItem(index, 1);
	                break;

	            case 2:
	                setRingtoneFromItem(index, 2);
	                break;

	            case 3:
	                setRingtoneFromItem(index, 4);
	                break;

	            default:
	                break;
            }
            // Reset to -1, the marker for no pending request, so a later permission result does
            // not repeat this action.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Picks the shuffle mode to use: this screen's playlist first, then the service's mode, and
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given age limit.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.LOAD", null, this, Radio63380_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows a yes/no dialog before opening the system screen that grants permission to change
     * system settings, keeping the type and index so onActivityResult can carry on.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
            	switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the settings page for this package. Request code 50 is the one
                    // onActivityResult checks to resume the ringtone request.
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
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }

        });
    }

    /**
     * Looks up the time label on first use because the view may not exist at construction. Does
     * nothing when the layout has no such view.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast instance, updating its text before showing it. Null or empty messages are
     * ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the result of a track-info fetch and shows it in dialog 2. The task and pending
     * item are cleared first, so a later cancel of the progress dialog finds no task to cancel.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata result)
    {
        infoTask = null;
        pendingTrackItem = null;
        // Posted through the activity's Handler so the dialog work runs on the main thread,
        // whatever thread delivered the result.
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Removing progress dialog 3 instead of dismissing it means the next
                    // showDialog(3) builds it again, and onPrepareDialog then starts a new fetch.
                    removeDialog(3);
                    // Metadata is used only when present and not the TrackMetadata.empty()
                    // instance. Otherwise only the track's own title is shown and the stats text
                    // is empty, which hides that section.
                    if(result != null && result != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, title "Station" with song title "Tune" gives "Station", two
                        // line breaks, then "Tune".
                        if(result.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = track.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a string resource.
                        trackInfoShoutcast = new StringBuilder()
                                .append(result.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate))).toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Scroll starts at the top for new info. onSaveInstanceState overwrites it
                    // only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. If the service is on a different playlist it is left alone.
     */
    private void updateCurrentPlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Playlist.prepare runs before any playlist comparison here.
                Playlist.prepare();
                // When the service's playlist matches the one this screen already holds, the index
                // mapping is skipped and only the state is copied.
                if(!servicePlaylist.matches(playlist)) {
                    // The service is on some other playlist, so it keeps that playlist and the new
                    // one is not handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is only trusted when it points at the service's current
                    // item. Otherwise the item is searched for in the new playlist, first as an
                    // item and then by URI, giving -1 if not found.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid, including -1, leaves the new playlist's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new playlist, so the saved
                // playerState follows what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * cache path the service gives for that URI.
     */
    private boolean isCachedFileOnDisk(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service and
     * shows the refresh spinner. The result arrives as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio63380_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same playlist ID is used in onCreate, which lets isSamePlaylist recognise the
        // expanded playlist as the one the service may already be playing.
        builder.playlistId = "Radio63380/radio_playlist_357615_10265_63380";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // An empty playlist with the ID, modes and class name is registered as the manager's
        // current playlist before the service starts, and the resource arrays give it its tracks.
        Radio63380_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63380_track_files);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63380_track_titles);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63380_track_descriptions);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63380_track_types);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Removes the spinner from the refresh item and clears any deferred request, so a later
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        progressWanted = false;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. For live streams this decides
     * whether metadata is fetched or empty metadata is shown at once.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNew;
        if(uri != null && !uri.equals(lastBadHtml))
            isNew = true;
        else
            isNew = false;
        return isNew;
    }

    /**
     * Despite its name, this does not check whether audio is playing. It is true when the service
     * is bound, a playlist exists, and the service's playlist is the same playlist as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = true;
        if(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()))
            playing = false;
        return playing;
    }

    /**
     * Makes the given row the current track, gives the playlist to the service and starts the play
     * action with that index. When the adapter has no item at the index, only the playlist's
     * current index changes.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent intent;
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate, which must have run before any call here.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = null;
        if(adapter != null)
            item = adapter.getItem(index);
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off before the explicit play command, so that command decides
            // what starts.
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // only does so when the reference is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed here.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping the
     * playlist after that, then scrolls to the row saved by savePlaylistState.
     */
    private void refreshPlaylistView() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio63380)
                );
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                // listIndex is the first fully visible row saved in onPause, and 0 when nothing
                // was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // On a fresh launch, track 0 starts when the service is stopped, or when it is paused
            // on a different playlist. The && binds tighter than ||. firstLaunch is then cleared,
            // so this happens at most once, here or in onServiceConnected.
            if(firstLaunch && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                firstLaunch = false;
            }
        }
    }

    /**
     * Saves the current playlist through the playlist manager. The manager reads the playlist from
     * its static current playlist, so that is set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.action.SAVE", null, this, Radio63380_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        Radio63380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the list scroll row, and the playlist's player state and current index, to this
     * activity's private preferences. Does nothing before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null) {
            // -1 means no row is fully visible, and then row 0 is saved.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;
            if(firstVisible != -1)
                listIndex = firstVisible;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the values are on disk before the activity goes
                    // further into pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on both this screen's playlist and the service's, saves it under
     * PLAYLIST_MODE, and toasts the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        // A named preferences file shared by any activity that opens it, unlike getPreferences,
        // which is private to this activity.
        SharedPreferences preferences = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode through the service and on this playlist, saves it under REPEAT_MODE,
     * and toasts any message given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("con.tube.video.download.mp3.music.fun.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, writing settings needs no runtime
     * grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * True unless a telephony manager exists and reports no phone radio. A missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasPhone;
        TelephonyManager telephonyManager;
        hasPhone = true;
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Checks storage, playlist, index and stream type, then asks SetRingtoneService to set the
     * item as the sound of the given type (1, 2 or 4). Each failed check shows a long toast naming
     * the problem.
     */
    private void setRingtoneFromItem(int index, int type) {
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if(playlist != null) {
                AudioItem item;
    			if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if(item != null) {
                	// Live streams cannot be set as a sound. The toast names the sound type, so
                	// type must be 1, 2 or 4 or getRingtoneTypeName throws.
                	if(item.type.isLiveStream()) {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
	                        getRingtoneTypeName(type)
	                    }), Toast.LENGTH_LONG).show();
                	} else if(!hasTelephony() && type == 1) {
	                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                } else {
	                    // The service gets the item, the playlist folder it lives in and the type.
	                    // Its outcome is broadcast as RINGTONE_SET or ERROR.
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(type)
					}), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Records the title in statusText, which onSaveInstanceState keeps and the receiver compares
     * with the no-track text, then shows it if the label view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The menu item may not exist yet when expansion starts. In that case progressWanted is set so
     * onCreateOptionsMenu shows the spinner once the item is there.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWanted = false;
        } else
        {
            progressWanted = true;
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = true;
        if(!playing || !isPlayingCurrentPlaylist())
            showPause = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        int playVisibility;
        if(playButton != null) {
            if(showPause)
                playVisibility = View.GONE;
            else
                playVisibility = View.VISIBLE;
            playButton.setVisibility(playVisibility);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            int pauseVisibility;
            if(showPause)
                pauseVisibility = View.VISIBLE;
            else
                pauseVisibility = View.GONE;
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Syncs the title, time and buttons with the service. It does nothing unless the service is
     * bound to this screen's playlist.
     */
    private void updatePlaybackUi() {
    	int position;
        if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.hasTrack()) {
                // The title is set only when the label reference is null, which is the case after
                // playTrack or onStop cleared it.
                if(trackTitleView == null)
                	setTrackTitle(audioService.getTrackTitle());
                position = audioService.getPosition();
                if(position != -1)
                	setCurrentTime(TimeFormatter.format(position));
                else
                	setCurrentTime("0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Removing any queued update before posting keeps a single update chain.
                    // Without it, each call would start another self-repeating chain and the label
                    // would update more often.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setCurrentTime("0:00");
            }
            // Uses the service's own playing flag, so buttons match it even when no track is
            // loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio63380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar colour of -1 leaves the playback controls' background unchanged. The text colour
     * is passed on, where -1 means use the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if(toolbarColor != -1)
        {
            toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Works out the tint for the controls: the given colour, or for -1 the text colour of the
     * toolbar theme. It then tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColor(int color)
    {
    	ImageView imageView;
        if(color == -1) {
            // resolveAttribute gives 0 when the theme defines no toolbar theme. The primary colour
            // then keeps its previous value.
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeRes != 0)
                primaryThemeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
        } else
        {
            primaryThemeColor = color;
        }
        // The secondary colour starts equal to the primary one and is derived from the toolbar
        // theme when there is one.
        secondaryThemeColor = primaryThemeColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(themeRes != 0)
            secondaryThemeColor = ThemeUtils.getActiveTextColor(ThemeUtils.createThemedContext(this, themeRes), primaryThemeColor);
        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryThemeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(primaryThemeColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Gives the display name for sound types 1, 2 and 4. Any other value throws
     * IllegalArgumentException, so callers must translate the menu type 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
    	String name;
        switch(type) {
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
            throw new IllegalArgumentException(String.format("Invalid type: %s", new Object[] {
                type
            }));
        }
        return name;
    }

    /**
     * Handles the return from the write-settings screen (code 50). If permission is now granted
     * and a request is pending, the storage check runs next. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1)
                    ensureStorageAndSetRingtone(pendingType, pendingIndex);
            } else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons. Transport actions go to the service as intents, and
     * shuffle and repeat change the playlist modes.
     */
    @Override
    public void onClick(View v)
    {
        int id;
        if(v == null) {
            return;
        }
        id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio63380.this, audioService.getClass());
                // Plays from the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, Radio63380.this, audioService.getClass()));
        } else
        if(id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Radio63380.this, audioService.getClass()));
        } else
        if(id == R.id.prev) {
            // While the service plays this playlist, previous is a service rewind. Otherwise only
            // this playlist's cursor moves and the list redraws, with no playback.
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, Radio63380.this, audioService.getClass()));
            } else
            if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio63380.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, Radio63380.this, audioService.getClass()));
            } else if(playlist != null) {
                // Same rule for next: skip in the service, or advance the local cursor in manual
                // mode.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio63380.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle) {
            // Toggles shuffle based on the mode getDefaultShuffleMode reports, so with no playlist
            // or service it starts from SEQUENTIAL and turns shuffle on.
            if(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode
            // from this playlist (OFF when there is none).
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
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

    @Override
    public final void onTrackSelected(int index) {
    	// Negative indexes, such as a row that no longer exists, are ignored.
    	if(index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group ID encodes the action and the item ID carries the
     * playlist index, and onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Sound entries appear only when enabled, and the ringtone entry also needs telephony.
            // These match the checks in setRingtoneFromItem.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context-menu choices by group ID, using the item ID as the playlist index.
     * Handled groups return true, and other groups and item ID -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;
        int index = menuItem.getItemId();
        if(index != -1) {
            switch(menuItem.getGroupId()) {
            case 1:
                if(ringtoneEnabled) {
                    // When settings cannot be written, the write-settings grant is asked for
                    // first. onActivityResult then carries on with the storage check.
                    if(canWriteSettings())
                        ensureStorageAndSetRingtone(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings())
                        ensureStorageAndSetRingtone(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings())
                        ensureStorageAndSetRingtone(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;

            case 4:
                if(shareEnabled) {
                    Intent intent;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            // buildNowPlayingText wraps its result in the listening_to format. The
                            // fallback to the app title is only used when that result is empty.
                            String text = buildNowPlayingText(item);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                    AppInfo.getTitle(this, accentColor)
                                });
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        // Storing the item and showing progress dialog 3 starts the fetch, because
                        // onPrepareDialog for dialog 3 launches the task for pendingTrackItem.
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads with auto-play, through the bound cache service or else through a
            // DOWNLOAD intent with AUTOPLAY true. Live streams and items that cannot be downloaded
            // are skipped.
            case 11:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Group 12 is the same download without auto-play.
            case 12:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download, and only when the cache service is bound. There is no
            // intent fallback.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Group 16 pauses, and only when the chosen row is the service's current track on this
            // playlist.
            case 16:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio63380.this, audioService.getClass()));
                }
                break;

            // Group 17 stops, under the same current-track condition.
            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio63380.this, audioService.getClass()));
                }
                break;

            // Group 18 resets the cached playback progress of the row to 0, first stopping the
            // service when the row is the current track. The list redraws only if something
            // changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean changed;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Group 19 deletes the cached file, through the bound service or else through a DELETE
            // intent to AudioCacheService.
            case 19:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("con.tube.video.download.mp3.music.fun.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups return the base class's result directly, skipping handled = true.
            default:
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up views, restores saved dialog and refresh state, and then either starts loading a
     * saved playlist, builds one from resources, or waits for a load already running in the
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub viewstub;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio63380_activity_title);
        // The controls stub is inflated with radio_controls. NO_ID (-1) as inflated ID lets the
        // inflated root keep its own ID, so music_controls lookups in onToolbarSwatchReady find
        // the layout.
        viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null) {
	        viewstub.setLayoutResource(R.layout.radio_controls);
	        viewstub.setInflatedId(-1);
	        if(viewstub.inflate() == null)
	        	viewstub.setVisibility(View.GONE);
        }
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
	    // recyclerView must exist in audio_main, because it is used without a null check here and
	    // in playTrack and onClick.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an accent colour that is not set yet, which is then replaced by the app's
        // default.
        if (accentColor == -1) {
        	accentColor = AppInfo.getDefaultIndex(this);
        }
        boolean fetchingTrackInfo;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            // Read with the same key onSaveInstanceState writes, so the two strings must stay
            // identical.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch counts as in progress when an item was pending or the info dialog
            // was showing.
            fetchingTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            	setTrackTitle(statusText);

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }
        // Only a launch without saved state counts as first, which allows the one-time auto-play
        // of track 0.
        firstLaunch = savedInstanceState == null;
        // When no load is already running: an expandable playlist is loaded from its saved file,
        // and any other playlist is built at once from the resource arrays.
        if(!Radio63380_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio63380_track_types, R.array.Radio63380_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillisecs;
                // The age limit is 86,400,000 ms, one day, in normal use, and 0 while track info
                // is shown or being fetched.
                if(!showingTrackInfo && !fetchingTrackInfo)
                    maxAgeMillisecs = 86400000L;
                else
                    maxAgeMillisecs = 0L;
                loadPlaylistFile(maxAgeMillisecs);
            } else {
            	// Built with the same playlist ID expandPlaylist uses, so isSamePlaylist matches
            	// it against the service's playlist.
            	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Radio63380/radio_playlist_357615_10265_63380";
                builder = builder.addTracks(this,
                		R.array.Radio63380_track_files,
                		R.array.Radio63380_track_titles,
                		R.array.Radio63380_track_descriptions,
                		R.array.Radio63380_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getDefaultShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
	            refreshPlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist. Only the
            // flags are set on a fresh launch, and the spinner is shown if expansion is in
            // progress.
            if(savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio63380_track_types, R.array.Radio63380_track_files);
            if(Radio63380_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to use the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Creates dialog 2 for track info and dialog 3 for the fetch progress. Both clear or cancel
     * their state when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
        case 2:
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its rows and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface dialogInterface) {
	                // Cancelling the progress dialog cancels the running fetch and removes the
	                // dialog, so the next request builds a new one.
	                if(infoTask != null) {
	                    infoTask.cancel(true);
	                    infoTask = null;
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
     * Inflates the options menu, drops share when it is hidden, and keeps the refresh item only
     * for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean created;
        MenuInflater inflater;
        MenuItem shareItem;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareOptionVisible) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                if(shareItem != null) {
	                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
	                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before the menu existed.
            if(progressWanted)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes menu setup through an overload that also receives the inflater.
        created = super.onCreateOptionsMenu(inflater, menu, false);
        return created;
    }

    /**
     * Cancels any running track-info fetch and drops the service reference. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share builds text from what the service plays or from the
     * playlist's current item, refresh re-expands the playlist, and the mode items set shuffle or
     * repeat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
    	switch (item.getItemId()) {
    		case R.id.share: {
    			String shareText = "";
    			// Text from the service: listening_to with its track title, unless the title is
    			// empty or the no-track text, followed by the current item's URI when it is
    			// shareable.
    			if(audioService != null && audioService.hasTrack()) {
    				String nowPlaying = audioService.getTrackTitle();
    				if(nowPlaying != null && nowPlaying.length() > 0
    						&& !nowPlaying.equals(getString(R.string.no_track)))
    					shareText = getString(R.string.listening_to, nowPlaying);
    				AudioItem currentItem = audioService.getCurrentItem();
    				if(currentItem != null && currentItem.hasShareableUri()) {
    					if(shareText.length() > 0)
    						shareText = shareText + " ";
    					shareText = shareText + currentItem.uri;
    				}
    			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
    				shareText = buildNowPlayingText(playlist.getCurrentItem());
    			}
    			// An empty result falls back to listening_to with the app title.
    			String text = shareText.length() == 0
    					? getString(R.string.listening_to, AppInfo.getTitle(this, accentColor)) : shareText;
    			Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, text);
    			startActivity(intent);
    			handled = true;
    			break;
    		}

			case R.id.stop:
		        if(audioService != null)
		            startService(new Intent(audioService.getStopAction(), null, Radio63380.this, audioService.getClass()));
		        handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView can restore it once
				// the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
            	getActivityTitleForAnalytics();
            	handled = true;
				break;

			// The shuffle items report unhandled, so after the mode is set the base class also
			// receives the selection.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items act only with a playlist. Without one they report unhandled.
			case R.id.repeat_mode_off:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			handled = true;
	                break;
				}
	    		handled = false;
    			break;

			case R.id.repeat_mode_single:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			handled = true;
	                break;
	    		}
	    		handled = false;
	    		break;

			case R.id.repeat_mode_all:
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			handled = true;
	                break;
	    		}
	    		handled = false;
	    		break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
    	}
        // The base class is consulted only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state on every pause, and clears the flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        stateRetained = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch for
     * pendingTrackItem. Dialog 3 is removed after each result, so a fetch starts each time it is
     * shown.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            // The rows are filled only while showingTrackInfo is true, which the OK button and
            // cancel both clear.
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                TextView textView;
                // Artist, album, year, trackInfoShoutcast and description each show heading,
                // divider and text when the value is non-empty, and are hidden entirely otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out. Scrolling
                        // at once would act on the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
	                            @Override
	                            public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
	                            }
                            });
                        }
                    }
                } else
                {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else
        if(dialogId == 3) {
            // With no pending item, an error runnable is posted instead of starting a task.
            AudioItem item = pendingTrackItem;
            if(item != null) {
                // Live streams fetch stream metadata only for a URI that passes isNewHtml.
                // Otherwise empty metadata is shown at once through showTrackInfo.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Radio63380MetadataListener metadataListener = new Radio63380MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {
                            item.uri
                        });
                    } else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else
                {
                    // Other tracks read their tags in the background: bundled assets through an
                    // asset file descriptor, anything else over HTTP. The listener later passes
                    // the result back to this activity.
                    pendingTrackItem = item;
                    Radio63380TrackInfoListener listener = new Radio63380TrackInfoListener(this, item);
                    if(item.isAsset()) {
                    	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder joined to the URI. For folder
                            // "audio" and URI "a.mp3" the path is "audio/a.mp3", and with no
                            // folder it is just the URI.
                            String assetPath = playlist.folder;
                            if(assetPath != null && !"".equals(assetPath))
                                assetPath = assetPath + "/" + uri;
                            else
                                assetPath = uri;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        }
                        catch(IOException e) {
                            // If the asset cannot be opened, the task is dropped and the item's
                            // own info is shown through a posted runnable, so the progress dialog
                            // still goes away.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Radio63380ShowItemInfo(this, item));
                        }
                    } else
                    {
                        HttpInfoTask httpTask = new HttpInfoTask(listener);
                        infoTask = httpTask;
                        httpTask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new Radio63380ShowInfoError(this));
        }
    }

    /**
     * The request code is the pending type set by ensureStorageAndSetRingtone. On a grant it sets
     * the sound, mapping 3 to 4 as for alarms.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingIndex, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingIndex, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared whether or not permission was granted, so a denial ends the
        // request.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed based on the manager's last
     * status: re-expanded after an expansion, reloaded with the one-day limit after a save.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable) {
        	AdManager.refresh();
            PlaylistStatus status = Radio63380_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being kept across a configuration change. onPause clears it again.
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state that onCreate reads back, using the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        View view;
        int scrollY;
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the info dialog is showing. Otherwise the last
        // value stays in the field and is not written.
        if(showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps the deferred spinner request and menu flags, so the refresh item and spinner come
        // back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service if no bind is active or pending, registers the three receivers once,
     * and syncs the UI with whatever state is already known.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter filter;
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // serviceBinding blocks a second bind while the first is still connecting.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("con.tube.video.download.mp3.music.fun.audio.action.START", null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.mp3.music.fun.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop, so registration happens once per start and
        // stop cycle.
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("con.tube.video.download.mp3.music.fun.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.mp3.music.fun.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            	registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
        	filter = new IntentFilter("con.tube.video.download.mp3.music.fun.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("con.tube.video.download.mp3.music.fun.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            	registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
        	filter = new IntentFilter("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("con.tube.video.download.mp3.music.fun.Radio63380.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            	registerReceiver(playlistManagerReceiver, filter);
        }
        // Before the service connects this does nothing. onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Stops the progress loop, saves an expandable playlist unless a save is running, cancels the
     * cache pass, unbinds the service and unregisters the receivers, then clears view references
     * for lookup in the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // A save already running in the manager is not started again.
        if(playlistExpandable && !Radio63380_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, since both mean bindService was called, and resets
        // both flags so onStart binds again.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks up fresh views and updatePlaybackUi sets the title
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist this screen shows. After the service connects it may be replaced by the
     * service's own instance of the same playlist.
     */
    private Playlist playlist;
    private CacheSession cacheClient;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected LinearLayoutManager layoutManager;
    /**
     * These view references are filled lazily by findViewById and may be null before the layout
     * has the view or after onStop clears them.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    /**
     * Refresh menu item, null when the menu has none, which makes spinner requests wait in
     * progressWanted.
     */
    private MenuItem refreshMenuItem;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private View trackInfoView;

    /**
     * Content for track-info dialog 2, set by showTrackInfo and kept across recreation in
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null while dialog 3 is waiting for a
     * result.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a launch without saved state, until the first auto-play check clears it.
     */
    private boolean firstLaunch;
    private boolean stateRetained;
    /**
     * True while dialog 2 should show content. onCreate uses it to choose a zero age limit for
     * loading.
     */
    boolean showingTrackInfo;
    /**
     * A spinner request waiting for the refresh menu item to exist.
     */
    private boolean progressWanted;
    /**
     * Whether the menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean refreshNeeded;
    private int toolbarColor;

    /**
     * Last title shown, restored in onCreate and compared against the no-track text.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    int accentColor = -1;
    private int primaryThemeColor = -536870913;
    private int secondaryThemeColor = -536870913;

    /**
     * The bound player service, set in onServiceConnected. Most methods check it for null, since
     * commands can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after connection, and serviceBinding is true from bindService until
     * onStop. onStart and playTrack check them to avoid binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu. The sound entries start off and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Sound type and row waiting on a permission result, with -1 meaning nothing pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Cache service, set when cacheConnection connects. Null means downloads and deletes fall back
     * to intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private int rotation = -1;
    private Runnable progressUpdater;

    /**
     * Which visibility the next blinker tick applies to the time label.
     */
    private boolean blinkVisible = false;
    private Blinker blinker;
    /**
     * Created with the activity, so runnables posted through it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the player service. It adopts the service's copy of this playlist when the two
     * match, or gives the service this playlist when the service has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder holds a reference to the service, and get() returns the service instance.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service left paused on this playlist makes the time label blink straight away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same ID replaces this screen's playlist,
                // so both work on one instance and see the same current index.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }  else {
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist. A different non-empty playlist is left in place.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same one-time auto-play rule as refreshPlaylistView, so whichever of the two
                // runs first with both playlist and service present starts track 0.
                if(firstLaunch) {
                    if(audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist())
                        playTrack(0);
                    firstLaunch = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. serviceBinding stays set until onStop unbinds.
            serviceBound = false;
        }
    };
    /**
     * Receives the audio cache service and asks it to schedule saving its state to this screen's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.scheduleSave("Radio63380_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };
}
