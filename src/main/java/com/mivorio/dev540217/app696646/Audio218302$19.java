/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast on the owner.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218302$19 implements Runnable {
  final Audio218302 owner;
  
  Audio218302$19(Audio218302 audio) {
    this.owner = audio;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
