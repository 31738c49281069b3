/*
 * Fills the activity's track-info fields for one item and shows the dialog. Title and description
 * come from the item, and artist, album and year come from the result, or become empty strings
 * when it is null.
 */
package com.mivorio.dev540217.app696646;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio218279 activity;
    final AudioItem item;

    TrackInfoCallback(Audio218279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.showingTrackInfo = true;
        // The fields are set before prepareTrackInfoDialog, so it reads the new values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
