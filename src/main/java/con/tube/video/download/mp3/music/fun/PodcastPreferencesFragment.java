/*
 * Shows the podcast preference screen. a() builds the screen and stores the DEFAULT_PLAY_MODE list
 * preference, which onResume dereferences, so a() must run first. The fragment is registered for
 * SharedPreferences changes only between onResume and onPause. Each change whose key gives a list
 * preference repeats, for that preference, the a(f()) update that onResume applies to the play
 * mode.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * This fragment shows the preferences for the Podcast player
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Builds the preference screen, then looks up the play mode preference.
     */
    @Override
    public final void a() {
        // a_4 must already be set; otherwise a RuntimeException stops the method before any state
        // changes.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
        PreferenceManager manager = this.a_4;
        boolean screenChanged;
        // screenChanged is true only when the new screen differs from manager.c; the old
        // manager.c, if any, gets l() before it is replaced.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            b = true;
            // At most one message 1 stays pending on e, and none is sent while c_3 is false.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Look up the play mode preference
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        // The statement below dereferences playModePreference, which is null until a() has run.
        super.onResume();

        // Set the current summary text
        playModePreference.a((CharSequence) playModePreference.f().toString());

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
        Preference preference = a(key);

        if ( preference instanceof ListPreference ) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

    private ListPreference playModePreference;

} // end class PodcastPreferencesFragment
