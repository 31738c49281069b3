/*
 * Fills the track-info fields from a TrackInfo for one item, then removes dialog 3 and shows
 * dialog 2. A null TrackInfo leaves artist, album and year empty; title and description always
 * come from the item.
 */
package com.mivorio.dev540217.app696646;

// Referenced classes of package com.mivorio.dev540217.app696646:
//            Audio218325, AudioItem, TrackInfo

final class Audio218325$17
	implements TrackInfoListener
{
	final Audio218325 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		// Cleared first so nothing from a previous track remains; every field is set before the
		// dialog is prepared and shown.
		Audio218325.clearTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		Audio218325.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

	Audio218325$17(Audio218325 audio218325, AudioItem audioitem)
	{
		this$0 = audio218325;
		item = audioitem;
	}
}
