/*
 * Robolectric tests of Playlist, its builder and loader, and AudioItem. They cover building from a
 * screen's resource arrays with a remote list expanded from a local StreamServer, and cancelling a
 * build. They also save and load JSON with its timestamp, move through tracks under the repeat and
 * shuffle modes, and round-trip an item through a parcel. threeTracks() also feeds
 * AudioServiceTest.
 */
package con.tube.video.download.mp3.music.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Items A, B and C of type ASSET, FILE and LIVE_STREAM; other tests rely on index 1 being the
     * remote file B.
     */
    static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("id", "title")
                .addTracks(new String[]{"a.wav", "http://localhost/b.wav", "http://localhost/c"},
                        new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                        new String[]{"ASSET", "FILE", "LIVE_STREAM"}).build();
    }

    @Test
    public void buildsFromAScreensArraysAndExpandsItsRemoteListFromTheServer() throws Exception {
        // Serves stubs/radio/files on the default port so the remote list can be fetched; finally
        // stops it even when an assertion fails.
        StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/radio/files")).start();
        try {
            assertTrue(Playlist.isExpandable(context, R.array.Radio63378_track_types, R.array.Radio63378_track_files));
            Playlist playlist = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Radio63378_track_files,
                    R.array.Radio63378_track_titles, R.array.Radio63378_track_descriptions, R.array.Radio63378_track_types).build();
            // The arrays plus the expanded list must give four items, the fourth being the listed
            // stream titled "song".
            assertEquals(4, playlist.size());
            assertEquals("Evening Song", playlist.getItem(1).title);
            assertTrue(playlist.getItem(2).isAsset());
            AudioItem listed = playlist.getItem(3);
            assertEquals("http://localhost:8765/stream", listed.uri);
            assertTrue(listed.type.isLiveStream());
            assertEquals("song", listed.title);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCancelledBuildGivesNoPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.cancel();
        // A builder cancelled before build() must return null instead of a playlist.
        assertNull(builder.build());
    }

    @Test
    public void savesAndLoadsBackWithItsAge() throws Exception {
        Playlist playlist = threeTracks();
        playlist.folder = "sounds";
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.isSamePlaylist(playlist));
        // The loader must keep the saved timestamp, which tells how old the file is.
        assertEquals(playlist.timestamp, loader.timestamp);
        assertEquals("sounds", loaded.folder);
        assertEquals("http://localhost/b.wav", loaded.getUri(1));
        assertTrue(loaded.getItem(2).type.isLiveStream());
        // Loading a file that was never saved must throw FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no file");
        } catch (FileNotFoundException e) {
            // the manager's NOT_FOUND
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // From a fresh playlist, a manual advance lands on index 0.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // Past the last track with no repeat, the index becomes -1.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // ALL_TRACKS wraps both ways: 2 advances to 0 and 0 goes back to 2.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        // ONE_TRACK repeats only on automatic advances; a manual one past the end still gives -1,
        // and previous at 0 stays at 0.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Each of twenty manual advances must land on a valid index other than the one before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertFalse(playlist.isCurrentIndex(before));
        }
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = threeTracks().getItem(1);
        item.artist = "The Players";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy must match the original after the round trip, artist included, and still be
        // downloadable.
        assertTrue(back.matches(item));
        assertEquals("The Players", back.artist);
        assertTrue(back.isDownloadable());
        // Two empty items must not match each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }
}
