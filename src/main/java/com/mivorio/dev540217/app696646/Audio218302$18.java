/*
 * Fallback that shows the track-info dialog for one AudioItem with no fetched details: it removes
 * dialog 3, clears and refreshes the track info, sets only the item's title and description with
 * the other fields blank, then shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218302$18 implements Runnable {
  final Audio218302 owner;
  final AudioItem item;
  
  Audio218302$18(Audio218302 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio218302.clearTrackInfo(this.owner);
    Audio218302.refreshTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
