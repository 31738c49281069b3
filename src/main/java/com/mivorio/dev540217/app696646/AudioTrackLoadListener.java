/*
 * Handles track info for one item: it removes dialog 3 and hides any shown info, then fills the
 * outer object's track fields from the item and from info, using empty strings when info is null,
 * and finally configures and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class AudioTrackLoadListener implements TrackInfoListener {
	private final Audio218295 outer;
	private final AudioItem item;

	AudioTrackLoadListener(Audio218295 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.hideTrackInfo();
		outer.trackInfoTitle = item.title;

		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year ;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.configureTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
