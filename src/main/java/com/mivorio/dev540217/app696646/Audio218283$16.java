/*
 * Relays an AudioLoader result for one captured track back to the Audio218283 that created it,
 * either showing that track's metadata or keeping error text.
 */
package com.mivorio.dev540217.app696646;

final class Audio218283$16 implements AudioLoader.ResultListener
{
    final Audio218283 outer;
    final AudioItem track;

    Audio218283$16(Audio218283 audio218283, AudioItem trackitem)
    {
        super();
        outer = audio218283;
        track = trackitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(track, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Only codes -1 and -3 keep the text; any other code is ignored.
        case -1: 
        case -3: 
            outer.lastBadHtml = s;
            return;

        default:
            return;
        }
    }
}
