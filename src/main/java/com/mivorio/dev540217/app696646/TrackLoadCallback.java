/*
 * Passes an AudioLoader result for one item to the activity: on success the metadata and item go
 * to showTrackInfo.
 */
package com.mivorio.dev540217.app696646;

final class TrackLoadCallback implements AudioLoader.ResultListener {
    final Audio218279 activity;
    final AudioItem item;

    TrackLoadCallback(Audio218279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metaData) {
        activity.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String text, int result) {
        // Only error codes -3 and -1 keep their text in lastBadHtml; other codes are ignored.
        switch (result) {
            case -3 :
            case -1 :
                activity.lastBadHtml = text;
                break;
            default:
                break;
        }
    }
}
