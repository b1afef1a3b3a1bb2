/*
 * Does the reverse of AudioCacheLoader on an IntentService worker thread. It writes the
 * AUDIO_CACHE map into a Parcel, marshals it to bytes and writes them to the FILENAME file in the
 * app's private storage. It then broadcasts AudioCacheSaver.broadcast.SAVED or ERROR, with
 * FILENAME attached, whichever way the write ended.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/* Writes the AUDIO_CACHE map to the app's FILENAME file and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String P = "con.tube.video.download.mp3.music.fun.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier contents instead of appending, so the file holds
            // exactly one map.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // A missing map extra fails in writeToParcel with a NullPointerException, which also
            // ends here as ERROR.
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", filename));
    }
}
