/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast instead of
 * opening the track-info dialog.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218316TrackInfoErrorRunnable implements Runnable {
    final Audio218316 audio;

    Audio218316TrackInfoErrorRunnable(Audio218316 audio) {
            this.audio = audio;
        }

    @Override
    final public void run() {
        // Remove the dialog
        audio.removeDialog(3);
        // Display a toast for the error
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
