/*
 * Does what Audio218312$17 does for a null TrackInfo: removes dialog 3 and shows the item's title
 * and description with artist, album, year and Shoutcast empty. It then prepares and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218312$18 implements Runnable {

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio218312.dismissTrackProgress(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio218312.prepareTrackInfo(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio218312 activity;
  final AudioItem item;

  Audio218312$18(Audio218312 audio218312, AudioItem audioitem) {
    activity = audio218312;
    item = audioitem;
  }
}
