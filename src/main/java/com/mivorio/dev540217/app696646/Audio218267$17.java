/*
 * Fills the track info fields of Audio218267 from an AudioItem and a TrackInfo result, then
 * replaces dialog 3 with dialog 2. Title and description come from the item; artist, album and
 * year come from trackInfo, and are blank when it is null.
 */
package com.mivorio.dev540217.app696646;

final class Audio218267$17 implements TrackInfoListener {
	final Audio218267 audio;
	final AudioItem item;

	Audio218267$17(Audio218267 audio, AudioItem item) {
		this.audio= audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio218267.clearTrackInfo(audio);
		
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		Audio218267.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
} // END Audio218267$17
