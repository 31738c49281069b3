package com.mivorio.dev540217.app696646;

/**
 * Receives the tags read from a track file. A null info means nothing could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
