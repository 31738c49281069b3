/*
 * Passes a metadata lookup result for one AudioItem to Audio218299.showTrackInfo; on an error of
 * type -3 or -1 it stores the returned content in the activity's lastHtml, and ignores other error
 * types.
 */
package com.mivorio.dev540217.app696646;

final class Audio218299$16 implements AudioLoader.ResultListener {

	final Audio218299 audio;
	final AudioItem item;
    
    Audio218299$16(Audio218299 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		Audio218299.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String content, int type) {
		switch (type) {
			case -3:
			case -1: {
				audio.lastHtml = content;
			}
		}
	}
}
