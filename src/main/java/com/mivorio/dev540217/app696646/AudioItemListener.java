package com.mivorio.dev540217.app696646;

final class AudioItemListener implements AudioLoader.ResultListener {
	final Audio218314 activity;
	final AudioItem item;

	AudioItemListener(final Audio218314 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata asyncResult) {
		activity.showTrackInfo(item, asyncResult);
	}

	@Override
	public final void onError(final String html, final int errorStatus) {
		// Only statuses -3 and -1 keep the returned html in lastBad7Html. Other errors are ignored.
		switch(errorStatus) {
			case -3:
			case -1:
				activity.lastBad7Html = html;
				break;
		}	
	}
}
