/*
 * On track info, closes dialog 3, fills the owner's track-info fields from the item and the
 * result, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218277$17 implements TrackInfoListener {
    final Audio218277 owner;

    Audio218277$17(Audio218277 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.refreshPlaylistView();
        owner.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.stopRefreshSpin();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
    }

    final AudioItem audioItem;
}
