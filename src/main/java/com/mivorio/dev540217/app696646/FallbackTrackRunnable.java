/*
 * Runnable that opens dialog 2 with only the item's title and description, blanking the artist,
 * album, year and Shoutcast fields, after removing dialog 3 and hiding the refresh progress.
 */
package com.mivorio.dev540217.app696646;

final class FallbackTrackRunnable implements Runnable {
    final Audio218316 audio;
    final AudioItem item;

    FallbackTrackRunnable(Audio218316 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

    @Override
    final public void run() {
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        // Prepare the new track info view.
        audio.prepareTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
