/*
 * Runnable that shows dialog 2 with track info built from the AudioItem alone. Artist, album, year
 * and shoutcast are emptied, while title and description come from the item.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio183798$17 implements Runnable {
    final Radio183798 owner;
    final AudioItem item;

    Radio183798$17(Radio183798 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio183798.access$5000(this.owner);
        // Unlike Radio183798$16, access$5200 runs here before the fields are filled.
        Radio183798.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio183798.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
