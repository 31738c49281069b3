/*
 * Removes dialog 3 and clears the owner's pending request when track info arrives. It copies the
 * item's title and description and the info's artist, album and year into the owner, then
 * refreshes and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class TrackInfoReadyListener implements TrackInfoListener
{
	TrackInfoReadyListener(Audio218286 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null){
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);
	}
	
	final Audio218286 owner;
	final AudioItem item;
}
