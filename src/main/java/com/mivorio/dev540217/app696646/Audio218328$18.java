/*
 * Shows the track dialog with only the item's URL and description, leaving title, artist, album
 * and genre blank.
 */
package com.mivorio.dev540217.app696646;

final class Audio218328$18 implements Runnable {

	final Audio218328 owner;
	final AudioItem item;

	Audio218328$18(Audio218328 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(3);

		Audio218328.clearTrackInfo(owner);

		// Here the dialog is prepared before the fields are filled, the reverse of the order in
		// Audio218328$17.
		Audio218328.prepareTrackInfoDialog(owner);

        owner.trackUrl = item.uri;
    	owner.trackTitle = "";
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackDescription = item.description;


        owner.trackDialogRequested = true;
		
		owner.showDialog(2);
	}
}
