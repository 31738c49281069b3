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

		Audio218328.access$5100(owner);

		Audio218328.access$5300(owner);

        owner.trackUrl = item.url;
    	owner.trackTitle = "";
    	owner.trackArtist = "";
    	owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackDescription = item.description;

        Audio218328.access$4900(owner);

        owner.trackDialogRequested = true;
		
		owner.showDialog(2);
	}
}
