/*
 * Passes an AudioLoader result for one AudioItem to the Audio218274 activity: metadata goes to
 * showTrackInfo, and for error codes -3 and -1 the message is stored in lastBadHtml.
 */
package com.mivorio.dev540217.app696646;

final class Audio218274$16
    implements AudioLoader.ResultListener
{
    final Audio218274 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata t)
    {
        activity.showTrackInfo(item, t);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Other error codes are ignored.
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }

    Audio218274$16(Audio218274 activity, AudioItem audioitem)
    {
        this.activity = activity;
        this.item = audioitem;
    }
}
