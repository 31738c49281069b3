/*
 * Callback that, when track info arrives, removes dialog 3, sets the owner's track info fields
 * from the item's title and description and the result's artist, album and year, then shows dialog
 * 2. A null result leaves those three fields as empty strings instead of null.
 */
package com.mivorio.dev540217.app696646;

final class Audio218290TrackInfoListener implements TrackInfoListener {

	final Audio218290 owner;
	final AudioItem item;
	
	Audio218290TrackInfoListener(Audio218290 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.checkTrackInfoProgressListener();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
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
