/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218315$19
    implements Runnable
{

    Audio218315$19(Audio218315 audio218315)
    {
        super();
        outer = audio218315;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio218315 outer;
}
