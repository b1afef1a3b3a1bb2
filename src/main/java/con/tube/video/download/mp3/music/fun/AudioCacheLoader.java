/*
 * Reads a saved audio cache back on the IntentService worker thread. It loads the whole file named
 * by the FILENAME extra from the app's private files into memory, unmarshals the bytes into a
 * Parcel and rebuilds an AudioCacheMap through its CREATOR. The reply broadcast always carries
 * FILENAME back. Its action is LOADED with the map in AUDIO_CACHE, or ERROR when reading or
 * rebuilding throws.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/* Reads the map that AudioCacheSaver wrote to FILENAME and broadcasts it as LOADED, or ERROR. */
public class AudioCacheLoader extends IntentService {
    private static final String P = "con.tube.video.download.mp3.music.fun.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", filename);
        Parcel parcel = Parcel.obtain();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The whole file must be in memory before unmarshall, and the position is set back to
            // 0 so the CREATOR reads from the first byte.
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            reply.setAction(P + "AudioCacheLoader.broadcast.LOADED")
                    .putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // A missing file throws IOException, and a damaged one surfaces as a RuntimeException
            // from the CREATOR, such as an unknown state name in valueOf. Both end as ERROR.
            reply.setAction(P + "AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The parcel is recycled in every case, after the map has been read out of it.
            parcel.recycle();
        }
        sendBroadcast(reply);
    }
}
