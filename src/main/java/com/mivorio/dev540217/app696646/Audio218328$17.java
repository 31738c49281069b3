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

		Audio218328.access$5100(owner);

		owner.trackUrl = item.url;
        if (trackInfo  != null) {
        	owner.trackTitle = trackInfo.title;
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        } else {
        	owner.trackTitle = "";
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        }
        owner.trackGenre = "";
        owner.trackDescription = item.description;

        Audio218328.access$4900(owner);

        owner.trackDialogRequested = true;

        Audio218328.access$5300(owner);
		
		owner.showDialog(2);
	}
}
