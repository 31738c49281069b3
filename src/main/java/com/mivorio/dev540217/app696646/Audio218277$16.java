/*
 * Passes loaded metadata with the item it was built for to the owner's showTrackInfo, and on error
 * codes -3 or -1 stores the message in the owner's lastBadHtml.
 */
package com.mivorio.dev540217.app696646;

final class Audio218277$16 implements AudioLoader.ResultListener {
    final Audio218277 owner;

    Audio218277$16(Audio218277 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackMetadata loadresult) {
        owner.showTrackInfo(audioItem, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored.
        switch(i) {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }

    final AudioItem audioItem;
}
