/*
 * Callback for one AudioItem: a metadata result is handed to the owner's showTrackInfo, and on
 * error codes -1 or -3 the message is kept in owner.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev540217.app696646;

final class Audio218302$16 implements AudioLoader.ResultListener {
  final Audio218302 owner;
  final AudioItem item;
  
  Audio218302$16(Audio218302 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata result) {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    switch (code) {
    case -1:
    case -3: 
      this.owner.lastBadHtml = message;
    }
  }
}
