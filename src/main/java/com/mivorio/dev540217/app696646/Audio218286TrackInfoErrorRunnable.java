/*
 * Closes the owner's dialog 3 with removeDialog, so the next showDialog(3) builds it afresh, then
 * shows a long toast saying the track info was unavailable.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218286TrackInfoErrorRunnable implements Runnable
{
	Audio218286TrackInfoErrorRunnable(Audio218286 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio218286 owner;
}
