/*
 * Runs downloads one at a time on the IntentService worker thread. Each request names a source uri
 * and a target path. The body is streamed into a sibling .part file, which is renamed into place
 * only when it is complete, and each outcome goes out as a broadcast keyed by the source uri.
 * Cancels arrive through onStartCommand on the main thread and are recorded in a shared set that
 * the worker polls between reads, so a cancel can stop a download that is already under way.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/* Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts how it went. */
public class FileDownloader extends IntentService {
    /**
     * Prefix shared by the extra keys and the broadcast actions; a broadcast action reads P +
     * "FileDownloader.broadcast.DOWNLOADED".
     */
    private static final String P = "con.tube.video.download.mp3.music.fun.";
    static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    /**
     * Source uris with a pending cancel, written on the main thread and read on the worker, hence
     * synchronized; remove consumes an entry when the worker checks for it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /* A cancel is taken at once, not queued behind the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent == null ? null : intent.getStringExtra(EXTRA_FROM_URI);
        // Requests without a source do nothing, and so do the queued cancel intents.
        if (fromUri == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // Clears a cancel left over from an earlier request for the same uri, which would
        // otherwise stop this download at its first read.
        cancelled.remove(fromUri);
        File file = new File(toPath);
        // An existing target counts as downloaded unless overwrite is asked for, so no request is
        // made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendDownloaded(fromUri, toPath, autoplay);
            return;
        }
        // Bytes go to a .part file, so the target path only ever holds a complete download.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200 ends as an ERROR broadcast through the catch below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null) {
                    for (String mime : refused) {
                        // The content type is lowercased and prefix-matched, so a refused entry
                        // "text/" stops "text/html; charset=UTF-8"; refused entries must be
                        // lowercase to match.
                        if (type.toLowerCase().startsWith(mime)) {
                            throw new IOException(fromUri + ": " + type);
                        }
                    }
                }
                // DOWNLOADING is sent only after the response has passed both checks.
                sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA_TO_PATH, toPath));
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // A cancel is noticed only after a read returns data; the partial file is
                        // then removed and CANCELLED is sent, while the finally blocks still close
                        // the streams and disconnect.
                        if (cancelled.remove(fromUri)) {
                            out.close();
                            part.delete();
                            sendBroadcast(broadcast("CANCELLED", fromUri));
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The rename happens after the streams are closed; a failed rename is reported as
            // ERROR.
            if (!part.renameTo(file)) {
                throw new IOException(toPath);
            }
            sendDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            // Removes any partial file before reporting the error with the exception message.
            part.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
        sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA_TO_PATH, toPath).putExtra(EXTRA_AUTOPLAY, autoplay));
    }

    /**
     * Every broadcast carries the source uri so that receivers can match it to their request.
     */
    private static Intent broadcast(String name, String fromUri) {
        return new Intent(P + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, fromUri);
    }
}
