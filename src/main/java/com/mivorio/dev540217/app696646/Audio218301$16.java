/*
 * Passes a metadata result for one item to the activity; on error status -3 or -1 it keeps the
 * error text in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev540217.app696646;

final class Audio218301$16 implements AudioLoader.ResultListener {

  final Audio218301 activity;
  final AudioItem item;

  Audio218301$16(Audio218301 audio, AudioItem i) {
    activity = audio;
    item = i;
  }

  @Override
  public final void onResult(TrackMetadata info) {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String error, int statusCode) {
    switch (statusCode) {
      case -3:
      case -1:
        activity.lastBadHtml = error;
        break;
      default:
        break;
    }
  }
}
