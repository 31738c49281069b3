/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev540217.app696646;

import android.widget.Toast;

final class Audio218297$19
  implements Runnable
{
  final Audio218297 this$0;

  Audio218297$19(Audio218297 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
