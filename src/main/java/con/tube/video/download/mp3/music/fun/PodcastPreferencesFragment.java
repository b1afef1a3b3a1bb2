/*
 * Shows the podcast preference screen. onCreatePreferences builds the screen and stores the
 * DEFAULT_PLAY_MODE list preference, which onResume dereferences, so it must run first. The fragment is registered for
 * SharedPreferences changes only between onResume and onPause. Each change whose key gives a list
 * preference repeats, for that preference, the summary update that onResume applies to the play
 * mode.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * This fragment shows the preferences for the Podcast player
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Builds the preference screen, then looks up the play mode preference.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Look up the play mode preference
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        // The statement below dereferences playModePreference, which is null until onCreatePreferences has run.
        super.onResume();

        // Set the current summary text
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        // Set up a listener whenever a key changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if ( null != preferences ) {
            // Registering here and unregistering in onPause keeps the listener active only while
            // the fragment is resumed.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if ( null != preferences ) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null result fails instanceof, so keys without a list preference are ignored.
        Preference preference = findPreference(key);

        if ( preference instanceof ListPreference ) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    private ListPreference playModePreference;

} // end class PodcastPreferencesFragment
