package con.tube.video.download.mp3.music.fun;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* Reads the status page (/7.html) of the server of a stream's uri. */
public class MetadataTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
    /* The page is no status line: do not ask this server again. */
    public static final int ERROR_BAD_PAGE = -1;
    /* The server could not be reached. */
    public static final int ERROR_UNREACHABLE = -2;
    /* The server has no status page: do not ask it again. */
    public static final int ERROR_NO_PAGE = -3;

    public interface LookupListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLookupError(String url, int code);
    }

    private final LookupListener listener;
    private String url;
    private int error;

    public MetadataTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        url = uris[0];
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, n);
                }
                in.close();
                TrackMetadata metadata = TrackMetadata.parse(page.toString("UTF-8"));
                if (metadata == null) {
                    error = ERROR_BAD_PAGE;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    /* On failure the listener hears the error first, then null. */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            listener.onLookupError(url, error);
        }
        listener.onMetadataLoaded(metadata);
    }
}
