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
        Audio218318.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Null info blanks artist, album and year, so values from a previous track are not shown.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // Title and description always come from item, never from the fetched info.
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        Audio218318.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
