/*
 * Closes dialog 3 and opens dialog 2 showing only the AudioItem's title and description, with
 * artist, album, year and the Shoutcast field left empty.
 */
package com.mivorio.dev540217.app696646;

final class Audio218292$18
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio218292.clearTrackInfo(owner);
		Audio218292.prepareTrackInfoDialog(owner);
		// Only the title and description are known here, so every other track-info field is set to
		// an empty string.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio218292$18(Audio218292 audio218292, AudioItem audioitem)
	{
		owner = audio218292;
		audioItem = audioitem;
	}

	final Audio218292 owner;
	final AudioItem audioItem;
}
