/*
 * Receives the result of an AudioLoader request for one AudioItem on behalf of an Audio218320. On
 * success it passes the item and its TrackMetadata to showTrackInfo, and on error it may record
 * the returned HTML.
 */
package com.mivorio.dev540217.app696646;

final class Audio218320$16
    implements AudioLoader.ResultListener
{

    Audio218320$16(Audio218320 audio218320, AudioItem audioitem)
    {
        super();
        activity = audio218320;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
        switch (errorCode)
        {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    final Audio218320 activity;
    final AudioItem item;
}
