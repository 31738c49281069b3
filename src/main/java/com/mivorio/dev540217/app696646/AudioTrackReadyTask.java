/*
 * Sets the same fields as AudioTrackLoadListener does for null info, but as a Runnable, so the
 * caller can post it to whichever thread or handler it chooses.
 */
package com.mivorio.dev540217.app696646;

// Shows the track info dialog with only the item's own title and description
final class AudioTrackReadyTask implements Runnable {
	private final Audio218295 outer;
	private final AudioItem item;

	AudioTrackReadyTask(Audio218295 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.configureTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
