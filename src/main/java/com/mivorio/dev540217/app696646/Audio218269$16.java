/*
 * Handles one item's metadata lookup: a result is passed to showTrackInfo for that item, error
 * codes -1 and -3 store the message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev540217.app696646;

final class Audio218269$16 implements AudioLoader.ResultListener {

  final Audio218269 activity;
  final AudioItem item;

  Audio218269$16(Audio218269 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackMetadata loadResult) {
    Audio218269 activity = this.activity;
    AudioItem audioItem = item;
    activity.showTrackInfo(audioItem, loadResult);
  }

  @Override
  public final void onError(String s, int i) {
    switch (i) {
      default:
        return;

      case -1:
      case -3: 
        activity.lastBadHtml = s;
        return;
    }
  }
}
