package com.mivorio.dev540217.app696646;

import android.widget.Toast;

// Reports that the track info could not be obtained
final class AudioTrackErrorTask implements Runnable {
		private final Audio218295 outer;

		AudioTrackErrorTask(Audio218295 _outer) {
			outer = _outer;
		}

		@Override
		public final void run() {
			// close the progress dialog and tell the user
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
