/*
 * Drives a music-list screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in a seek bar, play and pause buttons, and title and
 * time labels. The playlist is either built here from resource arrays or loaded and expanded by
 * Audio218269_PlaylistManager, which takes and hands back the list through static setPlaylist and
 * getPlaylist calls and reports results by broadcast. onStart binds the service and registers
 * three receivers; onStop undoes both, saves the playlist and drops cached view references.
 * Shuffle and repeat modes are stored in a shared-preferences file and pushed to both the
 * activity's list and the service's list. Menu actions cover track info dialogs, sharing, cache
 * downloads, and setting a track as ringtone, notification or alarm after permission checks.
 */
package com.mivorio.dev540217.app696646;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio218269
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
    {
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it, with the "material" key.
     */
    private static MivorioActivity.ActivityHelper sharedState = new MivorioActivity.ActivityHelper();
    private static boolean firstLaunch = true;

    /**
     * Set true when the activity is retained across a configuration change and reset to false in
     * each onPause.
     */
    private boolean retainingConfig;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null until
     * onCreateOptionsMenu finds it, and stays null when the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it; saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist the manager must expand; it decides
     * whether onRestart and onStop involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshListAdapter or service connection plays the first track and
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Last text given to setTrackTitle, kept even without a view; compared with the no_track
     * string to decide whether to blank the title on stop, and saved in instance state.
     */
    private String statusText;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBinding is set before bindService and serviceBound on connection; onStart binds only
     * when both are false, and onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and null-checked before use;
     * onServiceDisconnected leaves it set, and onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Feature switches for the track context menu: each one decides whether its entry is added and
     * whether a selected entry is acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Null until the cache connection delivers the service; cache actions fall back to started
     * intents or do nothing while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null only while registered; onStart creates it when null and onStop
     * unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    private TextView totalTimeView;
    private SeekBar seekBar;

    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Which visibility the next blinker tick applies; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Started while the track is paused on this playlist, and stopped by Preparing, Playing,
     * Stopped and onStop. Each stop is followed by making the label visible, because the timer can
     * stop while the label is hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
        {
        @Override
        public void run()
            {
            // A tick before the label has been looked up does nothing and leaves blinkVisible
            // unchanged.
            if (currentTimeView != null)
                {
                if (blinkVisible)
                    {
                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    currentTimeView.setVisibility(View.INVISIBLE);
                    }

                blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Builds the share text "Title (Artist, Album, Year)", dropping empty parts and the brackets
     * when all three are empty. For example, title "Song", album "A" and year "1999" give "Song
     * (A, 1999)". Without a title, only the URI is used. A non-empty result is passed through the
     * listening_to format; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item)
        {
        String s = "";

        if (item != null)
            {
            if (item.title != null && item.title.length() > 0)
                {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                    {
                    s = item.title + " (";

                    if (hasArtist)
                        {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;

                        if (hasYear)
                            s += ", " + year;
                        }
                    else if (hasAlbum)
                        {
                        s += album;

                        if (hasYear)
                            s += ", " + year;
                        }
                    else if (hasYear)
                        {
                        s += year;
                        }

                    s += ")";
                    }
                else
                    {
                    s = item.title;
                    }

                // For items that show their URL, the URI follows the text after a space. For
                // example, title "Song" alone with URI "u" gives "Song u" before formatting.
                if (item.showsUrl())
                    {
                    if (s.length() > 0)
                        s += " ";

                    s += item.uri;
                    }
                }
            else
                {
                if (item.uri != null && item.uri.length() > 0)
                    {
                    s = item.uri;
                    }
                }
            }

        // The listening_to format is applied only to non-empty text. Callers test for an empty
        // result to choose their own fallback text.
        if (s.length() > 0)
            s = getString(R.string.listening_to, s);

        return s;
        }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, takes the stored modes, is adopted by the service and shown. A failed load triggers
     * expansion, and an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Computed before `playlist` is replaced, because it compares the service's list
                // with the old one. It is also true when the service has no list yet.
                boolean playerIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read from preferences, so the incoming list takes the user's stored modes rather
                // than whatever modes it carried when it was saved.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the loaded list over through a static accessor. When that
                // returns null, the current list and adapter stay untouched.
                Playlist p = Audio218269_PlaylistManager.getPlaylist();
                if (p != null)
                    {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Adopt before refreshing the adapter. A pending refresh in refreshListAdapter
                    // checks `isSamePlaylist` against the service's list, so the service must already
                    // hold this list.
                    adoptPlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the list back through the manager, so the saved copy carries the
                    // preference modes just applied.
                    savePlaylist();

                    // When the flag is true, the service is pointed at the new instance with
                    // startIndex reset, whatever adoptPlaylist decided.
                    if (playerIsPlaying)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }

                    updateSeekBar();

                    // Blinking the current-time label is how this screen shows a paused track. It
                    // is restarted here because the list was just replaced.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                        if (progressBlinker != null)
                            progressBlinker.start();
                        }
                    }
                }
            else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // No saved list could be used, so the manager is asked to build the playlist from
                // the resource arrays.
                expandPlaylist();
                }
            else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // Same handling as a loaded list, except that nothing is saved here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean playerIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist p = Audio218269_PlaylistManager.getPlaylist();
                if (p != null)
                    {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playerIsPlaying)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }
                    }

                // The refresh spinner started by expandPlaylist is collapsed even when the manager
                // has no playlist to hand over.
                hideRefreshAction();
                }
            else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }
            else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.ERROR".equals(action))
                {
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (statusName != null)
                    {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant.
                    // Any other string is ignored.
                    PlaylistStatus status;
                    try
                        {
                        status = PlaylistStatus.valueOf(statusName);
                        }
                    catch (IllegalArgumentException e)
                        {
                        return;
                        }

                    // Only a failed expansion needs handling here, because it must end the refresh
                    // spinner; other statuses are ignored.
                    switch (status)
                        {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }

    /**
     * Installs a newly loaded list in the service while keeping what is playing. With no service
     * list, the loaded list is installed as is. When the service's list is the activity's current
     * list (isEqualTo), only the playback state is copied. Otherwise the service's list must be
     * the same playlist as the loaded one, or the method returns without installing; the loaded
     * list's current index is then moved to the service's current item.
     */
    private void adoptPlaylist(Playlist loaded)
        {
        if (audioService != null && loaded != null)
            {
            Playlist current = audioService.getPlaylist();

            if (current != null)
                {
                // Called only when the service already holds a list, and before the lists are
                // compared.
                Playlist.beginTransfer();

                boolean adopted = current.isEqualTo(playlist);

                if (!adopted)
                    {
                    if (!current.isSamePlaylist(loaded))
                        return;

                    // Pick the index of the service's current item in the loaded playlist.
                    int index = current.getCurrentIndex();
                    // The service list's own index is reused when it still points at the service's
                    // current item; for example, index 3 holding the playing item gives loaded
                    // index 3. If the index is -1 or points at another item, the playing item is
                    // looked up in the loaded list, first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                        {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                            {
                            index = loaded.indexOf(item);

                            // if not found, try by URI
                            if (index == -1)
                                index = loaded.indexOfUri(item.uri);
                            }
                        else
                            {
                            // no current item
                            index = -1;
                            }
                        }

                    // An index that is -1 or out of range leaves the loaded list's current index
                    // as it was.
                    if (loaded.isValidIndex(index))
                        {
                        loaded.setCurrentIndex(index);
                        }
                    }

                // Copied so the rows and controls driven by the loaded list show the service's
                // playing, paused or stopped state.
                loaded.playbackState = audioService.getState();
                }

            // Reached whenever both the service and the loaded list exist and the early return
            // above was not taken.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
            }
        }

    /**
     * A null or empty URI gives false without touching the disk, and so does an unbound cache
     * service. Otherwise the result depends on whether the file exists at the cache's path.
     */
    private boolean hasCachedFile(String uri)
        {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
        }

    /**
     * Turns AudioService broadcasts into control updates. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so a service busy with another list leaves
     * these controls alone.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
                {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action))
                    {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName))
                        {
                        // Preparing resets progress to zero, shows the service's now-playing text
                        // and the pause button, and stops the blinking so the time label stays
                        // visible.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null)
                                {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null)
                                {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                }
                            break;

                        // Paused shows the play button and starts blinking the current-time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                                {
                                progressBlinker.start();
                                }
                            break;

                        case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again before
                            // being reset.
                            if (seekBar == null)
                                {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null)
                                {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                                }

                            // Clears the title after a stop, unless the title already shows the
                            // no_track text, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        default:
                            break;
                        }

                    // Each state change redraws all rows so they reflect the new playback state;
                    // recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action))
                    {
                    if (seekBar != null)
                        {
                        // The position is in the same units as the seek bar's maximum, which
                        // updateSeekBar sets from the service's duration.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }
                else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped, unless the title already shows no_track. For example, stopped with
                    // title "Song" gives ""; stopped with title no_track keeps the incoming text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        {
                        nowPlayingText = getString(R.string.no_track);
                        }
                    else
                        {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                            }
                        }

                    setTrackTitle(nowPlayingText);
                    }
                else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action))
                    {
                    }
                else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action))
                    {
                    // A missing message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if (!"com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                "com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action);
                }
            }
        }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
     * stores the mode and optionally shows a toast. Copying the field into a local variable lets
     * both steps below work on the same list reference.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
        {
        Playlist playlist = this.playlist;

        if (playlist != null)
            {
            playlist.shuffleMode = newMode;
            // Switching to SHUFFLE reorders the list at once; switching to SEQUENTIAL only records
            // the mode.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }

        Playlist serviceList = (audioService == null ? null : audioService.getPlaylist());

        if (serviceList != null)
            {
            serviceList.shuffleMode = newMode;
            // The service's list is shuffled only when its order differs from the activity's
            // freshly shuffled list, so a list shared by both is not reordered twice. With no
            // activity list, it is shuffled whenever the mode is SHUFFLE.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
            }

        updateShuffleIndicator(newMode);

        // loadShuffleMode reads the same file and PLAYLIST_MODE key. commit writes synchronously,
        // so the next read sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
                {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
                }
            }

        // Menu selections pass null, so only the indicator button produces a toast.
        if (message != null && message.length() > 0)
            showToast(message);
        }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when nothing is stored. The stored string is
     * the constant name written by setShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode()
        {
        Playlist.ShuffleMode loadedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
            loadedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Reached only when no preferences object was returned. The mode then comes from the
        // activity's list, then from the service, then defaults to SEQUENTIAL.
        if (loadedMode == null)
            {
            if (playlist != null)
                loadedMode = playlist.shuffleMode;
            else if (audioService != null)
                loadedMode = audioService.getShuffleMode();
            else
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        return loadedMode;
        }

    /**
     * Tints the shuffle button: normalColor while shuffling, and the shuffle icon with accentColor
     * when sequential. The colors come from applyToolbarColors, so calls made before it use the
     * fields' initial values.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
        {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            {
            switch (shuffleMode)
                {
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Pushes the repeat mode to the service first, then to the activity's list, then updates the
     * indicator. The name is stored under REPEAT_MODE, the key loadRepeatMode reads. Unlike
     * shuffle, the service receives the mode through setRepeatMode instead of through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
        {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
                {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
                }
            }

        if (message != null && message.length() > 0)
            {
            showToast(message);
            }
        }

    /**
     * Mirror of loadShuffleMode for the REPEAT_MODE key, with OFF as the default when nothing is
     * stored.
     */
    private Playlist.RepeatMode loadRepeatMode()
        {
        Playlist.RepeatMode loadedMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
            loadedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (loadedMode == null)
            {
            if (playlist != null)
                loadedMode = playlist.repeatMode;
            else if (audioService != null)
                loadedMode = audioService.getRepeatMode();
            else
                loadedMode = Playlist.RepeatMode.OFF;
            }

        return loadedMode;
        }

    /**
     * OFF and unknown modes show the plain repeat icon in accentColor. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
            {
            switch (repeatMode)
                {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Both colors start at the same fixed value until applyToolbarColors replaces them.
     * normalColor tints the controls and the active shuffle and repeat states; accentColor tints
     * the inactive ones.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady, and only when a color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * A value of -1 means no toolbar color. The controls bar then keeps its background, and
     * applyToolbarColors falls back to the theme when accentColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
        {
        if (toolbarColor != -1)
            {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
            }

        applyToolbarColors(accentColor);
        }

    /**
     * Supplies the layout to the base activity. onCreate expects audio_main to hold the
     * music_controls stub and the recycler view.
     */
    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Takes normalColor from the given color, or for -1 from the toolbar theme's foreground; if -1
     * arrives and the theme attribute is absent, the previous normalColor is kept. accentColor
     * starts equal to normalColor and becomes the theme's secondary color when a toolbar theme
     * exists. Each control in the bar is then tinted.
     */
    private void applyToolbarColors(int rawColor)
        {
        if (rawColor == -1)
            {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        else
            {
            normalColor = rawColor;
            }

        accentColor = normalColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), normalColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        playButton = (ImageView) findViewById(R.id.pause);
        if (playButton != null)
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(normalColor);

        trackTitleView = (TextView) findViewById(R.id.time_current);
        if (trackTitleView != null)
            trackTitleView.setTextColor(normalColor);

        ImageView nextButton = (ImageView) findViewById(R.id.prev);

        if (nextButton != null)
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        // The indicators are redrawn instead of tinted directly, because their color depends on
        // the stored mode.
        if (shuffleButton != null)
            updateShuffleIndicator(loadShuffleMode());

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            updateRepeatIndicator(loadRepeatMode());

        trackTitleView = (TextView) findViewById(R.id.time_total);
        if (trackTitleView != null)
            trackTitleView.setTextColor(normalColor);
        }

    /**
     * Created during construction, so it posts to the main thread that builds the activity. The
     * track-info callbacks use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time label,
     * and reposts itself through the seek bar. It stops rescheduling once the service reports it
     * is not playing, or when the service or seek bar is gone; updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService != null && seekBar != null)
                {
                int position = audioService.getPosition();

                // A position of -1 means the service has none, so the label shows 0:00.
                if (position != -1)
                    {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    }
                else
                    {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                    }

                if (audioService.isPlaying())
                    {
                    seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

    /**
     * statusText is updated even when no view is found, so onSaveInstanceState and the stop
     * handling see the last title. The view is looked up again after onStop or playTrackAt clear
     * titleView.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
        }

    /**
     * Finds the current-time label on first use. The progress blinker toggles this same cached
     * view.
     */
    private void setCurrentTimeText(String time)
        {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
        }

    private void setTotalTimeText(String time)
        {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
        }

    /**
     * Returns "audio_event"; callers compute it next to the analytics title.
     */
    private static String getEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }

    /**
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, in
     * this activity's own preferences; refreshListAdapter scrolls back to it. The playlist's
     * playback state name and current index are stored with it.
     */
    private void saveListState()
        {
        if (layoutManager != null)
            {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null)
                    {
                    e.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null)
                        {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                        }

                    e.commit();
                    }
                }
            }
        }

    /**
     * Gate for most control updates. It is true only when both the service and the list exist and
     * isSamePlaylist matches the service's list, which may be a different instance of the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist()
        {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog. The
     * fields below hold what the dialog shows. showTrackInfo writes them, they are saved and
     * restored across recreation, and trackInfoScrollY keeps the description's scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A single Toast is reused, so repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String message)
        {
        if (message != null && message.length() > 0)
            {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * Managed dialogs. Id 2 is the track-info dialog and id 3 the indeterminate progress shown
     * while info loads. Each dialog is built here once and filled in onPrepareDialog every time it
     * is shown; removeDialog discards the built instance.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog = null;

        switch (id)
            {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface di, int which)
                        {
                        // Cleared on OK and on cancel; onSaveInstanceState and onCreate read it to
                        // tell whether the info dialog is open.
                        showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling the progress dialog cancels the running info task, forgets
                        // the pending item and discards the dialog.
                        if (infoTask != null)
                            {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
            }

        return dialog;
        }

    /**
     * For id 2, fills the track-info dialog from the trackInfo fields. For id 3, starts the
     * background load whose result later opens dialog 2. So showDialog(3) is what launches a load,
     * and a progress dialog restored after recreation restarts the load from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        switch (id)
            {
            case 2:
                // Nothing is filled when the flag is off or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null)
                    {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoText != null)
                        {
                        // A missing or empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                            trackInfoText.setText(trackInfoTitle);
                            }
                        else
                            {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section works the same way: artist here, then album, year,
                    // stream status and description. Its heading, separator and text are shown
                    // only when the text is non-empty, and all three are hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (trackInfoText != null)
                            {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                        }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (trackInfoText != null)
                            {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                        }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (trackInfoText != null)
                            {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                        }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (trackInfoText != null)
                            {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                    else
                        {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                        }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (trackInfoText != null)
                            {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so the saved offset is applied after the
                            // dialog's views are laid out.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                {
                                scroll.post(new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    else
                        {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (trackInfoText != null)
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                break;

            case 3:
                {
                // The item set by the context menu or restored from instance state; null means
                // there is nothing to load.
                final AudioItem item = pendingItem;

                if (item != null)
                    {
                    // Live streams are fetched by AudioLoader unless their URI matches
                    // lastBadHtml, the last stream whose fetch produced no metadata. Such a stream
                    // shows its info without metadata straight away.
                    if (item.type.isLiveStream())
                        {
                        if (hasNewHtml(item.uri))
                            {
                            pendingItem = item;

                            StreamInfoReceiver receiver = new StreamInfoReceiver(item);
                            AudioLoader loader = new AudioLoader(receiver);
                            infoTask = loader;
                            loader.execute(new String[]{item.uri});
                            }
                        else
                            {
                            showTrackInfo(item, TrackMetadata.empty());
                            }
                        }
                    else
                        {
                        pendingItem = item;

                        FileInfoReceiver fileReceiver = new FileInfoReceiver(item);

                        // Tracks packaged as assets are read through an asset file descriptor;
                        // other tracks are read from their URI by StreamInfoTask.
                        if (item.isAsset())
                            {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileReceiver);
                            infoTask = assetTask;

                            try
                                {
                                String uri = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // With a folder set, the asset path is folder plus URI: folder
                                // "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                                // folder leaves "a.mp3".
                                String assetName = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                                }
                            catch (IOException e)
                                {
                                // If the asset cannot be opened, the task state is cleared and the
                                // dialog shows the item without metadata, posted to run after this
                                // prepare call.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    {
                                    handler.post(new Runnable()
                                        {
                                        @Override
                                        public void run()
                                            {
                                            showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            }
                        else
                            {
                            StreamInfoTask streamTask = new StreamInfoTask(fileReceiver);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            }
                        }
                    }
                else
                    {
                    // With no pending item, the progress dialog is removed, posted so that happens
                    // after prepare returns.
                    if (handler != null)
                        {
                        handler.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                removeDialog(3);
                                }
                            });
                        }
                    }
                }
                break;
            }
        }

    /**
     * URI of the last live stream whose info fetch produced no metadata. It is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the URI is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * "a", "a" gives false and "b" gives true; null always gives false.
     */
    private boolean hasNewHtml(String html)
        {
        if (html != null && !html.equals(lastBadHtml))
            return true;

        return false;
        }

    /**
     * Item whose info is loading, set from the context-menu choice until the result or error
     * arrives. It is saved as a parcelable, so a rebuilt activity restarts the load.
     */
    AudioItem pendingItem;

    /**
     * The running info task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    /**
     * Turns a load result into dialog content. Task state is cleared at once, and the dialog work
     * is posted to the handler. A null result, or the TrackMetadata.empty() instance compared by
     * identity, gives only the item's title and a blank stream status. Artist, album and year are
     * blanked for every result, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audio, final TrackMetadata result)
        {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
            {
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    removeDialog(3);

                    if (result == null || result == TrackMetadata.empty())
                        {
                        trackInfoTitle = audio.title;
                        trackInfoShoutcast = "";
                        }
                    else
                        {
                        // With metadata, the song title goes two line separators below the item
                        // title, so "Radio" and "Tune" give Radio, a blank line, then Tune. The
                        // status text lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String lineEnding = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = audio.title + lineEnding + lineEnding + result.getSongTitle();
                        else
                            trackInfoTitle = audio.title;

                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + lineEnding
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineEnding
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineEnding
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineEnding
                            + getString(R.string.metadata_bitrate, result.bitrate);
                        }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    showDialog(2);
                    // A live stream that yielded no metadata is remembered, so the next info
                    // request for it skips the fetch.
                    if (audio.type.isLiveStream() && (result == null || result == TrackMetadata.empty()) && hasNewHtml(audio.uri))
                        lastBadHtml = audio.uri;
                    }
                });
            }
        }

    /**
     * Used by the track-info callbacks: the finished load no longer needs cancelling.
     */
    static void clearTrackInfo(Audio218269 activity)
        {
        activity.infoTask = null;
        activity.pendingItem = null;
        }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void prepareTrackInfoDialog(Audio218269 activity)
        {
        activity.trackInfoScrollY = 0;
        }

    /**
     * Result listener for live-stream loads. A result opens the info dialog; an error only closes
     * the progress dialog and leaves lastBadHtml as it was. The progress and logging callbacks do
     * nothing.
     */
    private class StreamInfoReceiver
        implements AudioLoader.ResultListener
        {
        private AudioItem item;

        public StreamInfoReceiver(AudioItem item)
            {
            this.item = item;
            }

        public void beginProgress()
            {
            }

        public void progressAt(final int current, final int max)
            {
            }

        public void onStartLoading()
            {
            }

        @Override
        public void onResult(final TrackMetadata result)
            {
            showTrackInfo(this.item, result);
            }

        @Override
        public void onError(String html, final int error)
            {
            pendingItem = null;
            infoTask = null;
            if (handler != null)
                {
                handler.post(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        removeDialog(3);
                        }
                    });
                }
            }

        public void logException(Throwable e, String message)
            {
            }
        }

    /**
     * Same handling as StreamInfoReceiver, used for asset and file tracks.
     */
    private class FileInfoReceiver
        implements AudioLoader.ResultListener
        {
        private AudioItem item;

        public FileInfoReceiver(AudioItem item)
            {
            this.item = item;
            }

        public void beginProgress()
            {
            }

        public void progressAt(int current, int max)
            {
            }

        public void onStartLoading()
            {
            }

        @Override
        public void onResult(final TrackMetadata result)
            {
            showTrackInfo(this.item, result);
            }

        @Override
        public void onError(String html, final int error)
            {
            infoTask = null;
            pendingItem = null;
            if (handler != null)
                {
                handler.post(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        removeDialog(3);
                        }
                    });
                }
            }

        public void logException(Throwable e, String message)
            {
            }
        }

    /**
     * Passed to ColorUtils.getLabel to build the fallback share text when a track yields none.
     */
    int defaultIconRes = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218269_activity_title);

        // The controls live in a ViewStub; setInflatedId(NO_ID) lets the inflated layout keep its
        // own id instead of taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
            {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);

            View result = musicControls.inflate();

            // If inflation returns nothing, the stub is hidden so no empty space remains.
            if (result == null)
                musicControls.setVisibility(View.GONE);
            }

        // Play and pause are kept in fields that updatePlayPauseButtons reuses. The other buttons
        // only get this activity as click listener, handled in onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Several methods use recyclerView without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gotTrackInfo = false;

        // Restores the values written by onSaveInstanceState; the keys must match the ones used
        // there.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info load was under way when the activity was
            // destroyed.
            if (pendingItem != null)
                gotTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        // Starts false on every creation, because it is not part of the saved state.
        pendingRefresh = false;

        // When the manager is idle, an expandable list is requested from it and any other list is
        // built here. When the manager is busy, its broadcast will deliver the list.
        if (!Audio218269_PlaylistManager.isLoadingOrExpanding(this))
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218269_track_types, R.array.Audio218269_track_files);

            if (playlistExpandable)
                {
                needRefreshAction = true;
                // 24 hours (86,400,000 ms) normally, and 0 when the activity is rebuilt with a
                // track-info dialog open or loading.
                long maxAgeMillis = (!showingTrackInfo && !gotTrackInfo ? 86400000L : 0L);
                refreshPlaylist(maxAgeMillis);
                }
            else
                {
                // Create a playlist for this activity and copy the tracks into it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio218269/playlist_696646_540217_218269";
                Playlist.PlaylistExpander resources =
                    builder.addTracks(this, R.array.Audio218269_track_files, R.array.Audio218269_track_titles, R.array.Audio218269_track_descriptions, R.array.Audio218269_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = loadShuffleMode();
                resources.repeatMode = loadRepeatMode();
                resources.className = getClass().getName();

                // The list is built synchronously, so the adapter can be filled at once without
                // waiting for a broadcast.
                this.playlist = resources.build();
                refreshListAdapter();
                }
            }
        else
            {
            // Flags restored from saved state are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
                {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218269_track_types, R.array.Audio218269_track_files);
                needRefreshAction = playlistExpandable;
                }

            if (Audio218269_PlaylistManager.isExpanding(this))
                showRefreshAction();
            }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        // rotation stays -1 when no display is available.
        if (display != null)
            rotation = display.getRotation();

        // -1 asks for theme colors until onToolbarSwatchReady supplies toolbar colors.
        applyToolbarColors(-1);
        }

    /**
     * Receives AudioService through its binder and reconciles the two playlists. A service with no
     * list or an empty one gets this activity's list without autoplay. A service on the same
     * playlist lends its instance to the activity and the adapter. A service on another playlist
     * is left alone. A pending refresh then plays the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice)
            {
            ServiceBinder binder = (ServiceBinder) iservice;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Blinking resumes only for a service paused on this activity's playlist.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
                {
                if (progressBlinker != null)
                    progressBlinker.start();
                }

            if (playlist != null && audioService != null)
                {
                // check to see if the listener and the service are playing the same playlist
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    }
                else
                    {
                    if (playlist.isSamePlaylist(serviceList))
                        {
                        // From here the activity and the service hold one instance, so index and
                        // state changes made by either are seen by both.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            {
                            adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                if (pendingRefresh)
                    {
                    playTrackAt(0);
                    pendingRefresh = false;
                    }
                }

            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
            }

        // Only the flag is cleared. audioService stays set until onDestroy, and playTrackAt
        // rebinds while the flag is false.
        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            serviceBound = false;
            }
        };

    /**
     * Receives AudioCacheService and selects the file, Audio218269_cache.dat, in which this
     * activity's cache records are kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice)
            {
            ServiceBinder binder = (ServiceBinder) iservice;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            String filename = "Audio218269_cache.dat";
            audioCacheService.selectFile(filename);
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            // A disconnect also clears the pending callback along with the flag.
            cacheBound = false;
            pendingCallback = null;
            }
        };

    /**
     * Background pass that brings cache records in line with settings and playback. For each track
     * it clears the downloaded flag when caching is off or the file is gone. With a service it
     * also starts queued downloads when auto-download is on, resets stale PLAYING or STREAMING
     * records to STOPPED, and marks the current track PLAYING, STREAMING or PAUSED. It returns
     * whether anything changed, so onPostExecute can redraw.
     */
    final class CacheRefreshTask extends AsyncTask
        {
        /**
         * Must be assigned before execute, since every step reads through it.
         */
        Audio218269 activity;

        @Override
        protected Object doInBackground(Object[] params)
            {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
                {
                boolean keepItems = CacheSettings.isCachingEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                    {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, so
                    // no track counts as current.
                    AudioItem currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                        {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                            {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri))
                                {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // The downloaded flag survives only when keeping is enabled and
                                // the file still exists. For example, with keepItems false, every
                                // downloaded record is cleared.
                                if (cached.downloaded && !(keepItems && activity.hasCachedFile(uri)))
                                    {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                    }

                                CacheItem.CacheState status = cached.state;

                                // With auto-download on, a QUEUED record starts a download for
                                // downloadable, non-live tracks, using the same flags as the plain
                                // download menu action.
                                if (cacheQueued && status == CacheItem.CacheState.QUEUED)
                                    {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    {
                                    // A leftover PLAYING or STREAMING record for a track that is
                                    // not the service's current one is reset to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentTrack)
                                        {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                        }
                                    }
                                }

                            // The current track's record follows the service: streaming playback
                            // becomes STREAMING, other playback PLAYING and a pause PAUSED. A
                            // stopped service leaves the record unchanged.
                            if (isPlayingPlaylist && isCurrentTrack)
                                {
                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                        }
                                    else
                                        {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                        }
                                    }
                                else if (activity.audioService.isPaused())
                                    {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Without a service, only the downloaded flags are checked.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                        {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                            {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri))
                                {
                                CacheItem cached = activity.audioCacheService.getItem(uri);

                                if (cached.downloaded && !(keepItems && activity.hasCachedFile(uri)))
                                    {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            return new Boolean(changed);
            }

        @Override
        protected void onCancelled()
            {
            }

        @Override
        protected void onPostExecute(Object result)
            {
            // A cancelled task or an unchanged cache skips the redraw.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null)
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }
        }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCallback;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    @Override
    public void onSaveInstanceState(Bundle savedState)
        {
        super.onSaveInstanceState(savedState);

        // The pending item is saved only while an info load is running, so a rebuilt activity
        // restarts only a load that was really under way.
        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the open dialog, so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    /**
     * serviceBinding is set before bindService, so a repeated onStart before the connection
     * arrives does not bind again; onStop unbinds when either flag is set.
     */
    @Override
    protected void onStart()
        {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
            {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }

        // Set up and register the event receiver.
        if (audioReceiver == null)
            {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls it, so every registration is paired with one unregister.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
            }

        if (ringtoneReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
            }

        if (playlistReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
            }

        // Refreshes the controls from a service that is already connected; the connection callback
        // refreshes them again when a new binding completes.
        updateSeekBar();
        }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status re-expands the list, a SAVED
     * status reloads it with a 24-hour maximum age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        if (playlistExpandable)
            {
            AdManager.resume();

            PlaylistStatus status = Audio218269_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
            }
        }

    /**
     * Asks the manager to load the saved list from Audio218269_playlist.json if it is no older
     * than maxAgeMillis. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and expands it
     * on PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMillis)
        {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.LOAD", null,
            this, Audio218269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218269_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
        }

    /**
     * First gives the manager a freshly built list carrying this playlist's id, stored modes and
     * activity class name, then sends the resource array ids used to fill it. SAVE_AFTER_EXPANDING
     * asks the manager to write the file afterwards. The spinner shown at the end is collapsed on
     * EXPANDED, on ERROR_EXPANDING or in onStop.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218269_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218269/playlist_696646_540217_218269";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio218269_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218269_track_files);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218269_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218269_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218269_track_types);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218269_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    /**
     * The list position is written on every pause, so a later refreshListAdapter can scroll back
     * to it.
     */
    @Override
    protected void onPause()
        {
        super.onPause();

        saveListState();
        retainingConfig = false;
        }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * The playlist is saved unless the manager is already saving or expanding it. Then the cache
     * pass is cancelled, any service binding is released, and each receiver is unregistered. The
     * cached seek bar and title views are dropped so they are looked up again, and the refresh
     * spinner is collapsed.
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        if (playlistExpandable)
            {
            if (!Audio218269_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
            }

        if (cacheTask != null)
            {
            cacheTask.cancel(true);
            cacheTask = null;
            }

        if (serviceBound || serviceBinding)
            {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
            }

        if (audioReceiver != null)
            {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
            }

        if (ringtoneReceiver != null)
            {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        if (playlistReceiver != null)
            {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // The blinker may have stopped with the time label hidden, so the label is made visible
        // after stopping it.
        if (progressBlinker != null)
            {
            progressBlinker.stop();

            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
            }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
        }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is kept in startProgress
     * and replayed there.
     */
    private void showRefreshAction()
        {
        if (refreshItem != null)
            {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
            }
        else
            {
            startProgress = true;
            }
        }

    /**
     * Also cancels any remembered request, so a later menu creation does not show the spinner.
     */
    private void hideRefreshAction()
        {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgress = false;
        }

    /**
     * Below Android M this method returns true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            if (Settings.System.canWrite(this))
                return true;
            }
        else
            {
            return true;
            }

        return false;
        }

    /**
     * Request code and row position carried across the permission dialogs and the system settings
     * screen; -1 means none is pending. Each outcome path resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;

    /**
     * True when the device reports a phone type other than none, and also when no TelephonyManager
     * is returned.
     */
    private boolean isCellularPhone()
        {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    /**
     * The group id selects the action and the item id carries the row position, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share.
     * An invalid position gives an empty menu, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
        {
        if (playlist != null && playlist.isValidIndex(position))
            {
            AudioItem item = playlist.getItem(position);
            // The info entry needs an item, so a null item gets a generic header and no info
            // entry.
            if (item != null)
                {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            if (ringtoneEnabled && isCellularPhone())
                {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

            if (notificationEnabled)
                {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

            if (alarmEnabled)
                {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

            if (shareEnabled)
                {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * later only swaps its playlist. The saved scroll position is applied each time. A pending
     * refresh plays the first track only when the service is stopped or paused on another
     * playlist, and the flag is cleared either way once the list and service exist.
     */
    private void refreshListAdapter()
        {
        if (recyclerView != null)
            {
            if (recyclerView.getAdapter() == null)
                {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218269));
                }
            else
                {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    {
                    adapter.setPlaylist(playlist);
                    }
                }

            // getPreferences opens this activity's own file, the one saveListState writes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }

            if (pendingRefresh && playlist != null && audioService != null)
                {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);

                pendingRefresh = false;
                }
            }
        }

    /**
     * type is 1 for ringtone, 2 for notification and 4 for alarm, as getRingtoneTypeName maps
     * them. Mounted external storage and a valid playlist row are required; live streams are
     * refused, and a ringtone also needs a phone. SetRingtoneService does the work with the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(int position, int type)
        {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                {
                if (playlist != null)
                    {
                    AudioItem audio = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                    if (audio != null)
                        {
                        if (audio.type.isLiveStream())
                            {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                            }
                        else
                            {
                            if (isCellularPhone() || type != 1)
                                {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", audio);
                                intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                                }
                            else
                                {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else
                {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
        }

    /**
     * Maps 1, 2 and 4 to display names and throws IllegalArgumentException for any other value,
     * including 3; callers translate request code 3 to type 4.
     */
    private String getRingtoneTypeName(int type)
        {
        String typeName = "";

        switch (type)
            {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        return typeName;
        }

    /**
     * The item id is the row position, and -1 goes to super. Groups 11 to 19 are not added by
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        boolean gotMessage = true;
        int position = item.getItemId();

        if (position != -1)
            {
            // Groups 1 to 3 also need their enabled flag. With write-settings access they go to
            // requestPermissionAndSet, otherwise to the settings prompt, and both paths end in
            // setAsRingtone.
            switch (item.getGroupId())
                {
                case 1:
                    if (ringtoneEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestPermissionAndSet(REQUEST_PERMISSION_SET_RINGTONE, position);
                            }
                        else
                            {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                            }
                        }
                    break;

                case 2:
                    if (notificationEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestPermissionAndSet(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                            }
                        else
                            {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                            }
                        }
                    break;

                case 3:
                    if (alarmEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestPermissionAndSet(REQUEST_PERMISSION_SET_ALARM, position);
                            }
                        else
                            {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
                            }
                        }
                    break;

                // Storing the item and then showing dialog 3 starts the load in onPrepareDialog.
                case 6:
                    if (playlist != null)
                        {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                            {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(3);
                            }
                        }
                    break;

                // The share text is built from the row's metadata. An empty result falls back to
                // listening_to around ColorUtils' label.
                case 4:
                    if (shareEnabled)
                        {
                        Intent intent = null;

                        if (playlist != null)
                            {
                            AudioItem trackItem = playlist.getItem(position);

                            if (trackItem != null)
                                {
                                String text = buildNowPlayingText(trackItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultIconRes));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                            else
                                {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                        if (intent != null)
                            {
                            startActivity(intent);
                            }
                        }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Group 16 pauses and group 17 stops, each only when the row is the service's
                // current item on this playlist.
                case 16:
                    if (audioService != null && playlist != null)
                        {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrentItem)
                            {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            }
                        }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                        {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isCurrentItem)
                            {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            }
                        }
                    break;

                // For the current item, group 18 seeks to 0 and resets its cache size. For any
                // other row only the cache size is reset, and only with a bound cache service. The
                // rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                        {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;

                        if (isCurrentItem)
                            {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                            }
                        else
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                                changed = true;
                                }
                            }

                        if (changed)
                            {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        }
                    break;

                // Group 11 downloads and autoplays; group 12 only downloads. Both skip live
                // streams and non-downloadable items. Without a bound cache service, the request
                // goes to AudioCacheService as a started DOWNLOAD intent with the same autoplay
                // choice.
                case 11:
                    if (playlist != null)
                        {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.downloadAudio(trackItem.uri, false, true);
                                }
                            else
                                {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(intent);
                                }

                            getEventName();
                            getActivityTitleForAnalytics();
                            }
                        }
                    break;

                case 12:
                    if (playlist != null)
                        {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.downloadAudio(trackItem.uri, false, false);
                                }
                            else
                                {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(intent);
                                }
                            }
                        }
                    break;

                // Group 13 cancels a download and needs a bound cache service. Group 19 deletes
                // the cached file, falling back to a DELETE intent when the service is unbound.
                case 13:
                    if (playlist != null && audioCacheService != null)
                        {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    break;

                case 19:
                    if (playlist != null)
                        {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                            {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            else
                                {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                                }
                            }
                        }
                    break;

                default:
                    gotMessage = super.onContextItemSelected(item);
                    break;
                }
            }
        else
            {
            gotMessage = super.onContextItemSelected(item);
            }

        return gotMessage;
        }

    /**
     * Request codes for the storage permission. requestPermissionAndSet and
     * onRequestPermissionsResult map them to ringtone types: 1 to 1, 2 to 2, 3 to 4.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;

    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 50;

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
        {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
        }

    /**
     * Records the pending request, then asks the user to grant write-settings access. Agreeing
     * opens the system screen for this package, whose result arrives in onActivityResult with
     * REQUEST_OVERLAY_PERMISSION. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
        {
        pendingPermRequest = requestCode;
        pendingPermArg = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int which)
                {
                switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialog)
                {
                pendingPermRequest = -1;
                pendingPermArg = -1;
                }
            });
        }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE before setting the sound. If it is already granted, the
     * request code is mapped to a type and setAsRingtone runs at once. If not, a rationale dialog
     * or a direct request is shown, and onRequestPermissionsResult finishes the job with the
     * stored position.
     */
    private void requestPermissionAndSet(int requestCode, final int position)
        {
        pendingPermRequest = requestCode;
        pendingPermArg = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int which)
                        {
                        switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, the value recorded at the top of
                                // this method.
                                ActivityCompat.requestPermissions(Audio218269.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        }
                    });
                }
            else
                {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                }
            }
        else
            {
            // pendingPermArg equals position here, since it was just recorded.
            switch (requestCode)
                {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsRingtone(pendingPermArg, 1);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setAsRingtone(pendingPermArg, 2);
                    break;

                case REQUEST_PERMISSION_SET_ALARM:
                    setAsRingtone(pendingPermArg, 4);
                    break;

                default:
                    break;
                }

            pendingPermRequest = -1;
            pendingPermArg = -1;
            }
        }

    /**
     * Back from the settings screen: if access is now granted and a request is still pending, the
     * storage step continues; otherwise the pending request is dropped. Other request codes go
     * straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode == REQUEST_OVERLAY_PERMISSION)
            {
            if (canWriteSettings())
                {
                if (pendingPermRequest != -1 && pendingPermArg != -1)
                    requestPermissionAndSet(pendingPermRequest, pendingPermArg);
                }
            else
                {
                pendingPermRequest = -1;
                pendingPermArg = -1;
                }
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    /**
     * An empty grantResults array, which the platform sends when a request is interrupted, counts
     * as a denial. Pending values are cleared after every result, including codes handled by
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermArg, 1);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermArg, 2);
                break;

            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermArg, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        pendingPermRequest = -1;
        pendingPermArg = -1;
        }

    /**
     * Share stays as an always-shown action or is removed, depending on showShareAction. The
     * refresh item is kept only when needRefreshAction is set. Its reference is stored so
     * showRefreshAction can expand it, and a request remembered in startProgress is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
            {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
                {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                    {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        if (needRefreshAction)
            {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgress)
                showRefreshAction();
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    /**
     * Before each display, the shuffle and repeat submenus are checked from the stored modes, so
     * they match changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
            {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
                {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkedIndex;

                // Any mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedIndex = R.id.shuffle_mode_off;
                else
                    checkedIndex = R.id.shuffle_mode_on;

                MenuItem menuItem = submenu.findItem(checkedIndex);
                if (menuItem != null)
                    menuItem.setChecked(true);
                }
            }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
            {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
                {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedIndex;

                switch (repeatMode)
                    {
                    case OFF:
                        checkedIndex = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedIndex = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedIndex = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedIndex = R.id.repeat_mode_off;
                        break;
                    }

                MenuItem menuItem = submenu.findItem(checkedIndex);
                if (menuItem != null)
                    menuItem.setChecked(true);
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Shuffle entries, repeat entries without a playlist, and unknown items report not consumed,
     * so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean consumed = true;

        switch (item.getItemId())
            {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;

            // When the service has a track, the text wraps its now-playing text, unless that is
            // empty or no_track, and appends the item's URI when the item shows URLs. Otherwise
            // the text is built from the list's current item. For example, now-playing "Tune"
            // gives listening_to("Tune"). Empty text falls back to the label-based message.
            case R.id.share:
                {
                String text = "";

                if (audioService != null && audioService.hasTrack())
                    {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl())
                        {
                        if (text.length() > 0)
                            text += " ";

                        text += item2.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                    }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultIconRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                }
                break;

            default:
                consumed = false;
                break;
            }

        return consumed || super.onOptionsItemSelected(item);
        }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position)
        {
        if (position >= 0)
            {
            playTrackAt(position);
            String evt = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            }
        }

    /**
     * Selects the row in the list. Then, when the adapter has an item at that position and the
     * service exists, it hands the list to the service and sends PLAY with TRACK_INDEX. The
     * adapter item is used only as a presence check.
     */
    private void playTrackAt(int position)
        {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter == null ? null : (AudioItem) adapter.getItem(position));

        if (selectedItem != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updateSeekBar refresh the title from the service's
            // now-playing text.
            titleView = null;

            // After a disconnect the service reference remains, so this rebinds with the play
            // intent; otherwise the controls are refreshed now.
            if (!serviceBound)
                {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            else
                {
                updateSeekBar();
                }
            }
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    /**
     * Finds the seek bar again on every call, since onStop drops it. The bar is enabled only while
     * the service plays this list. Then the maximum and total time come from the duration,
     * position and current time come from the service with -1 shown as 0:00, and the once-a-second
     * updater starts when playing. A new listener is attached, and the play and pause buttons are
     * set.
     */
    private void updateSeekBar()
        {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            if (audioService != null && isPlayingCurrentPlaylist())
                {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                    {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        {
                        setTotalTimeText(TimeFormatter.format(duration));
                        }
                    else
                        {
                        setTotalTimeText("0:00");
                        }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                else
                    {
                    seekBar.setProgress(0);
                    }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        if (fromUser && audioService != null)
                            {
                            // A drag while another list is playing only moves the label, not the
                            // playback.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                }
            else
                {
                seekBar.setEnabled(false);
                }
            }
        }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
        {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
            }
        }

    /**
     * Play hands this list to the service and plays its current index, or index 0 without a list.
     * Prev and next drive the service when it plays this list; otherwise they only move the list's
     * own pointer and redraw the rows.
     */
    @Override
    public void onClick(View v)
        {
        if (v != null)
            {
            int id = v.getId();

            if (id == R.id.play)
                {
                if (audioService != null)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String evt = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    }
                }
            else if (id == R.id.pause)
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                }
            else if (id == R.id.stop)
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                }
            else if (id == R.id.prev)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                else if (playlist != null)
                    {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else if (id == R.id.next)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                else if (playlist != null)
                    {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else if (id == R.id.indicator_shuffle)
                {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                else
                    {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
            else if (id == R.id.indicator_repeat)
                {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
                // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    /**
     * The list is handed over through the manager's static setter before the SAVE request starts,
     * because the request itself carries only the filename.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.SAVE", null,
            this, Audio218269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218269_playlist.json");

        Audio218269_PlaylistManager.setPlaylist(playlist);
        startService(intent);
        }

    /**
     * The type and title below are the values this activity reports to the base class's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio218269_activity_title);
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    /**
     * Delegates to the static helper shared by all instances, with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
        {
        return sharedState.isReachable(this, "material");
        }

    /**
     * The parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Cancels any info load still running and drops the pending item and the service reference;
     * the unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
        {
        super.onDestroy();

        if (infoTask != null)
            {
            infoTask.cancel(true);
            infoTask = null;
            }

        pendingItem = null;

        audioService = null;
        }
    }
