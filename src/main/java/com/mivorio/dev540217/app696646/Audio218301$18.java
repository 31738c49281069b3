/*
 * Shows dialog 2 for one item with only its title and description, blanking artist, album, year
 * and shoutcast, after removing dialog 3 and cancelling the track-info timer.
 */
package com.mivorio.dev540217.app696646;

final class Audio218301$18 implements Runnable {

  final Audio218301 activity;
  final AudioItem item;

  Audio218301$18(Audio218301 audio, AudioItem i) {
    activity = audio;
    item = i;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.cancelTrackInfoTimer();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
