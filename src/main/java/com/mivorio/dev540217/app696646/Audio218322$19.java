/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast's context.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218322$19 implements Runnable
{
    private final Audio218322 audio;

    Audio218322$19(final Audio218322 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
