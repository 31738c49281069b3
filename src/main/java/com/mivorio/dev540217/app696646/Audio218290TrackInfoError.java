/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track information could
 * not be obtained.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218290TrackInfoError implements Runnable {

	final Audio218290 owner;
	
	Audio218290TrackInfoError(Audio218290 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
