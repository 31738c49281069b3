/*
 * Result listener that ties an AudioItem to an Audio218307 instance. A result is passed on to
 * showTrackInfo, and on error the page is stored in lastBadHtml only for statuses -1 and -3.
 */
package com.mivorio.dev540217.app696646;

final class Audio218307$16 implements AudioLoader.ResultListener {
    final Audio218307 this$0;
    final AudioItem val$item;

    Audio218307$16(Audio218307 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata info) {
        Audio218307.showTrackInfo(this$0, val$item, info);
    }

    @Override
    public final void onError(String errorPage, int status) {
        switch (status) {
            case -1:
            case -3:
                this$0.lastBadHtml = errorPage;
                break;
        }
    }
}
