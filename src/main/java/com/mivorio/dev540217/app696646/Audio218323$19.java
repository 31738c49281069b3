/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218323$19 implements Runnable {
    final Audio218323 owner;

    Audio218323$19(Audio218323 audio218323) {
        owner = audio218323;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
