/*
 * doInBackground runs off the main thread and opens the first parameter with
 * MediaMetadataRetriever. It reads the tags through readTags and returns null on failure;
 * onPostExecute passes either result to deliver on the main thread.
 */
package com.mivorio.dev540217.app696646;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a local file or a URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

	public StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public StreamInfoTask(AudioLoader.ResultListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String uri = params[0];
			// For http and https uris this overload takes request headers, here none; any other
			// uri is treated as a path.
			if (uri.startsWith("http:") || uri.startsWith("https:"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be opened throws a RuntimeException; the null result tells the
			// listener that nothing was read.
			return null;
		} finally {
			try {
				// release runs on every path, and any exception it throws is ignored so that it
				// cannot replace the result.
				retriever.release();
			} catch (Exception e) {
				// Nothing left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		deliver(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
