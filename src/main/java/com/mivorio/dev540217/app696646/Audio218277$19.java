/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218277$19 implements Runnable {
    final Audio218277 owner;

    Audio218277$19(Audio218277 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
