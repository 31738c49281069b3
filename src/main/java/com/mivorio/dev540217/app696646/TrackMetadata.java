package com.mivorio.dev540217.app696646;

/**
 * Status of a live stream as its server reports it: the song now playing and the listener
 * counts. empty() is one shared instance that callers compare by reference to mean "no data".
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the stream is on air. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
