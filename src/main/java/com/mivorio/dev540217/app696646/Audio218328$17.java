/*
 * When track info arrives, removes dialog 3 and clears the owner's track fields. It then fills
 * title, artist and album from the info, or blanks them when the info is null, takes the URL and
 * description from the item, and prepares and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218328$17 implements TrackInfoListener {

	final Audio218328 owner;
	final AudioItem item;

	Audio218328$17(Audio218328 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);

		Audio218328.clearTrackInfo(owner);

		owner.trackUrl = item.uri;
        if (trackInfo  != null) {
        	owner.trackTitle = trackInfo.title;
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        } else {
        	owner.trackTitle = "";
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        }
        // Genre is blanked whether or not info arrived.
        owner.trackGenre = "";
        owner.trackDescription = item.description;


        owner.trackDialogRequested = true;

        Audio218328.prepareTrackInfoDialog(owner);
		
		owner.showDialog(2);
	}
}
