/*
 * Robolectric tests of AudioService and SoundboardService, plus one of SetRingtoneService. Each
 * player service is built and given the three-track playlist from PlaylistTest. Tests drive it
 * with intents whose actions come from the service's own getter methods. After each command the
 * main looper is idled so posted work and broadcasts run. Results are read from the service's
 * state and from the newest broadcast with a given action.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "con.tube.video.download.mp3.music.fun.";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void everySourcePlays() {
        // Every source reports a length of 60000 ms and no preparation delay, so the fake player
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void command(Service service, String action, int index) {
        // The track index is passed as an extra; the pause test sends -1 to resume without
        // choosing a track.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast back, so the latest state of each kind wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    AudioService playing(Class<? extends AudioService> type, int index) {
        AudioService service = Robolectric.buildService(type).create().get();
        service.setPlaylist(PlaylistTest.threeTracks());
        command(service, service.getPlayAction(), index);
        return service;
    }

    @Test
    public void playsAnItemAndBroadcastsItsStateAndText() {
        AudioService service = playing(AudioService.class, 1);
        assertTrue(service.isPlaying());
        assertEquals("Playing", lastBroadcast(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals("B", lastBroadcast(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Two seconds of looper time must yield position 2, a count in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, lastBroadcast(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseStopNextAndPreviousFollowTheModes() {
        AudioService service = playing(AudioService.class, 1);
        command(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        command(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getTrackTitle());
        // From B one skip reaches C; a second skip past the last track stops playback under the
        // default repeat mode.
        command(service, service.getSkipAction(), 0);
        assertEquals("C", service.getTrackTitle());
        command(service, service.getSkipAction(), 0);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, rewinding after the stop must land on C.
        command(service, service.getRewindAction(), 0);
        assertEquals("C", service.getTrackTitle());
        command(service, service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastBroadcast(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void anItemThatCannotBePlayedIsReportedAsAnError() {
        // Item 0 is the asset a.wav; the test expects it to fail, leaving the service stopped and
        // an ERROR message broadcast.
        AudioService service = playing(AudioService.class, 0);
        assertTrue(service.isStopped());
        assertNotNull(lastBroadcast(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aFocusLossPausesAndDuckingKeepsPlaying() {
        AudioService service = playing(AudioService.class, 1);
        // A duckable transient loss keeps playing, while a full loss pauses.
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
    }

    @Test
    public void theSoundboardsPlayRestartsASoundThatPlaysWhereThePlayerGoesOn() {
        AudioService player = playing(AudioService.class, 1);
        AudioService soundboard = playing(SoundboardService.class, 1);
        // Both services have played three seconds when play is sent again for the index they
        // already play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        command(player, player.getPlayAction(), 1);
        // The player keeps its place at 3, while the soundboard restarts at 0 and keeps playing.
        assertEquals(3, player.getPosition());
        command(soundboard, soundboard.getPlayAction(), 1);
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.isPlaying());
    }

    @Test
    public void setsAnAssetAsTheRingtoneOrReportsAnError() throws Exception {
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem jingle = new AudioItem("jingle.wav", "Jingle", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent().putExtra(P + "SetRingtoneService.AUDIO_ITEM", jingle)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is protected, so reflection calls it directly and it runs synchronously
        // on the test thread.
        java.lang.reflect.Method handle = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(ringtones, intent);
        assertNotNull(lastBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // An asset name that doesn't exist must end in the ERROR broadcast.
        jingle.uri = "missing.wav";
        // putExtra replaces the item in the same intent, keeping folder and type.
        handle.invoke(ringtones, intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", jingle));
        assertNotNull(lastBroadcast(P + "SetRingtoneService.ERROR"));
    }
}
