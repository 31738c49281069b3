/*
 * Fills the owning Audio218283's track-info fields for one captured track from a TrackInfo lookup,
 * then prepares and shows the info dialog.
 */
package com.mivorio.dev540217.app696646;

final class Audio218283$17
    implements TrackInfoListener
{

    final Audio218283 outer;
    final AudioItem track;

    Audio218283$17(Audio218283 audio218283, AudioItem trackitem)
    {
        super();
        outer = audio218283;
        track = trackitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        // Clearing first stops fields from a previously shown track surviving; title and
        // description always come from the AudioItem, not the lookup.
        Audio218283.clearTrackInfo(outer);
        outer.trackInfoTitle = track.title;
        // A null lookup still opens the dialog, with artist, album and year set empty.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.showingTrackInfo = true;
        Audio218283.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
