/*
 * Handles a track-info reply: removes dialog 3, clears the old info, fills the info fields from
 * the captured item and the reply, with artist, album and year blank when the reply is null, then
 * prepares and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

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
        outer.infoTitle = item.title;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The shoutcast field is always blank on this path.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        Audio218318.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
