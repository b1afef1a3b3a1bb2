/*
 * Hosts the podcast preferences. onCreate puts a PodcastPreferencesFragment into the
 * podcast_pref_content container and sets up the toolbar and action bar. The home button finishes
 * the activity. The static getPlayMode lets other code read the saved play mode without an
 * instance of this activity.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The preferences screen for the podcast player
 *
 */
public class PodcastPreferences extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must provide podcast_pref_content for the transaction below. That transaction
        // runs on every creation, so after a configuration change a new fragment replaces the one
        // the manager restored.
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content
        getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.podcast_pref_content,
                                     new PodcastPreferencesFragment())
                            .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar; then no support action bar is set here, and the null
        // check below covers a missing bar.
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /** Called when an options item has been selected */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // the home button on the action bar
                // The item still goes to super, and its result is returned.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Get the currently saved playmode value from the Shared Preferences.
     *
     * @return The currently saved playmode value from the Shared Preferences.
     *          If there aren't any Shared Preferences, we return the streaming playmode.
     */
    public static PlayerType getPlayMode(final Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if ( null != preferences ) {
            // See if there's a saved play mode
            String playModeString = preferences.getString("DEFAULT_PLAY_MODE",
                                                                                    PlayerType.STREAM.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlayerType
            // constant name, so this key must only ever hold such a name.
            playMode = PlayerType.valueOf(playModeString); // Set the play mode to what's saved
        }
        return playMode;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Called after super.onStop(), passing this activity to AdManager.
        AdManager.onActivityStop(this);
    }

    /**
     * Set in onCreate from R.id.toolbar; null when the layout has none.
     */
    protected Toolbar toolbar;
}
