/*
 * Reads audio tags from an asset file descriptor on a background thread and hands the resulting
 * InfoResult to an InfoListener on the main thread. extractMetadata points a
 * MediaMetadataRetriever at the descriptor's byte range, and readTags pulls each tag into a
 * builder. A null descriptor or a runtime failure yields InfoResult.empty(). Cancelling drops the
 * listener, so no result is delivered afterwards.
 */
package con.tube.video.download.mp3.music.fun;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, InfoResult> implements CancelableTask {
    private InfoListener callback;
    public AssetTrackInfoTask(InfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected final InfoResult doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and the array must hold at least one element.
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener here releases it, and onPostExecute then skips delivery.
        callback = null;
    }

    @Override
    protected final void onPostExecute(InfoResult result) {
        if(!isCancelled() && callback != null)
            callback.onResult(result);
    }

    private static InfoResult extractMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if(params[0] != null) {
            try {
                // Offset and length limit reading to the asset's own bytes, since an asset
                // descriptor can point into a larger packed file.
                retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
                return readTags(retriever);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            } catch(RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The retriever is released whether tag reading returns or throws.
                try {
                    retriever.release();
                } catch(java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return InfoResult.empty();
    }

    /* The tags of the source the retriever has been given. */
    static InfoResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // When no artist tag exists, the album artist stands in, and both may still be null.
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String duration_str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        return new InfoResult.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setTrackNumber(trackNumber)
            .setAlbum(album)
            .setYear(year)
            .setDuration(duration_str)
            .setGenre(genre)
            .build();
    }
}
