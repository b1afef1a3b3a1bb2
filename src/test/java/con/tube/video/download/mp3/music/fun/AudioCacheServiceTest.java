/*
 * Robolectric tests of AudioCacheService driven by onStartCommand intents. Each test builds the
 * service, places it in a ScreenHarness, and records every state the listener reports. It then
 * waits with harness.settle until a condition holds. The tests cover downloading then deleting a
 * file, refusing an HTML page, cancelling a running download, and saving the cache then reloading
 * it in a fresh service.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for actions and extras, e.g. the DOWNLOAD action becomes P +
     * "AudioCache.action.DOWNLOAD".
     */
    static final String P = "con.tube.video.download.mp3.music.fun.";
    static final String SONG = "http://localhost:8765/song.wav";
    ScreenHarness harness;
    AudioCacheService cache;
    final List<CacheItem.CacheState> states = new ArrayList<CacheItem.CacheState>();

    @Before
    public void start() throws Exception {
        harness = new ScreenHarness();
        cache = service();
        // States are appended in arrival order, which the first test compares as one list.
        cache.setListener((uri, state) -> states.add(state));
    }

    @After
    public void stop() {
        harness.close();
    }

    AudioCacheService service() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        harness.services.put(AudioCacheService.class.getName(), service);
        return service;
    }

    void command(String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1 and exactly one string extra per command.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    boolean broadcast(String action) {
        // True if any broadcast sent so far had the action; earlier ones count, since the list is
        // never cleared here.
        for (Intent sent : shadowOf(harness.app).getBroadcastIntents()) {
            if (sent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsAFileIntoTheCacheAndDeletesIt() throws Exception {
        command("DOWNLOAD", "FROM_URI", SONG);
        assertTrue(harness.settle(() -> cache.getStatus(SONG) == CacheItem.CacheState.DOWNLOADED));
        // The listener must report exactly QUEUED, DOWNLOADING, DOWNLOADED, in that order and with
        // nothing repeated.
        assertEquals(List.of(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED), states);
        File file = new File(cache.getPath(SONG));
        // The cached copy must have the same length as the stub file it was served from.
        assertEquals(new File("stubs/radio/files/song.wav").length(), file.length());

        command("DELETE", "FROM_URI", SONG);
        assertTrue(harness.settle(() -> broadcast("DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(SONG));
    }

    @Test
    public void refusesAnHtmlPage() throws Exception {
        String page = "http://localhost:8765/";
        command("DOWNLOAD", "FROM_URI", page);
        assertTrue(harness.settle(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR));
        Intent error = null;
        // Keeps the last ERROR broadcast; with none sent, error stays null and the next assertion
        // throws.
        for (Intent sent : shadowOf(harness.app).getBroadcastIntents()) {
            if (sent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
                error = sent;
            }
        }
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        // The message must name the text/html content type that caused the refusal.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        String stream = "http://localhost:8765/stream";
        command("DOWNLOAD", "FROM_URI", stream);
        // Waiting for DOWNLOADING first makes the cancel hit a download in progress.
        assertTrue(harness.settle(() -> cache.getStatus(stream) == CacheItem.CacheState.DOWNLOADING));
        cache.cancelDownload(stream);
        assertTrue(harness.settle(() -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED));
        // A cancelled download must leave no file at its cache path.
        assertFalse(new File(cache.getPath(stream)).exists());
    }

    @Test
    public void aSavedCacheIsLoadedBackByANewService() throws Exception {
        command("DOWNLOAD", "FROM_URI", SONG);
        assertTrue(harness.settle(() -> cache.hasFile(SONG)));
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(harness.settle(() -> broadcast("SAVED")));
        // Destroying the first service means the second can only know the entry through the saved
        // file.
        cache.onDestroy();

        cache = service();
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(harness.settle(() -> broadcast("LOADED")));
        assertTrue(cache.hasFile(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(SONG));
    }
}
