/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218292$19
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio218292$19(Audio218292 audio218292)
	{
		owner = audio218292;
	}

	final Audio218292 owner;
}
