/*
 * Runnable that, when run, removes dialog 3 from the given audio screen and shows the long
 * unable_to_get_track_info toast on it.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218304TrackInfoErrorRunnable implements Runnable {

	final Audio218304 audio;
	
	Audio218304TrackInfoErrorRunnable(Audio218304 theAudio) {
		super();
		audio = theAudio;
	}

	@Override
	public final void run() {
		// dialog 3 waits for the track info
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
