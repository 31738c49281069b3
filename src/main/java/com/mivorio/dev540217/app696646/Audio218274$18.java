package com.mivorio.dev540217.app696646;

final class Audio218274$18
    implements Runnable
{
    final Audio218274 activity;
    final AudioItem item;

    /**
     * Fallback that fills only the description, then shows dialog 2. Here refreshTrackInfo
     * runs before the fields are set and before showingTrackInfo is true.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio218274.clearTrackInfo(activity);
        Audio218274.refreshTrackInfo(activity);
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio218274$18(Audio218274 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
