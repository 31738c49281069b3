/*
 * Fills the outer activity's track-info fields from the captured item and the received TrackInfo,
 * using empty strings when info is null, then prepares and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev540217.app696646;

final class Audio218288$17 implements TrackInfoListener
{
	Audio218288$17( Audio218288 activity, AudioItem item )
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		this.outer.removeDialog(3);
		Audio218288.clearTrackInfo(outer);
		this.outer.trackInfoTitle = val$item.title;
		if (info != null)
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = val$item.description;
		this.outer.showingTrackInfo = true;
		Audio218288.prepareTrackInfoDialog(outer);
		this.outer.showDialog(2);
	}

	final Audio218288 outer;
	final AudioItem val$item;
}
