/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218320$19
    implements Runnable
{

    Audio218320$19(Audio218320 audio218320)
    {
        super();
        activity = audio218320;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio218320 activity;
}
