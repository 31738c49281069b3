/*
 * Fills the Audio218307 track-info fields from a TrackInfo and the bound AudioItem, then opens the
 * info dialog. The title and description always come from the item, and a null info leaves artist,
 * album and year empty.
 */
package com.mivorio.dev540217.app696646;

final class Audio218307$17 implements TrackInfoListener {
    final Audio218307 this$0;
    final AudioItem val$item;

    Audio218307$17(Audio218307 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audio218307.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        // Runs after every field is set, so the dialog is prepared from the new values.
        Audio218307.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
