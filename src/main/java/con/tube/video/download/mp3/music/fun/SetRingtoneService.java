/*
 * Handles each request on the IntentService worker thread. It reads item, asset folder and type
 * from extras keyed with the P prefix, opens the sound as an asset or a URL stream, and copies it
 * into the type's public folder. It then registers the copy with the media store and makes it the
 * default for that type. From API 29 the media store row is inserted first and written through its
 * content URI; earlier versions write a plain file and insert the row after.
 */
package con.tube.video.download.mp3.music.fun;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/* Copies an AudioItem's sound to shared storage and makes it the default ringtone, notification
   or alarm sound (RINGTONE_TYPE 1, 2 or 4); broadcasts RINGTONE_SET, or ERROR. */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra keys and for the result action, which is P followed by RINGTONE_SET or
     * ERROR.
     */
    private static final String P = "con.tube.video.download.mp3.music.fun.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Any type other than alarm or notification, unknown ones included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the extension gives no known type, audio/mpeg is assumed.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // An asset path gets the folder in front unless the folder is null or empty, so folder
            // "sounds" and uri "a.wav" open "sounds/a.wav".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            OutputStream out;
            File file = null;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves out null, which the check below turns into an
                // IOException.
                out = uri == null ? null : getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = null;
                out = new FileOutputStream(file);
            }
            // The input is closed before failing so the opened asset or connection is released.
            if (out == null) {
                in.close();
                throw new IOException(name);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when the copy throws.
                out.close();
                in.close();
            }
            if (file != null) {
                // Before API 29 the row is added only once the file exists, with DATA pointing at
                // it; a null row is a failure.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(file.getPath());
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is broadcast on success and on failure alike, so listeners always hear back.
        sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
