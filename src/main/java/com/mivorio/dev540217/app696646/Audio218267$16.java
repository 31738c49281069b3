package com.mivorio.dev540217.app696646;

final class Audio218267$16 implements AudioLoader.ResultListener {
	final Audio218267 audio;
	final AudioItem item;

	Audio218267$16(Audio218267 audio, AudioItem item) {
		this.audio= audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata m) {
		audio.showTrackInfo(item, m);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadLocation. Any other code is
		// ignored.
		switch (error) {
			case -3:
			case -1:
				audio.lastBadLocation = html;
				break;
			default:
				break;
		} // switch (error)
	}
} // END Audio218267$16
