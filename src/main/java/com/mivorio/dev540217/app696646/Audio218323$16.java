/*
 * Forwards a track metadata result, together with its item, to the owner's showTrackInfo.
 */
package com.mivorio.dev540217.app696646;

final class Audio218323$16 implements AudioLoader.ResultListener {
    final Audio218323 owner;
    final AudioItem item;

    Audio218323$16(Audio218323 audio218323, AudioItem item) {
        owner = audio218323;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String text, int i) {
        // Only codes -3 and -1 break out to store the error text in lastBadHtml; any other code
        // returns and changes nothing.
        switch (i) {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        owner.lastBadHtml = text;
    }
}
