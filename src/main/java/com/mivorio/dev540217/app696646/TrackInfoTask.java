package com.mivorio.dev540217.app696646;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. A screen keeps whichever loader runs under this type so that
 * it can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	final TrackInfoListener infoListener;
	final AudioLoader.ResultListener resultListener;

	TrackInfoTask(TrackInfoListener listener) {
		infoListener = listener;
		resultListener = null;
	}

	TrackInfoTask(AudioLoader.ResultListener listener) {
		infoListener = null;
		resultListener = listener;
	}

	/**
	 * Tags go to a TrackInfoListener. A listener for stream results gets the empty result, which
	 * shows the item's own title, or null when nothing could be read.
	 */
	void deliver(TrackInfo info) {
		if (infoListener != null)
			infoListener.onTrackInfo(info);
		else if (resultListener != null)
			resultListener.onResult((info != null) ? TrackMetadata.empty() : null);
	}
}
