/*
 * Fills the owner's track-info fields when track info arrives for one AudioItem: it removes dialog
 * 3, clears the old values, sets title and description from the item, and takes artist, album and
 * year from the result, or uses blanks when the result is null. The Shoutcast field is always
 * blanked, and the dialog is refreshed before dialog 2 is shown.
 */
package com.mivorio.dev540217.app696646;

final class Audio218302$17 implements TrackInfoListener {
  final Audio218302 owner;
  final AudioItem item;
  
  Audio218302$17(Audio218302 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audio218302.clearTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    Audio218302.refreshTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
