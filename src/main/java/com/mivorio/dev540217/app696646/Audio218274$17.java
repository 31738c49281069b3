package com.mivorio.dev540217.app696646;

final class Audio218274$17
    implements TrackInfoListener
{
    final Audio218274 activity;
    final AudioItem item;

    /**
     * Swaps dialog 3 for dialog 2 once info arrives. Null info leaves title, artist and album
     * empty, and the Shoutcast text is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio218274.clearTrackInfo(activity);
        if (info != null)
        {
            activity.trackInfoTitle = info.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        } else
        {
            activity.trackInfoTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set before refreshTrackInfo, so the refresh runs with the new fields already marked
        // ready.
        activity.showingTrackInfo = true;
        Audio218274.refreshTrackInfo(activity);
        activity.showDialog(2);
    }

    Audio218274$17(Audio218274 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
