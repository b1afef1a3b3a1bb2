/*
 * Opens PodcastPreferences and finds the DEFAULT_PLAY_MODE list in the fragment at
 * podcast_pref_content. It checks that the summary and getPlayMode follow the stored value: Stream
 * at first, then "Download, then play" after the value is set to DOWNLOAD.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void showsTheSavedPlayModeAndSavesAChangedOne() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));

        // setValue takes the enum constant's name, so that is the form the stored value has.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }
}
