/*
 * Callback for one item's stream metadata load. A result is forwarded to the activity's
 * showTrackInfo together with the item. An error records the failing url in lastBadHtml for status
 * codes -3 and -1, and has no effect for any other code.
 */
package com.mivorio.dev540217.app696646;

final class Audio218304TrackLoadCallback implements AudioLoader.ResultListener {

	final Audio218304 audio;
	final AudioItem item;
	
	Audio218304TrackLoadCallback(Audio218304 theAudio, AudioItem theItem) {
		super();
		audio = theAudio;
		item = theItem;
	}

	@Override
	public final void onResult(TrackMetadata theResult) {
		audio.showTrackInfo(item, theResult);
	}

	@Override
	public final void onError(String theUrl, int theStatusCode) {
		// only these status codes remember the failing url
		switch (theStatusCode) {
		case -3:
		case -1:
			audio.lastBadHtml = theUrl;
			break;
		}
	}
	
}
