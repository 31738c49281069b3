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
     * Here prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio218323.clearTrackInfo(owner);
        Audio218323.prepareTrackInfoDialog(owner);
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
