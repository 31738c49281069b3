/*
 * Shows the track-info dialog without fetched metadata. Title and description come from the item,
 * and artist, album, year and shoutcast are left blank before dialog 2 is shown.
 */
package com.mivorio.dev540217.app696646;

final class Audio218284$18 implements Runnable {
	final Audio218284 this$0;

	final AudioItem val$item;

	Audio218284$18(Audio218284 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio218284.clearTrackInfo(this$0);
		Audio218284.prepareTrackInfoDialog(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
