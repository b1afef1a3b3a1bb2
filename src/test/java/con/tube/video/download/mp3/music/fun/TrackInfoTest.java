/*
 * Checks the metadata lookups: MetadataTask against a running StreamServer and against no server,
 * and TrackMetadata.parse on raw pages. It also checks the asset and HTTP info tasks against tags
 * registered with the shadow retriever. Results come back through callbacks that the tests pump
 * out of the main looper, idling with 10 ms sleeps.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radio.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Slot 0 holds the metadata, slot 1 the error code, and slot 2 a done flag set only on
     * success.
     */
    final Object[] got = new Object[3];

    MetadataTask.LookupListener listener() {
        return new MetadataTask.LookupListener() {
            public void onMetadataLoaded(TrackMetadata metadata) {
                got[0] = metadata;
                got[2] = Boolean.TRUE;
            }

            public void onLookupError(String url, int code) {
                got[1] = code;
            }
        };
    }

    void await() throws Exception {
        // Stops at the done flag or after 500 rounds. An error never sets the flag, so an error
        // lookup waits about five seconds.
        for (int i = 0; i < 500 && got[2] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    TrackMetadata lookup(String uri) throws Exception {
        // Clearing every slot keeps an earlier lookup's result from passing for this one.
        got[0] = got[1] = got[2] = null;
        new MetadataTask(listener()).execute(uri);
        await();
        // null when no metadata arrived, as on an error.
        return (TrackMetadata) got[0];
    }

    @Test
    public void readsTheStreamsStatusAsListenersConnect() throws Exception {
        StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/radio/files")).start();
        try {
            TrackMetadata before = lookup("http://localhost:8765/stream");
            assertEquals(0, before.currentListeners);
            assertEquals(1, before.online);
            assertEquals(64, before.bitrate);
            assertEquals(32, before.maxListeners);
            assertEquals("song", before.getSongTitle());
            // Reading from the held stream makes the server count one listener. The second lookup
            // runs while that connection is still open.
            try (InputStream listening = new URL("http://localhost:8765/stream").openStream()) {
                listening.read(new byte[100]);
                TrackMetadata during = lookup("http://localhost:8765/stream");
                assertEquals(1, during.currentListeners);
                assertEquals(1, during.peakListeners);
                assertEquals(1, during.uniqueListeners);
            }
        } finally {
            // In finally, so a failed assertion does not keep the port from the other tests that
            // use it.
            server.stop();
        }
    }

    @Test
    public void anUnreachableServerIsAnError() throws Exception {
        // No server is started here, so the connection fails and only onLookupError fills a slot.
        assertNull(lookup("http://localhost:8765/stream"));
        assertEquals(MetadataTask.ERROR_UNREACHABLE, got[1]);
    }

    @Test
    public void aPageThatIsNoStatusLineIsABadPage() {
        assertNull(TrackMetadata.parse("<html><body>Not found</body></html>"));
        // The body's first comma-separated field becomes currentListeners: 7 here.
        assertEquals(7, TrackMetadata.parse("<html><body>7,1,9,32,8,128,A, B</body></html>").currentListeners);
    }

    @Test
    public void tagsOfAnAssetAndOfAServedFileArriveUnderTheirNames() throws Exception {
        // Maps a descriptor with its offset to the key asset@offset, so sources built from the
        // same descriptor and offset compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("jingle.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        DataSource fileSource = DataSource.toDataSource("http://localhost:8765/song.wav", new HashMap<String, String>());
        // Both sources get the same three tags, so both results must carry the same values.
        for (DataSource source : new DataSource[]{assetSource, fileSource}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        InfoResult[] results = new InfoResult[2];
        new AssetTrackInfoTask(result -> results[0] = result).execute(asset);
        new HttpInfoTask(result -> results[1] = result).execute("http://localhost:8765/song.wav");
        // Waits until both callbacks have filled their slots, or 500 rounds pass.
        for (int i = 0; i < 500 && (results[0] == null || results[1] == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (InfoResult result : results) {
            assertEquals("Artist", result.artist);
            assertEquals("Album", result.album);
            assertEquals("1999", result.year);
        }
    }
}
