/*
 * Fills the owner's track-info fields with the item's title and description, blanks the rest, and
 * opens dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218277$18 implements Runnable {
    final Audio218277 owner;

    Audio218277$18(Audio218277 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.refreshPlaylistView();
        // refreshTrackInfo runs before the fields below are set, so this refresh still sees the
        // earlier values.
        owner.refreshTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.stopRefreshSpin();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem audioItem;
}
