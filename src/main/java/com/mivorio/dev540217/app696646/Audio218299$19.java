/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218299$19 implements Runnable {
    
	final Audio218299 audio;
    
    Audio218299$19(Audio218299 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
