/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218269$19
    implements Runnable
{

    final Audio218269 activity;

    Audio218269$19(Audio218269 audio218269)
    {
        activity = audio218269;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
