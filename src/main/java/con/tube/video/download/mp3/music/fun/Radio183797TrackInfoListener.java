/*
 * Fills the owner's track info fields for one AudioItem once its info has loaded, after removing
 * dialog 3, and then shows dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio183797TrackInfoListener implements InfoListener {
    final Radio183797 owner;
    final AudioItem item;

    Radio183797TrackInfoListener(Radio183797 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(InfoResult result) {
        this.owner.removeDialog(3);
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no result, artist, album and year become empty strings rather than null. Title and
        // description always come from the item, and the shoutcast field is always emptied.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
        // Shown last, after every track info field and showingTrackInfo have been set.
        this.owner.showDialog(2);
    }
}
