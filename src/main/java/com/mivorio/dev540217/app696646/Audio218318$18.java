/*
 * Shows the info dialog for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast; unlike the TrackInfoListener path, it calls
 * prepareTrackInfoDialog before these fields are set.
 */
package com.mivorio.dev540217.app696646;

final class Audio218318$18
    implements Runnable
{

    final Audio218318 outer;
    final AudioItem item;

    Audio218318$18(Audio218318 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio218318.clearTrackInfo(outer);
        Audio218318.prepareTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
