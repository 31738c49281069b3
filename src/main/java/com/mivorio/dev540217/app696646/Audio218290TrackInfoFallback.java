/*
 * Runnable that removes dialog 3 and shows dialog 2 filled only from the item's title and
 * description, with artist, album, year and Shoutcast set to empty strings.
 */
package com.mivorio.dev540217.app696646;

final class Audio218290TrackInfoFallback implements Runnable {

	final Audio218290 owner;
	final AudioItem item;
	
	Audio218290TrackInfoFallback(Audio218290 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.checkTrackInfoProgressListener();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
