/*
 * Failure path of a track-info lookup on Audio218314: removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218314TrackInfoErrorTask implements Runnable {
	final Audio218314 activity;

	Audio218314TrackInfoErrorTask(final Audio218314 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
