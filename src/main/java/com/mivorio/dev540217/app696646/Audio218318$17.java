package com.mivorio.dev540217.app696646;

/**
 * Fills outer's track fields for item and shows dialog 2 once track info arrives.
 */
final class Audio218318$17
    implements TrackInfoListener
{

    final Audio218318 outer;
    final AudioItem item;

    Audio218318$17(Audio218318 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio218318.access$5100(outer);
        outer.trackTitle = item.title;
        // Null info blanks artist, album and year, so values from a previous track are not shown.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        // Title and description always come from item, never from the fetched info.
        outer.trackDescription = item.description;
        Audio218318.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio218318.access$5300(outer);
        outer.showDialog(2);
    }
}
