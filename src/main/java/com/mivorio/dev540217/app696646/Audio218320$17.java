/*
 * Fills the activity's track-info fields from a TrackInfo result for one AudioItem, then shows the
 * track-info dialog.
 */
package com.mivorio.dev540217.app696646;

final class Audio218320$17
implements TrackInfoListener {

    Audio218320$17(Audio218320 audio218320, AudioItem audioitem) {
        super();
        activity = audio218320;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the fields cleared before the new values are set. A null
        // trackinfo leaves artist, album and year empty, while the title and description still
        // come from the item.
        activity.removeDialog(3);
        Audio218320.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        // The views are refreshed only after every field is set, and dialog 2 is shown last.
        Audio218320.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }

    final Audio218320 activity;
    final AudioItem item;
}
