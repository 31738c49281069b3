/*
 * Runs on the owner's behalf to swap the owner's dialog 3 for dialog 2, filling the owner's
 * track-info fields from the item. Only the title and description are copied; artist, album, year
 * and stream data are cleared so earlier values do not show.
 */
package com.mivorio.dev540217.app696646;

final class Audio218286ShowTrackInfoRunnable implements Runnable
{	
	Audio218286ShowTrackInfoRunnable(Audio218286 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.updateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio218286 owner;
	final AudioItem item;
}
