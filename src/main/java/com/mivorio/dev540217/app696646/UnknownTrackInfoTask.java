/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class UnknownTrackInfoTask implements Runnable
{
    final Audio218310 owner;

    UnknownTrackInfoTask(Audio218310 audio218310)
    {
        owner = audio218310;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
