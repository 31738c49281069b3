/*
 * Runnable that swaps one of the activity's dialogs for another to show an AudioItem. It removes
 * dialog 3, has the activity clear and prepare its info fields, copies the item's title and
 * description, blanks the other four fields and opens dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218279ShowTrackInfoRunnable implements Runnable {
    final Audio218279 activity;
    final AudioItem item;

    Audio218279ShowTrackInfoRunnable(Audio218279 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
