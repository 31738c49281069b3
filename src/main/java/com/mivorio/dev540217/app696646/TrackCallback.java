/*
 * Passes an AudioLoader result for one AudioItem back to its Audio218310 owner. Metadata goes to
 * showTrackInfo with that item, and an error only records its html.
 */
package com.mivorio.dev540217.app696646;

final class TrackCallback implements AudioLoader.ResultListener
{
    final Audio218310 owner;
    final AudioItem item;

    TrackCallback(Audio218310 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(@SuppressWarnings("hiding") final TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, @SuppressWarnings("hiding") final int errorType)
    {
        // remember the html for these error codes
        switch (errorType)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }

    }
}
