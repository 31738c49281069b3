/*
 * Turns one item's TrackInfo lookup result into the audio screen's info dialog. It closes the
 * waiting dialog and cancels the lookup task. It then takes the title and description from the
 * item and the artist, album and year from the result, or blanks those three when the result is
 * null. The stream status field is emptied on every path before the dialog state is reset and
 * dialog 2 opens.
 */
package com.mivorio.dev540217.app696646;

final class Audio218304TrackInfoResultListener implements TrackInfoListener {

	final Audio218304 audio;
	final AudioItem item;
	
	Audio218304TrackInfoResultListener(Audio218304 theAudio, AudioItem theItem) {
		super();
		audio = theAudio;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo theTrackInfo) {
		// dialog 3 waits for the track info, dialog 2 shows it
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (theTrackInfo != null) {
			audio.trackInfoArtist = theTrackInfo.artist;
			audio.trackInfoAlbum = theTrackInfo.album;
			audio.trackInfoYear = theTrackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
	
}
