/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218283$19
    implements Runnable
{

    final Audio218283 outer;

    Audio218283$19(Audio218283 audio218283)
    {
        super();
        outer = audio218283;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
