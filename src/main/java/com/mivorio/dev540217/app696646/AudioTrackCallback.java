/*
 * Forwards an AudioLoader result for one item to the outer object's showTrackInfo; for error codes
 * -1 and -3 it keeps the message in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev540217.app696646;

final class AudioTrackCallback implements AudioLoader.ResultListener {
	private final Audio218295 outer;
	private final AudioItem item;

	AudioTrackCallback(Audio218295 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1: // store last bad html
			outer.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
