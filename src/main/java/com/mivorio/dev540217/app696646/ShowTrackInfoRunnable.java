/*
 * Fills the owner's track-info fields from the item's title and description only, leaving the
 * other fields empty, then shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio218272 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio218272 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	 }

	@Override
	public final void run(){
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		// These fields are set before showDialog, after prepareTrackInfoDialog has run.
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
