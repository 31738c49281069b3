/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218328$19 implements Runnable {

	final Audio218328 owner;

	Audio218328$19(Audio218328 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

        int duration = Toast.LENGTH_LONG;
         
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, duration);
         
        toast.show();
	}
}
