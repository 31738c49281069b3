/*
 * Fills the owner's track info fields from the item and a looked-up TrackInfo, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218323$17 implements TrackInfoListener {
    final Audio218323 owner;
    final AudioItem item;

    Audio218323$17(Audio218323 audio218323, AudioItem item) {
        owner = audio218323;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio218323.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so only the title and
        // description carry content.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Runs only after every field has been set from the item and the result.
        Audio218323.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
