/*
 * Dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track
 * info could not be retrieved.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218284$19 implements Runnable {
	final Audio218284 this$0;

	Audio218284$19(Audio218284 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
