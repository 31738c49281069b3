/*
 * Reads the tags of a track packed in the app's assets on a background thread, then passes the
 * result, or null on failure, to deliver.
 */
package com.mivorio.dev540217.app696646;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track stored in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	public AssetTrackInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public AssetTrackInfoTask(AudioLoader.ResultListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AssetFileDescriptor afd = params[0];
			// The descriptor can cover a larger file, so the offset and length pick out just the
			// asset's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, freeing both the retriever and the descriptor.
			try {
				retriever.release();
				params[0].close();
			} catch (Exception e) {
				// Nothing left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		deliver(info);
	}
}
