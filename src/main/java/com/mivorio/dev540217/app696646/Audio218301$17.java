/*
 * Fills the activity's track-info fields for one item and shows dialog 2; a null TrackInfo blanks
 * artist, album and year, while title and description always come from the item.
 */
package com.mivorio.dev540217.app696646;

final class Audio218301$17 implements TrackInfoListener {

  final Audio218301 activity;
  final AudioItem item;

  Audio218301$17(Audio218301 audio, AudioItem i) {
    activity = audio;
    item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed and the timer cancelled before dialog 2 is prepared and shown.
    activity.removeDialog(3);
    activity.cancelTrackInfoTimer();
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Cleared whether or not info is present.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
