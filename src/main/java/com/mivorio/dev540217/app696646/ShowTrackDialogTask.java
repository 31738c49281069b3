/*
 * Resets the activity's track-info fields to the item's title and description, clears artist,
 * album, year and shoutcast, replaces pending messages, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class ShowTrackDialogTask implements Runnable {
	final Audio218314 activity;
	final AudioItem item;

	ShowTrackDialogTask(final Audio218314 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelPendingMessages();
		activity.addPendingMessages();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
