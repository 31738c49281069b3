package com.mivorio.dev540217.app696646;

final class Audio218297$17
  implements TrackInfoListener
{
  final Audio218297 this$0;
  final AudioItem val$item;

  Audio218297$17(Audio218297 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first. The track fields are filled in before dialog 2 is created, so it
    // reads the new values. Null info leaves artist, album and year blank.
    this.this$0.removeDialog(3);
    this.this$0.stopWaitingForTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.checkQualityOfTrackInfoFromNowPlaying();
    this.this$0.showDialog(2);
  }
}
