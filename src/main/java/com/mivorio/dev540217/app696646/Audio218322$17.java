/*
 * Fills Audio218322's track-info fields for one item from fetched track info, then shows dialog 2.
 * When the lookup gives null, the artist, album and year are set to empty strings. The title and
 * description always come from the item.
 */
package com.mivorio.dev540217.app696646;

final class Audio218322$17 implements TrackInfoListener
{
    private final Audio218322 audio;
    private final AudioItem item;

    Audio218322$17(final Audio218322 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the old state is reset before any field is written, so no value
        // from an earlier track carries over.
        audio.removeDialog(3);
        audio.resetTrackInfoState();

        audio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is always emptied on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;

        // The dialog is prepared after every field is set, so it reads the values just written.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
