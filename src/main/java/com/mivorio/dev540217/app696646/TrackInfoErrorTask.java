package com.mivorio.dev540217.app696646;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Both touch the UI, so this must run on the main thread.
 */
final class TrackInfoErrorTask
	implements Runnable
{
	final Audio218281 owner;

	//========================================================================
	TrackInfoErrorTask(Audio218281 owner)
	{
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		// Tell the user that the track info could not be loaded
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	//========================================================================
}
