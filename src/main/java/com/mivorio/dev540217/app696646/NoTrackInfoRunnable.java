/*
 * Fills the track-info fields on Audio218304 from an AudioItem's title and description alone,
 * clearing the rest, then swaps the waiting dialog for the info dialog.
 */
package com.mivorio.dev540217.app696646;

final class NoTrackInfoRunnable implements Runnable {

	final Audio218304 audio;
	final AudioItem item;
	
	NoTrackInfoRunnable(Audio218304 theAudio, AudioItem theItem) {
		super();
		audio = theAudio;
		item = theItem;
	}

	@Override
	public final void run() {
		// dialog 3 waits for the track info, dialog 2 shows it
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Cleared so no details from an earlier track appear in dialog 2.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
