/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio218272 owner;
	TrackInfoErrorRunnable(Audio218272 owner) {
		this.owner = owner;
	}
	@Override
	public final void run(){
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
