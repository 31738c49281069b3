/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and comment blank.
 */
package com.mivorio.dev540217.app696646;

final class Audio218315$18
    implements Runnable
{

    Audio218315$18(Audio218315 audio218315, AudioItem audioitem)
    {
        super();
        outer = audio218315;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio218315.clearTrackInfo(outer);
        Audio218315.prepareTrackInfoDialog(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        // Flags the track info for display before dialog 2 is shown.
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio218315 outer;
    final AudioItem audioItem;
}
