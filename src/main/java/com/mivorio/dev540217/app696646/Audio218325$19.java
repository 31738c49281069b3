/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev540217.app696646:
//            Audio218325

final class Audio218325$19
	implements Runnable
{
	final Audio218325 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio218325$19(Audio218325 audio218325)
	{
		this$0 = audio218325;
	}
}
