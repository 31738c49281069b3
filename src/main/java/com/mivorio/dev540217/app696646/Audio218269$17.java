/*
 * When track info arrives, fills the activity's track-info fields for the captured item, removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218269$17
    implements TrackInfoListener
{

    final Audio218269 activity;
    final AudioItem item;

    Audio218269$17(Audio218269 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio218269.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag and all fields are set before prepareTrackInfoDialog and showDialog run.
        activity.showingTrackInfo = true;
        Audio218269.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
