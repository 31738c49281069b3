/*
 * Removes dialog 3 and shows a toast that track info is unavailable; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218301$19 implements Runnable {

  final Audio218301 activity;

  Audio218301$19(Audio218301 audio) {
    activity = audio;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
