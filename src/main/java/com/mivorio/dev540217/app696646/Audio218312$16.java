package com.mivorio.dev540217.app696646;

// Receives the metadata requested for an audio item.
final class Audio218312$16 implements AudioLoader.ResultListener {

  // Codes -3 and -1 keep the message on the activity; other codes are ignored.
  @Override
  public final void onError(String message, final int code) {
    switch (code) {
        case -3:
        case -1:
            // Each matching error overwrites the message stored before it.
            activity.lastBadHtml = message;
            break;
        default:
            break;
    }
  }

  @Override
  public final void onResult(TrackMetadata metadata) {
      // Runs when metadata arrives and passes the activity and item given at construction.
      activity.showTrackInfo(item, metadata);
  }

  Audio218312$16(Audio218312 audio218312, AudioItem audioitem) {
      activity = audio218312;
      item = audioitem;
  }

  final Audio218312 activity;
  final AudioItem item;
}
