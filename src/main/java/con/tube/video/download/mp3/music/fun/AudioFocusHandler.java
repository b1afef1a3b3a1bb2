/*
 * Requests music-stream audio focus and turns later focus changes into calls on a
 * PlaybackListener. A duckable transient loss passes true to setVisible, while a transient or full
 * loss passes false. Regaining focus calls close. Other codes, and a null listener, are ignored.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    PlaybackListener listener;

    public AudioFocusHandler(Context context, PlaybackListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /* Request audio focus for the music stream with this handler as the callback.
     Use with AudioManager.AUDIOFOCUS_* values. For instance:
     requestFocus(AudioManager.AUDIOFOCUS_GAIN). Returns true if
     successful. */
    public final boolean requestFocus(int stream) {
            // Only a granted request counts as success, and any other result returns false.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, stream); }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if(listener != null) {
            switch(focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.setVisible(true);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss and a permanent loss take the same path.
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.setVisible(false);
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.close();
                    break;

                default:
                    ;
            }
        }
    }
}
