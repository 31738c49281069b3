/*
 * On a TrackInfo result, removes dialog 3, fills the outer activity's info fields from the result
 * and the AudioItem, and then shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218315$17
    implements TrackInfoListener
{

    Audio218315$17(Audio218315 audio218315, AudioItem audioitem)
    {
        super();
        outer = audio218315;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio218315.clearTrackInfo(outer);
        outer.infoTitle = audioItem.title;
        // A null result clears artist, album and year, so values from an earlier track never
        // show.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always blank, and the description always comes from the item, not from
        // the result.
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        outer.showTrackInfo = true;
        // Called after every info field is set, just before dialog 2 is shown.
        Audio218315.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final Audio218315 outer;
    final AudioItem audioItem;
}
