/*
 * When track info arrives, closes dialog 3, resets the owner's track-info fields and fills them
 * from the AudioItem and the TrackInfo, then prepares and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218292$17 implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio218292.clearTrackInfo(owner);
		owner.trackInfoTitle = audioItem.title;
		// With no TrackInfo, artist, album and year become empty strings rather than keeping older
		// values.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		// The dialog is prepared only after every field is set, so it shows the new values.
		Audio218292.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	Audio218292$17(Audio218292 audio218292, AudioItem audioitem)
	{
		owner = audio218292;
		audioItem = audioitem;
	}

	final Audio218292 owner;
	final AudioItem audioItem;
}
