/*
 * Loader callback that passes metadata to the owner's showTrackInfo for its item; on error codes
 * -1 and -3 it stores the returned HTML in lastBadHtml, and ignores other codes.
 */
package com.mivorio.dev540217.app696646;

final class Audio218290TrackResultListener implements AudioLoader.ResultListener {

	final Audio218290 owner;
	final AudioItem item;
	
	Audio218290TrackResultListener(Audio218290 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item,result);
	}

	@Override
	public final void onError(String html,int code) {
		switch (code) {
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
