/*
 * Reads the tags of a remote audio file on a background thread with MediaMetadataRetriever, passes
 * the retriever to AssetTrackInfoTask.readTags, and hands the InfoResult to the listener on the
 * main thread.
 */
package con.tube.video.download.mp3.music.fun;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/* Reads the tags of an audio file on a server. */
public final class HttpInfoTask extends AsyncTask<String, Void, InfoResult> implements TrackInfoTask {
    private InfoListener callback;

    public HttpInfoTask(InfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected InfoResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return InfoResult.empty();
        } finally {
            try {
                // The retriever is released on every path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(InfoResult result) {
        if (!isCancelled() && callback != null) {
            callback.onResult(result);
        }
    }
}
