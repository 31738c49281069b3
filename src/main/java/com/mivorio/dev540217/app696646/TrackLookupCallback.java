/*
 * Routes an AudioLoader lookup for one item: a metadata result goes straight to showTrackInfo,
 * while onError neither shows nor clears anything, so lastBadHtml keeps its old value for other
 * codes.
 */
package com.mivorio.dev540217.app696646;

final class TrackLookupCallback implements AudioLoader.ResultListener {
    final Audio218316 audio;
    final AudioItem item;

    TrackLookupCallback(Audio218316 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

    @Override
    public final void onResult(TrackMetadata loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String badHtml, int type) {
        // Only error codes -3 and -1 keep the returned text.
        switch (type) {
            case -3:
            case -1:
                audio.lastBadHtml=badHtml;
                break;
            default:
                break;
        }
    }
}
