/*
 * Result callback bound to an Audio218284 and one item. Error codes -3 and -1 store the message as
 * lastError, other codes are ignored, and a result shows the item's track info.
 */
package com.mivorio.dev540217.app696646;

final class Audio218284$16 implements AudioLoader.ResultListener {
	final Audio218284 this$0;

	final AudioItem val$item;

	Audio218284$16(Audio218284 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			this$0.lastError = message;
			break;
		default:
			break;
		}

	}

	@Override
	public final void onResult(TrackMetadata result) {
		this$0.showTrackInfo(val$item, result);
	}
}
