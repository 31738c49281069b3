/*
 * Shows the track-info dialog for the captured item with only its title and description, and
 * leaves artist, album, year and shoutcast blank.
 */
package com.mivorio.dev540217.app696646;

final class Audio218269$18
    implements Runnable
{

    final Audio218269 activity;
    final AudioItem item;

    Audio218269$18(Audio218269 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio218269.clearTrackInfo(activity);
        // Unlike the TrackInfoListener path, this one prepares the dialog before the fields are
        // filled in.
        Audio218269.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
