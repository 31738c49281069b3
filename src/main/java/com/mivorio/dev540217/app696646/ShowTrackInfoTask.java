package com.mivorio.dev540217.app696646;

/**
 * Shows the item's own title and description with every other field blank. Unlike
 * TrackInfoLoadedCallback, it resets the dialog position before setting the fields.
 */
final class ShowTrackInfoTask
	implements Runnable
{
	final Audio218281 owner;
	private final AudioItem item;

	//========================================================================
	ShowTrackInfoTask(Audio218281 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.checkTrackInfoProgressListener();
		owner.fixTrackInfoPosition();
		owner.trackInfoTitle = item.title;
		// The chained assignment sets all three fields to the same empty string.
		owner.trackInfoArtist = 
			owner.trackInfoAlbum 
			= owner.trackInfoYear = "";
		owner.trackInfoShoutcast 
			= "";
		owner.trackInfoDescription
			= item.description;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}

	//========================================================================
}
