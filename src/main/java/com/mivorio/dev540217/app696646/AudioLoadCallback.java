/*
 * Passes an AudioLoader result for one item to the owner's showTrackInfo, and for error codes -3
 * and -1 stores the message in the owner's lastBadHtml.
 */
package com.mivorio.dev540217.app696646;

final class AudioLoadCallback implements AudioLoader.ResultListener
{
	final Audio218286 owner;
	final AudioItem item;
	
	AudioLoadCallback(Audio218286 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		switch(code) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
		}
	}
}
