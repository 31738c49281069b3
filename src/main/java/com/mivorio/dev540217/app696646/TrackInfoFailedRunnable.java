/*
 * When run, removes the activity's dialog 3 and shows unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio218279 activity;

    TrackInfoFailedRunnable(Audio218279 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
