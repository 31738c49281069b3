/*
 * Shows the item's title and description with artist, album, year and shoutcast blanked, after
 * removing dialog 3. Unlike the TrackInfo listener, it calls prepareTrackInfoDialog before filling
 * the fields, then shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218299$18 implements Runnable {
	
	final Audio218299 audio;
	
	final AudioItem item;
    
    Audio218299$18(Audio218299 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        Audio218299.clearTrackInfoFields(audio);
        Audio218299.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
