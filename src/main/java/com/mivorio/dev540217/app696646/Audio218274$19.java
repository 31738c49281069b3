/*
 * Removes dialog 3 from the Audio218274 activity and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218274$19
    implements Runnable
{
    final Audio218274 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio218274$19(Audio218274 activity)
    {
        this.activity = activity;
    }
}
