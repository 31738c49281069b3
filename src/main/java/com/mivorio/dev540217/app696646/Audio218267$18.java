/*
 * Shows track info for an AudioItem with only its title and description, leaving artist, album,
 * year and the shoutcast field blank, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218267$18 implements Runnable {
	final Audio218267 audio;
	final AudioItem item;

	Audio218267$18(Audio218267 audio, AudioItem item) {
		this.audio= audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio218267.clearTrackInfo(audio);
		Audio218267.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
} // END Audio218267$18
