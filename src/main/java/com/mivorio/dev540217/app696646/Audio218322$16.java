/*
 * Receives the outcome of a track metadata lookup for one item. On success it passes the metadata
 * with the item to Audio218322.showTrackInfo, and on failure it records the HTML only for some
 * parse error codes.
 */
package com.mivorio.dev540217.app696646;

final class Audio218322$16 implements AudioLoader.ResultListener
{
    private final Audio218322 audio;
    private final AudioItem item;

    Audio218322$16(final Audio218322 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int parseError)
    {
        // Only codes -3 and -1 keep the HTML in lastBadHtml, and every other code is ignored.
        switch (parseError)
        {
            case -3:
            case -1:
                audio.lastBadHtml = html;
        }
    }
}
