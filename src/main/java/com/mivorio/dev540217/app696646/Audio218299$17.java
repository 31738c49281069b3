/*
 * Called with track info for one AudioItem: removes dialog 3 and resets the activity's track-info
 * fields. It takes title and description from the item, and artist, album and year from the
 * TrackInfo, or blanks them when it is null. Shoutcast is always blank, then the dialog is
 * prepared and dialog 2 shown.
 */
package com.mivorio.dev540217.app696646;

final class Audio218299$17 implements TrackInfoListener {
    
	final Audio218299 audio;
    
	final AudioItem item;
    
    Audio218299$17(Audio218299 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio218299.clearTrackInfoFields(audio);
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
        Audio218299.prepareTrackInfoDialog(audio);
        audio.showDialog(2);	
	}
}
