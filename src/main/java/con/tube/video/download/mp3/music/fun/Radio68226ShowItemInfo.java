/*
 * Runnable that opens dialog 2 on a Radio68226 screen from the AudioItem alone. It clears
 * pendingTrackItem and trackInfoTask, takes title and description from the item, and empties
 * artist, album, year and shoutcast.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio68226ShowItemInfo implements Runnable
{

	Radio68226ShowItemInfo(Radio68226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Shown last, once showingTrackInfo and every field are set.
		owner.showDialog(2);
	}

	final Radio68226 owner;
	final AudioItem item;
}
