/*
 * Finishes a track info request for one AudioItem on a Radio68226 screen. It removes dialog 3,
 * clears pendingTrackItem, fills the track info fields, clears trackInfoTask and shows dialog 2.
 */
package con.tube.video.download.mp3.music.fun;

final class Radio68226TrackInfoListener implements InfoListener
{

	Radio68226TrackInfoListener(Radio68226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(InfoResult result)
	{
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings rather than null.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}

	final Radio68226 owner;
	final AudioItem item;
}
