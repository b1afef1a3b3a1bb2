/*
 * Finishes a track info request for one AudioItem on a Radio63381 screen. onResult removes dialog
 * 3, clears pendingTrackInfoItem and fills the track info fields. It then clears trackInfoTask and
 * shows dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio63381TrackInfoListener
        implements InfoListener {
    private final Radio63381 owner;
    private final AudioItem item;

    Radio63381TrackInfoListener(Radio63381 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(InfoResult result) {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year, never null. Title and
        // description always come from the item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        // Reached only after trackInfoTask is cleared and all fields are set.
        owner.showDialog(2);
    }
}
