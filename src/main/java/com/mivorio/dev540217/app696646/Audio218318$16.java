/*
 * Forwards AudioLoader results to the Audio218318 instance: metadata goes to showTrackInfo
 * together with the captured item, and for result codes -3 and -1 the returned HTML is kept in
 * lastBadHtml; every other code is ignored.
 */
package com.mivorio.dev540217.app696646;

final class Audio218318$16
    implements AudioLoader.ResultListener
{

    final Audio218318 outer;
    final AudioItem item;

    Audio218318$16(Audio218318 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int resultCode)
    {
        switch (resultCode)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = badHtml;
            break;
        }
    }
}
