/*
 * Immutable set of seven tag strings built through Builder, whose setters turn null into "", so no
 * field is ever null.
 */
package con.tube.video.download.mp3.music.fun;

/* The tags of an audio file; a missing tag is "". */
public class InfoResult {
    /**
     * One shared instance with every field "", returned by empty() for failed reads.
     */
    private static final InfoResult EMPTY = new Builder().build();

    public final String title, artist, album, year, trackNumber, duration, genre;

    private InfoResult(Builder b) {
        title = b.title;
        artist = b.artist;
        album = b.album;
        year = b.year;
        trackNumber = b.trackNumber;
        duration = b.duration;
        genre = b.genre;
    }

    public static InfoResult empty() {
        return EMPTY;
    }

    public static class Builder {
        /**
         * Every tag starts as "", so a tag that is never set reads as empty.
         */
        private String title = "", artist = "", album = "", year = "", trackNumber = "", duration = "", genre = "";

        public Builder() {
        }

        private static String orEmpty(String value) {
            return value == null ? "" : value;
        }

        public Builder setTitle(String title) {
            this.title = orEmpty(title);
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = orEmpty(artist);
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = orEmpty(album);
            return this;
        }

        public Builder setYear(String year) {
            this.year = orEmpty(year);
            return this;
        }

        public Builder setTrackNumber(String trackNumber) {
            this.trackNumber = orEmpty(trackNumber);
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = orEmpty(duration);
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = orEmpty(genre);
            return this;
        }

        /**
         * Copies the builder's current values, so the builder may be changed and built again
         * without touching earlier results.
         */
        public InfoResult build() {
            return new InfoResult(this);
        }
    }
}
