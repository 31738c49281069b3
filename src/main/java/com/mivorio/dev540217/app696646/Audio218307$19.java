/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218307$19 implements Runnable {
    final Audio218307 this$0;

    Audio218307$19(Audio218307 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
