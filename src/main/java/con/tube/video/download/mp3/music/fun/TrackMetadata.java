/*
 * Holds the six numbers and the song title that parse reads from a status page. empty() returns
 * one shared instance with zeros and an empty title, rather than a new object each time.
 */
package con.tube.video.download.mp3.music.fun;

/* A stream server's status line (its /7.html page): listeners, bitrate and the song playing. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /* Parses "current,status,peak,max,unique,bitrate,song title" inside the page's body; null if
       it is not such a line. */
    static TrackMetadata parse(String page) {
        // Keeps only the text between <body> and </body>, ignoring case and spanning lines; a page
        // without them is used whole, trimmed.
        String body = page.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,A, B" gives the title
        // "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // The title is stored untrimmed, unlike the numeric fields.
            metadata.songTitle = fields[6];
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
