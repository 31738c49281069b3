/*
 * Copies a finished track-info lookup for one AudioItem into Audio218314's info fields, then shows
 * dialog 2 after removing dialog 3. A null TrackInfo blanks artist, album and year; pending
 * messages are cancelled before the fields change and added again before the dialog shows.
 */
package com.mivorio.dev540217.app696646;

final class Audio218314TrackInfoCallback implements TrackInfoListener {
	final Audio218314 activity;
	final AudioItem item;

	Audio218314TrackInfoCallback(final Audio218314 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelPendingMessages();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.addPendingMessages();
		activity.showDialog(2);
	}
}
