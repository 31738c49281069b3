/*
 * Fills the activity's track-info fields when a lookup answers, then removes dialog 3, hides the
 * refresh progress and shows dialog 2; the title and description come from the audio item, artist,
 * album and year from the result, and the Shoutcast field is cleared.
 */
package com.mivorio.dev540217.app696646;

final class Audio218316TrackInfoCallback implements TrackInfoListener {
    final Audio218316 audio;
    final AudioItem item;

    Audio218316TrackInfoCallback(Audio218316 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final  void onTrackInfo(TrackInfo trackInfo) {
        // Remove the pending dialog.
        audio.removeDialog(3);
        audio.hideRefreshProgress();
        // Prepare the new track info view.
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track don't carry over.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;

        // Prepare and show the new dialog
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
