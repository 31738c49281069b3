/*
 * Runnable that opens the track-info dialog for one captured track using only its title and
 * description, with every other field empty.
 */
package com.mivorio.dev540217.app696646;

final class Audio218283$18
    implements Runnable
{

    final Audio218283 outer;
    final AudioItem track;

    Audio218283$18(Audio218283 audio218283, AudioItem audioitem)
    {
        super();
        outer = audio218283;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio218283.clearTrackInfo(outer);
        // The dialog is prepared before the fields are filled, so it sees the cleared values, not
        // these.
        Audio218283.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
