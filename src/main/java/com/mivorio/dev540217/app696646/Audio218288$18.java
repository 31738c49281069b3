package com.mivorio.dev540217.app696646;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio218288$18 implements Runnable
{
	Audio218288$18( Audio218288 activity, AudioItem item )
	{
		outer = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio218288.clearTrackInfo(outer);
		// Here prepareTrackInfoDialog runs before the fields are filled. In the info callback it runs after
		// them.
		Audio218288.prepareTrackInfoDialog(outer);
		this.outer.trackInfoTitle = val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = val$item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	final Audio218288 outer;
	final AudioItem val$item;
}
