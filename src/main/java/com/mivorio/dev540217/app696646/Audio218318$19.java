/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218318$19
    implements Runnable
{

    final Audio218318 outer;

    Audio218318$19(Audio218318 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
