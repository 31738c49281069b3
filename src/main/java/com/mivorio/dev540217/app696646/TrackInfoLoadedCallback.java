/*
 * Copies the item's title and description and the received artist, album and year into the owner's
 * track-info fields. It then marks the info as showing, fixes the dialog position and opens the
 * dialog.
 */
package com.mivorio.dev540217.app696646;

final class TrackInfoLoadedCallback
	implements TrackInfoListener
{
	final Audio218281 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(
			final Audio218281 owner,
			final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.checkTrackInfoProgressListener();
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of failing; the Shoutcast field
		// is blank either way.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist
					= "";
			owner.trackInfoAlbum
					= "";
			owner.trackInfoYear
					= "";
		}
		owner.trackInfoShoutcast 
			= "";
		owner.trackInfoDescription
			= item.description;
		owner.showingTrackInfo = true;
		
		owner.fixTrackInfoPosition();

		owner.showDialog(2);
	}

	//========================================================================
}
