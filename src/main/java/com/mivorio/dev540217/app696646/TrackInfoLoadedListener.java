/*
 * Fills the owner's track-info fields from the item and the returned TrackInfo, then prepares and
 * shows dialog 2. Unlike ShowTrackInfoRunnable, here prepareTrackInfoDialog runs after the fields
 * are set.
 */
package com.mivorio.dev540217.app696646;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio218272 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio218272 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info){
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info gives empty strings for artist, album and year, not nulls.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
