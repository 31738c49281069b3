/*
 * Passes a successful result and its item to owner.showTrackInfo. On an error, only load states -1
 * and -3 keep the page in owner.lastBadHtml; any other state is ignored.
 */
package com.mivorio.dev540217.app696646;

final class TrackInfoResultListener implements AudioLoader.ResultListener {
	final Audio218272 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio218272 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result){
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String page, int loadState){
		switch (loadState) {
			case -1:
			case -3:
				owner.lastBadHtml = page;
				break;
		}
	}

}
