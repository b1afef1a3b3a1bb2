/*
 * Each test gets a fresh harness and screen from @Before, which also waits for the list to hold
 * four items, and @After stops the server. Tests act as a user would, through row clicks, the
 * toolbar menu, context menus and lifecycle calls. They then settle and check AudioService state,
 * views, dialogs, toasts, started activities and the playlist manager's broadcasts. Broadcasts
 * pile up over a test, so checks count them before an action and look only at the ones after. A
 * subclass supplies row() and may override startsOnOpen().
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/* The jobs every Radio screen does, each run through the screen as the start opens it. A
   subclass names the screen by its row in the start's list. */
public abstract class ScreenJobsTest {
    ScreenHarness harness;
    Activity screen;

    /**
     * Position in the start's list, used on setup and on every reopen.
     */
    abstract int row();

    /* Whether the screen starts its first track when it opens afresh. */
    boolean startsOnOpen() {
        // Override with false for a screen that does not start playing by itself.
        return true;
    }

    /* The time's visibilities over a second and a half. */
    java.util.Set<Integer> timeVisibilities() {
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        // Six 250 ms steps of looper time cover 1.5 s. As a set, a steady view gives just
        // {VISIBLE} and a blinking one adds INVISIBLE.
        for (int i = 0; i < 6; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Before
    public void open() throws Exception {
        harness = new ScreenHarness();
        screen = harness.open(row());
        // A screen that never fills its list fails here, before any test body runs.
        assertTrue("the list is shown", harness.settle(() -> rows() == 4));
    }

    @After
    public void close() {
        harness.close();
    }

    int rows() {
        // 0 while no adapter is set, so settle can poll before the screen attaches one.
        return harness.list().getAdapter() == null ? 0 : harness.list().getAdapter().getItemCount();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void play(int row) throws Exception {
        harness.list().getChildAt(row).performClick();
        // The current item must be the very object at that playlist position, compared with ==.
        assertTrue(harness.settle(() -> harness.audio.isPlaying()
                && harness.audio.getCurrentItem() == harness.audio.getPlaylist().getItem(row)));
    }

    /* Picks an item of the options menu that the screen's toolbar shows. */
    void menu(int id) {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Fails plainly when the item is missing, rather than letting performIdentifierAction
        // return false unnoticed.
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
    }

    List<String> dialogTexts() throws Exception {
        // Waits for a showing dialog whose title_text exists, then collects the visible texts from
        // its decor view.
        harness.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return StartTest.texts(dialog.getWindow().getDecorView(), new java.util.ArrayList<String>());
    }

    /**
     * Three seconds of looper time after play must show 0:02 or 0:03; the pattern accepts either.
     */
    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        play(1);
        assertTrue(harness.settle(() -> text(R.id.track_title).equals("Evening Song")));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(harness.settle(() -> text(R.id.time_current).matches("0:0[23]")));
    }

    /**
     * The settle result is ignored. A screen that never starts runs out the wait and must then
     * report not playing; one that does start must be on index 0.
     */
    @Test
    public void aFreshOpenStartsTheFirstTrackWhereTheScreenDoesSo() throws Exception {
        harness.settle(() -> harness.audio.isPlaying());
        assertEquals(startsOnOpen(), harness.audio.isPlaying() && harness.audio.getPlaylist().getCurrentIndex() == 0);
    }

    /**
     * While playing, every sample over 1.5 s is VISIBLE; after pause, at least one sample in the
     * next 1.5 s is INVISIBLE.
     */
    @Test
    public void pauseAndStopWorkAndTheTimeBlinksOnlyWhilePaused() throws Exception {
        play(1);
        assertEquals(java.util.Collections.singleton(View.VISIBLE), timeVisibilities());
        screen.findViewById(R.id.pause).performClick();
        assertTrue(harness.settle(() -> harness.audio.isPaused()
                && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        assertTrue(timeVisibilities().contains(View.INVISIBLE));
        screen.findViewById(R.id.stop).performClick();
        assertTrue(harness.settle(() -> harness.audio.isStopped()));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        screen.onContextItemSelected(harness.contextItem(0, R.string.audio_context_menu_track_info));
        String shown = String.join("\n", dialogTexts());
        assertTrue(shown, shown.contains("song"));
        assertTrue(shown, shown.contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void trackInfoShowsAFilesArtistAlbumAndYear() throws Exception {
        // The tags are keyed by this URL and an empty header map, so the retriever returns them
        // only for exactly this source.
        DataSource source = DataSource.toDataSource("http://localhost:8765/song.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        screen.onContextItemSelected(harness.contextItem(1, R.string.audio_context_menu_track_info));
        List<String> shown = dialogTexts();
        assertTrue(shown.toString(), shown.contains("The Players") && shown.contains("Tones") && shown.contains("2023"));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        play(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Evening Song"));
    }

    @Test
    public void theMenuStopsPlayback() throws Exception {
        play(1);
        menu(R.id.stop);
        assertTrue(harness.settle(() -> harness.audio.isStopped()));
    }

    @Test
    public void refreshExpandsTheListAgainAndAReopenedScreenLoadsIt() throws Exception {
        // The saved list is a file named after the screen's class in the app's files directory.
        // deleteFile must succeed, so the file already exists after setup.
        String file = screen.getClass().getSimpleName() + "_playlist.json";
        assertTrue(screen.deleteFile(file));
        menu(R.id.refresh);
        assertTrue(harness.settle(() -> screen.getFileStreamPath(file).exists()));
        // The screen is destroyed before reopening, so the new one loads the list that refresh
        // wrote.
        harness.controller.pause().stop().destroy();
        screen = harness.open(row());
        assertTrue(harness.settle(() -> rows() == 4));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndShuffleOutlastsARefresh() throws Exception {
        play(1);
        menu(R.id.shuffle_mode_on);
        // settle(() -> true) runs exactly one round: idle, deliver starts, idle.
        harness.settle(() -> true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        harness.settle(() -> true);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getPlaylist().repeatMode);
        // Only expand broadcasts sent after this count prove the refresh ran; shuffle must still
        // be set after it.
        int expanded = managerBroadcasts("PLAYLIST_EXPANDED").size();
        menu(R.id.refresh);
        assertTrue(harness.settle(() -> managerBroadcasts("PLAYLIST_EXPANDED").size() > expanded));
        harness.settle(() -> true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
    }

    /* What the screen's playlist manager has broadcast under this name. */
    List<Intent> managerBroadcasts(String name) {
        // The action joins the package, the screen's simple class name and the broadcast name,
        // which tells each screen's manager apart.
        String action = "con.tube.video.download.mp3.music.fun." + screen.getClass().getSimpleName() + ".PlaylistManager.broadcast." + name;
        List<Intent> sent = new java.util.ArrayList<Intent>();
        // Iterates a copy of every broadcast recorded since the test began.
        for (Intent intent : new java.util.ArrayList<Intent>(shadowOf(harness.app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    String status(Intent broadcast) {
        return broadcast.getStringExtra("con.tube.video.download.mp3.music.fun.PlaylistManager.extra.STATUS");
    }

    @Test
    public void aDamagedSavedListIsALoadErrorAndTheListIsBuiltAgain() throws Exception {
        String file = screen.getClass().getSimpleName() + "_playlist.json";
        int saved = managerBroadcasts("PLAYLIST_SAVED").size();
        // Destroying the screen must save the list before the file is replaced.
        harness.controller.pause().stop().destroy();
        assertTrue(harness.settle(() -> managerBroadcasts("PLAYLIST_SAVED").size() > saved));
        // Mode 0 truncates, leaving only an unfinished JSON object in the file.
        java.io.OutputStream out = harness.app.openFileOutput(file, 0);
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        int notLoaded = managerBroadcasts("PLAYLIST_NOT_LOADED").size();
        screen = harness.open(row());
        assertTrue(harness.settle(() -> managerBroadcasts("PLAYLIST_NOT_LOADED").size() > notLoaded));
        // get(notLoaded) is the first broadcast sent after the count was taken.
        assertEquals("ERROR_LOADING", status(managerBroadcasts("PLAYLIST_NOT_LOADED").get(notLoaded)));
        assertTrue(harness.settle(() -> rows() == 4));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        // The manager service's class is the screen's full class name plus _PlaylistManager.
        String manager = screen.getClass().getName() + "_PlaylistManager";
        String action = "con.tube.video.download.mp3.music.fun." + screen.getClass().getSimpleName() + ".PlaylistManager.action.";
        int errors = managerBroadcasts("ERROR").size();
        // Both starts are delivered in the same settle round, CANCEL first.
        harness.app.startService(new Intent(action + "CANCEL").setClassName(harness.app, manager));
        harness.app.startService(new Intent(action + "EXPAND").setClassName(harness.app, manager));
        assertTrue(harness.settle(() -> managerBroadcasts("ERROR").size() > errors));
        // The pause and the extra round let a late second report arrive, so the count proves there
        // is exactly one.
        Thread.sleep(300);
        harness.settle(() -> true);
        List<Intent> sent = managerBroadcasts("ERROR");
        assertEquals(errors + 1, sent.size());
        assertEquals("CANCELLED_EXPANDING", status(sent.get(errors)));
    }

    @Test
    public void theOptionsMenuOpensThePreferences() throws Exception {
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upGoesBackToTheStart() {
        // The home item goes straight to onOptionsItemSelected, as the up button would send it.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Runs right after setup, with no play() call, and reads the toast without settling.
     */
    @Test
    public void goToCurrentTrackSaysWhatItCan() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackAndTheListSurviveARotation() throws Exception {
        play(1);
        // recreate() destroys the activity and builds a new one from its saved state, so screen
        // must be read again. AudioService is held by the harness and outlives it.
        harness.controller.recreate();
        screen = harness.controller.get();
        assertTrue(harness.settle(() -> rows() == 4 && text(R.id.track_title).equals("Evening Song")));
        assertTrue(harness.audio.isPlaying());
    }
}
