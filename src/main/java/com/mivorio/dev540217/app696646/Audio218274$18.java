package com.mivorio.dev540217.app696646;

final class Audio218274$18
    implements Runnable
{
    final Audio218274 activity;
    final AudioItem item;

    /**
     * Fallback that fills only source and description, then shows dialog 2. Here refreshTrackInfo
     * runs before the fields are set and before trackInfoReady is true.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio218274.clearTrackInfo(activity);
        Audio218274.refreshTrackInfo(activity);
        activity.trackInfoSource = item.source;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio218274.applyTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    Audio218274$18(Audio218274 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
