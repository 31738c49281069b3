/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast left empty.
 */
package com.mivorio.dev540217.app696646;

final class Audio218320$18
    implements Runnable
{

    Audio218320$18(Audio218320 audio218320, AudioItem audioitem)
    {
        super();
        activity = audio218320;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio218320.clearTrackInfo(activity);
        // updateTrackInfoViews runs before the title and description are assigned here, so it sees
        // the cleared fields, not these values.
        Audio218320.updateTrackInfoViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio218320 activity;
    final AudioItem item;
}
