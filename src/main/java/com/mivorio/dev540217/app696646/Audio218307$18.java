/*
 * Runnable that shows the track-info dialog with only the bound item's title and description,
 * leaving artist, album, year and the shoutcast field empty.
 */
package com.mivorio.dev540217.app696646;

final class Audio218307$18 implements Runnable {
    final Audio218307 this$0;
    final AudioItem val$item;

    Audio218307$18(Audio218307 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio218307.resetTrackInfo(this$0);
        Audio218307.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
