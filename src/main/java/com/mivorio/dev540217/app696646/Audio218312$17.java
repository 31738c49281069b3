/*
 * Handles the track info lookup result by removing dialog 3 and storing the item's title and
 * description. It also stores artist, album and year from trackInfo, or empty strings when
 * trackInfo is null. It then clears the Shoutcast field and prepares and shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218312$17 implements TrackInfoListener {

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio218312.dismissTrackProgress(activity);
    activity.trackInfoTitle = item.title;
    if(trackInfo != null) {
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
    Audio218312.prepareTrackInfo(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio218312 activity;
  final AudioItem item;

  Audio218312$17(Audio218312 audio218312, AudioItem audioitem) {
    activity = audio218312;
    item = audioitem;
  }
}
