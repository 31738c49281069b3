/*
 * Receives a track lookup result for one item. Metadata goes to the activity's showTrackInfo; for
 * error codes -1 and -3 only the message string is kept in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev540217.app696646;

final class Audio218297$16
  implements AudioLoader.ResultListener
{
  final Audio218297 this$0;
  final AudioItem val$item;

  Audio218297$16(Audio218297 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata paramAudioLoaderResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramAudioLoaderResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
