/*
 * Receives a finished track-info lookup for one AudioItem and copies it into Audio218310's info
 * fields, replacing dialog 3 with dialog 2. Title and description always come from the item; a
 * null TrackInfo blanks artist, album and year, and the Shoutcast text is always cleared.
 */
package com.mivorio.dev540217.app696646;

final class Audio218310TrackInfoListener implements TrackInfoListener
{
    final Audio218310 owner;
    final AudioItem item;

    Audio218310TrackInfoListener(Audio218310 audio218310, AudioItem item)
    {
        owner = audio218310;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.invalidateMenu();
        owner.showDialog(2);

    }
}
