/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218267$19 implements Runnable {
	final Audio218267 audio;

	Audio218267$19(Audio218267 audio) {
		this.audio= audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
} // END Audio218267$19
