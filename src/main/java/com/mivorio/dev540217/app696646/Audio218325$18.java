/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty; it removes dialog 3 and then shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

// Referenced classes of package com.mivorio.dev540217.app696646:
//            Audio218325, AudioItem

final class Audio218325$18
	implements Runnable
{
	final Audio218325 this$0;
	final AudioItem item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio218325.clearTrackInfo(this$0);
		// Unlike the TrackInfo listener, this prepares the dialog before the fields are set.
		Audio218325.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio218325$18(Audio218325 audio218325, AudioItem audioitem)
	{
		this$0 = audio218325;
		item = audioitem;
	}
}
