/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218312$19 implements Runnable {

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio218312$19(Audio218312 audio218312) {
    activity = audio218312;
  }

  final Audio218312 activity;
}
