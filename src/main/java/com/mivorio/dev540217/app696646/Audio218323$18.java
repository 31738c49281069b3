package com.mivorio.dev540217.app696646;

final class Audio218323$18 implements Runnable {
    final Audio218323 owner;
    final AudioItem item;

    Audio218323$18(Audio218323 audio218323, AudioItem item) {
        owner = audio218323;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, with the other fields blanked.
     * Here access$5300 runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio218323.access$5100(owner);
        Audio218323.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio218323.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
