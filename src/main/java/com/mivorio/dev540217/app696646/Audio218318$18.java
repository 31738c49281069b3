package com.mivorio.dev540217.app696646;

/**
 * Shows dialog 2 without fetched info. Every track field except title and description is blanked
 * first, so nothing from an earlier track remains.
 */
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
        Audio218318.access$5100(outer);
        Audio218318.access$5300(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio218318.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
