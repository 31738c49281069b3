/*
 * Shows the track-info dialog for one item with only the item's title and description, leaving the
 * artist, album, year and shoutcast fields empty. Like the listener path, it first removes dialog
 * 3 and resets the track-info state, then shows dialog 2.
 */
package com.mivorio.dev540217.app696646;

final class Audio218322$18 implements Runnable
{
    private final Audio218322 audio;
    private final AudioItem item;

    Audio218322$18(final Audio218322 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // Here the dialog is prepared before the fields are assigned, unlike in the listener path.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
