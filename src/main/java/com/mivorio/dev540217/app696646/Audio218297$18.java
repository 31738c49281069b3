/*
 * Fallback that shows dialog 2 for one item using only its title and description, with artist,
 * album, year and shoutcast cleared, after removing dialog 3 and ending the wait.
 */
package com.mivorio.dev540217.app696646;

final class Audio218297$18
  implements Runnable
{
  final Audio218297 this$0;
  final AudioItem val$item;

  Audio218297$18(Audio218297 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopWaitingForTrackInfo();
    this.this$0.checkQualityOfTrackInfoFromNowPlaying();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
