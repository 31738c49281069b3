/*
 * Fills the track fields on receiving track info: removes dialog 3, clears the old fields, takes
 * title and description from the item, and takes artist, album and year from the info. When the
 * info is null, those fields stay empty. It then prepares and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218284$17 implements TrackInfoListener {
	final Audio218284 this$0;

	final AudioItem val$item;

	Audio218284$17(Audio218284 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audio218284.clearTrackInfo(this$0);
		this$0.trackTitle = val$item.title;
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
			// The shoutcast field is blank in both branches.
			this$0.trackShoutcast = "";
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
			this$0.trackShoutcast = "";
		}
		this$0.trackDescription = val$item.description;
		this$0.showingTrackInfo = true;
		Audio218284.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
