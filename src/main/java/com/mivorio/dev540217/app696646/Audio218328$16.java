/*
 * Receives the metadata result for one AudioItem and passes it to the owner's showTrackInfo. An
 * error with status -3 or -1 stores the failing source id on the owner, and other statuses are
 * ignored.
 */
package com.mivorio.dev540217.app696646;

final class Audio218328$16 implements AudioLoader.ResultListener {

	final Audio218328 owner;
	final AudioItem item;

	Audio218328$16(Audio218328 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata loadResult) {
        owner.showTrackInfo(item, loadResult);
	}
	@Override
	public final void onError(String sourceId, int status) {
        switch (status) {
        case -3: 
        case -1: 
            owner.failedSourceId = sourceId;
            break;
        default:
            break;
        }
	}
}
