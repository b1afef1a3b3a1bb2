/*
 * Audio service that turns intent actions into playback calls on the inherited AudioService and
 * hands bound clients a ServiceBinder. Commands arrive through onStartCommand, are matched against
 * fixed action strings, and are sent to play, pause, skip, stop, rewind, URL loading, or the
 * conditional pause and play. A sound that is played again restarts from zero, and resetState asks
 * for audio focus again when it is not held. The hooks for pause, stop, completion, release, track
 * updates and URL changes do nothing here.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once the MediaPlayer is prepared. The state is marked Playing, the notification
        // shows the track title followed by the playing string in parentheses, and then the player
        // starts.
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        this.updateNotification(getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayer();
    }

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    public final String getPlayAction() {
        return "con.tube.video.download.mp3.music.fun.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "con.tube.video.download.mp3.music.fun.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "con.tube.video.download.mp3.music.fun.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "con.tube.video.download.mp3.music.fun.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "con.tube.video.download.mp3.music.fun.soundboard.action.REWIND";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that matches nothing dispatches nothing, and the same return
        // value is given.
        if(intent != null) {
            String action = intent.getAction();
            // PLAY and PAUSE are compared against literals and the other actions through their
            // getters; for PLAY, PAUSE, SKIP, STOP and REWIND the strings are identical.
            if("con.tube.video.download.mp3.music.fun.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if("con.tube.video.download.mp3.music.fun.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if(this.getSkipAction().equals(action)) {
                this.skip();
            } else if(this.getStopAction().equals(action)) {
                this.stop();
            } else if(this.getRewindAction().equals(action)) {
                this.rewind();
            } else if("con.tube.video.download.mp3.music.fun.soundboard.action.URL".equals(action)) {
                this.loadUrl(intent);
            } else if("con.tube.video.download.mp3.music.fun.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if("con.tube.video.download.mp3.music.fun.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY
        return 2;
    }

    @Override
    protected final void onTrackUpdate(String url, long position) {
    }

    @Override
    final void play(Intent intent) {
        // A sound that is already playing starts again from the beginning
        if(this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.supportsCommand(PlaybackCommands.Command.SEEK_TO)) {
            this.player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onReleased() {
    }

    @Override
    final void resetState() {
        // Focus is requested only when it is not already GAINED and a focus handler exists.
        if(this.focusState != AudioService.FocusState.GAINED && this.audioFocusHandler != null) {
            // If the request fails, the state is left unchanged, so the next resetState call asks
            // again.
            if(this.audioFocusHandler.requestFocus(3)) {
                this.focusState = AudioService.FocusState.GAINED;
            }

        }
    }
}
