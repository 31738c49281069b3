/*
 * Removes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218288$19 implements Runnable
{
	Audio218288$19( Audio218288 activity )
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio218288 outer;
}
