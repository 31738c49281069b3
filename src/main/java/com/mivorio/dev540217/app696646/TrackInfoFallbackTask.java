package com.mivorio.dev540217.app696646;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio218310 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio218310 audio218310, AudioItem item)
    {
        owner = audio218310;
        this.item = item;
    }

    @Override
    public final void run()
    {

        // This does the same as Audio218310TrackInfoListener with null info: it clears the fields
        // so an earlier track's values are not shown.
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.invalidateMenu();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
