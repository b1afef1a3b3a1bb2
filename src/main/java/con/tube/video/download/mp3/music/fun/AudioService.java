/*
 * Holds one Player at a time for the current AudioItem of a Playlist. It is driven by start
 * commands (PLAY, PAUSE, STOP, SKIP, REWIND), by bound clients and by the player's callbacks. A
 * track starts along startItem, prepareAsync, onPrepared and startPlayer, after which a one-second
 * ticker broadcasts the position while Playing. Every state change goes through setPlaybackState,
 * which mirrors it into the playlist and broadcasts it; errors, track changes and now-playing text
 * have broadcasts of their own. The service implements PlaybackListener and hands itself to its
 * AudioFocusHandler, and subclasses may fill in the protected on* hooks.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/* Plays the current item of the Playlist that a screen hands it, and broadcasts what it does. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, PlaybackListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Tracks whether focus was last held; resetState asks for focus again only when this is not
     * GAINED.
     */
    enum FocusState { GAINED, LOST }

    private static final String P = "con.tube.video.download.mp3.music.fun.";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Volume for both channels while ducked; close sets it back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Sent as PLAYER_TYPE with every STATE_CHANGED broadcast. This class never sets it, so it
     * stays 0 unless a caller changes it.
     */
    public int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.LOST;
    /**
     * Null whenever no track is loaded; releasePlayer is the only place that clears it.
     */
    Player player;
    AudioFocusHandler audioFocusHandler;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    private final Handler handler = new Handler();
    /**
     * The ticker reschedules itself every second only while Playing, so it ends by itself after a
     * pause, stop or error.
     */
    private final Runnable positionTicker = new Runnable() {
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getPosition();
                onTrackUpdate(currentItem == null ? null : currentItem.uri, position);
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any command arrives, since resetState and playIfPaused use it without
        // a null check.
        audioFocusHandler = new AudioFocusHandler(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and removes the notification, so neither outlives the service.
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getSkipAction() {
        return P + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return P + "audio.action.REWIND";
    }

    /* The audio focus asked for when playback starts, and when it resumes from a pause. */
    int getPlayMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getPauseMode() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /* Playing from the network rather than from the app or the device. */
    public boolean isStreaming() {
        // Only http and https uris count, and only while the state is Playing.
        return isPlaying() && currentItem != null && currentItem.hasShareableUri();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem == null ? "" : currentItem.title;
    }

    /* Seconds played, -1 when nothing is loaded. */
    public int getPosition() {
        // Preparing and Stopped give -1 because the player has no usable position then. Example:
        // 83,500 ms played gives 83.
        if (player == null || playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Stopped) {
            return -1;
        }
        return player.getCurrentPosition() / 1000;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped service with autoPlay on starts by itself, and a current index of -1
        // starts at the first item. A track that is already playing keeps playing after the swap.
        if (autoPlay && playlist != null && isStopped()) {
            startItem(playlist.getCurrentIndex() == -1 ? 0 : playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist, the mode is dropped rather than kept for later.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /* Whether a playlist handed over while stopped starts by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /* TRACK_INDEX -1 resumes a paused track, or plays the current one (else the first); the
       track that is loaded is not started again. */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1 && isPaused()) {
            playIfPaused(intent);
            return;
        }
        // Checked after the paused case, so a paused track resumes even with no playlist.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // Taking the max with 0 turns a playlist with no current index (-1) into its first
            // track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Both the index and the uri must match. The same uri at another index, or a new playlist
        // holding a different track at this index, loads the track again from the start.
        if (player != null && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The track that is loaded goes on, or resumes.
            playIfPaused(intent);
        } else {
            startItem(index);
        }
    }

    private void startItem(int index) {
        AudioItem item = playlist.getItem(index);
        // When the playlist has no item for the index, playback stops instead of failing.
        if (item == null) {
            stop();
            return;
        }
        // The index is recorded before loading, so a failed load still leaves it as the playlist's
        // current track.
        playlist.setCurrentIndex(index);
        // The old player is released first, which also cancels the ticker, so at most one player
        // exists.
        releasePlayer();
        currentItem = item;
        // Focus is asked for before the new player exists; a refusal leaves focusState as it was,
        // but the track still loads.
        resetState();
        player = new Player();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3". A null or empty folder opens the uri as it stands.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, since the player holds
                // its own reference.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A bad source leaves no half-set player. It is released, the state is set to Stopped,
            // and the message (or the uri when there is none) is broadcast as ERROR, while
            // currentItem stays set.
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            broadcastError(e.getMessage() == null ? item.uri : e.getMessage());
            return;
        }
        onUrlChanged(item.uri);
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        // Preparation is asynchronous: onPrepared or onError arrives later, and until then the
        // state is Preparing and getPosition returns -1.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set first, so the STATE_CHANGED broadcast says Playing before the audio
        // starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        startPlayer();
    }

    void startPlayer() {
        if (player != null) {
            player.prepared = true;
            player.setVolume(1f, 1f);
            player.start();
            // Removing any queued tick before posting keeps a single ticker when start runs again,
            // for example after a resume.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    /* Takes the audio focus back before a track starts. */
    void resetState() {
        if (focusState != FocusState.GAINED && audioFocusHandler.requestFocus(getPlayMode())) {
            focusState = FocusState.GAINED;
        }
    }

    void pause(boolean keepNotification) {
        // Does nothing unless Playing, so a pause while Preparing, Paused or Stopped is ignored.
        if (isPlaying() && player != null) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // The PAUSE command and focus loss both pass true, so the notification stays up.
            if (!keepNotification) {
                cancelNotification();
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused() && player != null) {
            // Playback resumes even if focus is refused; only focusState records the answer.
            if (audioFocusHandler.requestFocus(getPauseMode())) {
                focusState = FocusState.GAINED;
            }
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTrackTitle());
            startPlayer();
        }
    }

    void stop() {
        // A service that is already stopped with no player skips the broadcasts and hooks, so
        // repeated stops stay quiet, such as onDestroy after STOP or after an error.
        boolean wasStopped = isStopped() && player == null;
        releasePlayer();
        // Clearing the item makes hasTrack false, so a later PLAY loads the track again.
        currentItem = null;
        cancelNotification();
        if (!wasStopped) {
            setPlaybackState(PlaybackState.Stopped);
            broadcastNowPlayingText();
            onPlaybackStopped();
        }
    }

    void skip() {
        if (playlist != null) {
            // Whatever index the playlist moves to is started; if there is no item at that index,
            // startItem stops playback.
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            startItem(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null) {
            playlist.previous();
            startItem(playlist.getCurrentIndex());
        }
    }

    /* Plays the address in the intent's data, outside the playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // A one-track FILE playlist built from the url replaces the current playlist, and
            // playback starts at its index 0.
            Playlist single = new Playlist.PlaylistBuilder(url, url)
                    .addTracks(new String[]{url}, new String[]{url}, new String[]{""}, new String[]{AudioItem.TrackType.FILE.name()})
                    .build();
            playlist = single;
            startItem(0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The hook runs before the advance, so it still sees the finished track as current.
        onPlaybackCompleted();
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            // An index of -1 after the automatic advance means there is no next track, and
            // playback stops.
            if (playlist.getCurrentIndex() != -1) {
                startItem(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String uri = currentItem == null ? "" : currentItem.uri;
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        broadcastError(uri + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /* Focus: a loss that may duck lowers the volume... */
    @Override
    public void setVisible(boolean mayDuck) {
        if (mayDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            // A loss that cannot duck marks focus as lost and pauses with the notification kept;
            // nothing here resumes playback later.
            focusState = FocusState.LOST;
            pause(true);
        }
    }

    /* ...and the gain restores it. */
    @Override
    public void close() {
        focusState = FocusState.GAINED;
        // Only the volume is restored; a track paused by a focus loss stays paused.
        if (player != null) {
            player.prepared = true;
            player.setVolume(1f, 1f);
        }
    }

    void setPlaybackState(PlaybackState state) {
        // Broadcasts on every call, even when the state did not change.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26 on; creating the same channel again only updates
        // it, so it is done on each call.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Reusing NOTIFICATION_ID replaces the earlier notification instead of adding another.
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void releasePlayer() {
        // The ticker is cancelled even when there is no player, so no tick runs against a released
        // player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
            onReleased();
        }
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Empty hooks for subclasses: onUrlChanged runs once a source is set, onTrackUpdate runs on
     * each tick with the uri and the seconds played, and onReleased runs after each player
     * release.
     */
    protected void onUrlChanged(String url) {
    }

    protected void onTrackUpdate(String url, long position) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onReleased() {
    }
}
