/*
 * Shows a fixed audio playlist and drives a bound AudioService for playback, keeping the seek bar,
 * time labels, play/pause buttons and track list in step through broadcasts from that service.
 * Playlists that Playlist.isExpandable reports as expandable go through
 * Audio218310_PlaylistManager, which loads, expands and saves "Audio218310_playlist.json" and
 * answers with LOADED, NOT_LOADED, EXPANDED or ERROR broadcasts; other playlists are built
 * directly from resource arrays in onCreate. Shuffle and repeat modes live in a named preferences
 * file and are copied into both the activity's playlist and the service's playlist. onStart binds
 * the playback service and registers the receivers, and onStop undoes all of that. Context-menu
 * entries lead to ringtone setting (after the write-settings and storage permission steps),
 * sharing, cache actions and a track-info dialog filled by background tasks.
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
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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

import com.mivorio.dev540217.app696646.Playlist.RepeatMode;
import com.mivorio.dev540217.app696646.Playlist.ShuffleMode;

public class Audio218310 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean autoplayEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its fields from the trackInfo* strings,
     * and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * True from the moment onTrackInfoReady or showTrackInfo opens dialog 2 until OK or cancel
     * closes it. It is saved with the instance state, and on recreation it makes onCreate load the
     * playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description. It is captured in onSaveInstanceState,
     * reapplied through a posted scrollTo in onPrepareDialog, and reset to 0 each time a new
     * track's info is shown.
     */
    int trackInfoScrollY;

    /**
     * Text for dialog 2. For artist, album, year, shoutcast and description, a null or empty value
     * hides the heading, line and text views for that field instead of showing a blank row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 is passed to ColorUtils.getLabel when building share text.
     */
    int errorTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle. It is kept even while the title view is unset, saved with
     * the instance state and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it to start the fetch. It is cleared when a result arrives or the
     * progress dialog is cancelled, and is saved as a Parcelable so onCreate can tell that a fetch
     * was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track info. It is cancelled by the progress dialog's cancel
     * listener and in onDestroy, and set back to null once a result is shown.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Uri of the last live stream whose info came back with empty metadata. isNewStatusText
     * returns false for this uri, so a repeated request shows the empty info directly instead of
     * starting another AudioLoader. It is volatile and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Decides whether the playlist goes through the playlist manager. It gates saving in onStop
     * and reloading or re-expanding in onRestart, and it is restored from the instance state when
     * the manager is already loading.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioCacheStore pendingPlaylistLoad;
    /**
     * Blink phase for blinkHelper's runnable. When true, the next tick shows the current-time
     * view; when false, it hides the view. Each tick flips the value.
     */
    private boolean handlerReady = false;
    /**
     * Created with the activity, so runnables posted here from track-info callbacks run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every control path checks it for
     * null and does nothing, or falls back to local playlist changes, while it is unset.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The type and track index of a ringtone request that is waiting for the write-settings or
     * storage permission round trip. A value of -1 means nothing is pending, and every outcome of
     * the permission flow resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both start at the same value, and applyThemeColors replaces them from the toolbar theme or
     * from the swatch color.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheServiceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so repeated mode changes update the same toast with new text
     * instead of creating one per message.
     */
    private Toast toast = null;
    /**
     * These fixed flags decide which optional context-menu entries onCreateTrackContextMenu adds
     * and whether onContextItemSelected acts on them. showShareAction decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
     * showRefreshAction expands its action view and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set by cacheConnection. Context-menu cache actions call it directly when it is present and
     * fall back to intents to AudioCacheService when it is absent.
     */
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled and set to null in onStop.
     */
    private Audio218310.CacheSyncTask cacheSyncTask;

    /**
     * When true, refreshAdapter (if the service is stopped, or paused on another playlist) or
     * onServiceConnected plays track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a request to show the refresh action made before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Status color from onToolbarSwatchReady, applied as the music controls' background.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Receives results from Audio218310_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING collapses
     * the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so this compares the service's
                // playlist with the old list on screen. A service with no playlist counts as
                // playing the same one.
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read first and then overwrite whatever modes the manager's
                // playlist carries, so loading never changes the user's shuffle or repeat choice.
                RepeatMode oldRepeatMode = loadRepeatMode();
                ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio218310_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Gives the service the new playlist, first carrying over the service's
                    // current track and playback state when both lists hold the same tracks.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the re-expanded playlist to the cache file
                    savePlaylist();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused playback of this playlist gets the same blinking current time that
                    // a Paused state broadcast gives.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as LOADED but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeatMode = loadRepeatMode();
                ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio218310_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // Runs whether or not a playlist came back, so the refresh action does not stay
                // expanded after an EXPANDED broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (null != statusString ) {
                    // The extra must hold a PlaylistStatus constant name; any other string is
                    // ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only ERROR_EXPANDING has an effect; other statuses are parsed and ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                          // Turn off the refresh action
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
     * Updates the playback controls from AudioService broadcasts. Every broadcast is ignored
     * unless the service is playing the playlist shown here, so playback started from another list
     * never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading. The title comes from the service, the pause
                        // button is shown, and blinking is stopped with the time view forced
                        // visible because a blink tick may have left it invisible. Position resets
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast arriving before
                            // updateSeekBar runs again looks the view up here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // After a stop, the title is blanked unless it already shows the
                            // no_track text. A null statusText leaves the title as it is.
                            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reloads duration and position, reinstalls the drag
                            // listener and restarts the one-second progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused playback is shown by the current-time label flashing; any
                            // other state stops the blinking.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                           break;
                    }
                    // The whole list is redrawn after every state change so each row reflects the
                    // current track's state. trackRecycler is set in onCreate, before onStart
                    // registers this receiver.
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position shares the seek bar's units, since updateSeekBar sets the
                    // maximum from getDuration. A missing extra reads as 0 and shows "0:00".
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes the no_track string. When the service is
                    // stopped and the title is not no_track, the text is blanked. For example,
                    // stopped with statusText "Song" and incoming "Song", the title becomes "".
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    // The error message takes the title's place; a missing message leaves the
                    // title unchanged.
                    String statusString = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (null != statusString) {
                        setTrackTitle(statusString);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with the playback service's current track. It returns a Boolean saying
     * whether any record changed, and onPostExecute redraws the list only in that case. The
     * activity field must be set before execute, and the pass reads activity fields from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218310 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a cache service there is nothing to reconcile, so the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once, so the whole pass judges every track by the same
                // values.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another list. Every later use of isCurrent is paired with
                    // playingThisPlaylist, so matches against the placeholder never take effect.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The count is read once, and isCancelled is checked before each track, so a
                    // cancel from onStop ends the pass at the next item.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Drop the cached flag when the cached file can no longer be used
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and only when they are downloadable and not live streams.
                                // Otherwise a record left as PLAYING or STREAMING goes to STOPPED
                                // unless it belongs to the service's current track of this list.
                                // For example, after playback moves from track 2 to track 3, track
                                // 2's PLAYING record is stopped here and track 3 is marked below.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the cache service already holds the uri. The
                            // current track's record copies the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other state leaves the record
                            // untouched.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded flags are checked;
                    // statuses are left alone because there is no current track to compare
                    // against.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged result leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackRecycler != null) {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service maps it to. Any missing piece yields false, which CacheSyncTask treats as a
     * reason to clear the downloaded flag.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands loadedPlaylist to the service. When the service already has a playlist, its current
     * track and playback state are first carried into loadedPlaylist, so reloading the list does
     * not lose the position of what is playing. Returns without touching the service when the
     * service plays a different playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();

                // Callers set the playlist field to loadedPlaylist before calling, so this
                // compares the service's list with the new one. When they are equal, index
                // matching is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only keep the service's position when it plays the same tracks
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it points at the service's
                    // current item. Otherwise the item is looked up in loadedPlaylist by indexOf
                    // and then by uri. For example, a current item at index 4 of the old list that
                    // sits at index 2 of the new one gives 2.
                    int selectionIndex = servicePlaylist.getCurrentIndex();
                    if (selectionIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(selectionIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectionIndex = loadedPlaylist.indexOf(currentItem);
                            if (selectionIndex == -1) {
                                selectionIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectionIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves loadedPlaylist's own current index as it
                    // is.
                    if (loadedPlaylist.isValidIndex(selectionIndex)) {
                        loadedPlaylist.setCurrentIndex(selectionIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which makes this the first playlist
            // the service gets.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }


    @Override
    public void onClick(View v) {
        if (null != v) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, so pressing Play
                    // switches playback to this list even when another list was playing. The track
                    // index is the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // When the service is playing this list, rewind is sent to the service. Otherwise
                // only the local selection moves back and the list is redrawn; with no playlist
                // the user gets a toast.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                // Same split as prev: skip goes to the service when it is playing this list, and
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles relative to the stored mode, not the playlist's own field, and shows a
                // toast naming the new state.
                ShuffleMode oldMode = loadShuffleMode();
                if (oldMode== ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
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


    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item; a null item gets a
                // generic header instead.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry also requires a phone-capable device, because setRingtone refuses
            // ringtones without telephony.
            if (showRingtoneMenu && isPhoneCapable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. The callers here pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218310_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachable only when activityHelper confirms the "material" parent for this activity.
        if (activityHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void loadPlaylist(long cacheExpiryTimeMilliseconds) {
        // Asks the playlist manager to load the saved playlist file, passing
        // cacheExpiryTimeMilliseconds as the maximum age. onCreate passes one day normally and 0
        // when track info was being shown or fetched. The outcome arrives as a
        // PlaylistManagerReceiver broadcast.
        Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.LOAD", null, this, Audio218310_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218310_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiryTimeMilliseconds);
        startService(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If writing is now allowed, the remembered
        // request continues to the storage permission step, but only when both the type and the
        // index are set; otherwise the request is forgotten.
        if (requestCode == REQUEST_CHANGE_CONFIGURATION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(final int type, int index) {
        // Stores the request before asking, because the answer comes back through onActivityResult
        // after the settings screen, where only these fields carry the type and index.
        pendingRequestType = type;
        pendingRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                                startActivityForResult(intent, REQUEST_CHANGE_CONFIGURATION);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                        }

                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });

    }

    /**
     * Codes 1 to 3 serve as pendingRequestType values, as permission request codes and as the
     * ringtone, notification and alarm context-menu groups. Code 50 marks the write-settings
     * screen result.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_CHANGE_CONFIGURATION = 50;

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the ringtone is set at once and the pending
     * request cleared. Otherwise the permission is requested with the type as request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStoragePermission(final int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, an OK/Cancel dialog explains the
            // request first; Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio218310.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                }

                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The type chooses the RingtoneManager type; an unknown type does nothing but still
            // clears the pending request.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so each caller's listener switches on which; back or
        // an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code picks the sound type, and the track comes from pendingRequestIndex
        // stored earlier. An empty result array means the request was cancelled, and nothing is
        // set.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        // Cleared for every code, including codes handed to super, so a stale index never carries
        // into the next request.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }


    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the answer is true.
        return Build.VERSION.SDK_INT >= 23 ?  Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {

        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony when the type is TYPE_RINGTONE. The first failure shows its own
        // toast and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)  {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // type; its outcome is broadcast as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls, wires the buttons, sets up the track list, restores saved
        // state, and then either builds the playlist or asks the manager for it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218310_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View layout = musicControlsStub.inflate();
            if (layout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons need only a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up before any receiver is registered in onStart; receivers and click handlers use
        // trackRecycler without a null check.
        trackRecycler = (RecyclerView)findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        boolean needPendingTrackLoad = false;
        if (savedInstanceState != null) {

            // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was being fetched, or an open info dialog, makes the playlist
            // load below use a zero maximum age.
            if (pendingTrackItem != null || showingTrackInfo) {
                needPendingTrackLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once rather than waiting for the service's next
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        refreshPending = false;
        // If the manager is not already loading, an expandable playlist is requested from it and a
        // plain one is built synchronously from the four resource arrays. If the manager is
        // loading, for example across a recreation, no new request is made, the flags are
        // recomputed only on a fresh start, and the refresh action is shown while it expands.
        if (!Audio218310_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218310_track_types, R.array.Audio218310_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long cacheExpiryTime;
                // One day is the normal maximum age; 0 is passed when a track-info dialog or fetch
                // is being restored.
                if (!showingTrackInfo && !needPendingTrackLoad) {
                    cacheExpiryTime = DateUtils.DAY_IN_MILLIS;
                } else {
                    cacheExpiryTime = 0;
                }
                loadPlaylist(cacheExpiryTime);
            } else {
                // The same playlist id and class name are used in expandPlaylist, and the modes
                // come from the stored preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio218310/playlist_696646_540217_218310";
                Playlist.PlaylistExpander expanded = expander
                    .addTracks(this, R.array.Audio218310_track_files, R.array.Audio218310_track_titles,
                            R.array.Audio218310_track_descriptions, R.array.Audio218310_track_types);
                    expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    expanded.shuffleMode = loadShuffleMode();
                    expanded.repeatMode = loadRepeatMode();
                    expanded.className = this.getClass().getName();
                    playlist = expanded.build();
                refreshAdapter();
            }
        } else {
            // With a saved state these flags were already restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio218310_track_types, R.array.Audio218310_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio218310_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    private void refreshAdapter() {
        // The adapter is created on the first call and reused later with the new playlist.
        // Afterwards the list scrolls to the row saved by savePlaybackState.
        if (trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218310);
                trackRecycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the named file that holds
            // the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(lastIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; the flag is cleared either way once a service and playlist exist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * On connect, stores the service, refreshes the seek bar, reconciles playlists and redraws the
     * mode indicators from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Restores the blinking time label when the activity reconnects to playback of this
            // list that is paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks gets this playlist, with autoplay turned off and
                // startIndex reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both hold the same playlist, the activity adopts the service's
                    // instance, so index changes made by the service show in the list, and the
                    // adapter is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at this activity's cache file as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("Audio218310_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingPlaylistLoad = null;
        }
    };


    private void savePlaylist() {

        Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.SAVE", null, this, Audio218310_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218310_playlist.json");

        // The playlist is handed over through a static setter because the intent carries only the
        // file name; the manager replies with PLAYLIST_SAVED.
        Audio218310_PlaylistManager.setPlaylist(playlist);

        startService(i);
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The item is taken from the adapter, not the playlist, so nothing plays when no
            // adapter is set.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (null != item) {
            if (audioService != null) {
                // The service gets this playlist before the play request, with autoplay off, so
                // the requested index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
                startService(i);

                // Clearing the cached view makes the next updateSeekBar set the title from the
                // service's now-playing text.
                trackTitleView = null;

                // Binding with the play intent covers the case where playback was requested before
                // the connection existed; once connected, the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service's playlist is the one shown here; every broadcast and seek
        // action is gated on this.
        return audioService != null && playlist != null &&
               (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int actionBarColor) {
        // -1 means no status color was found, so only the icon colors are reapplied.
        if (statusColor != -1) {
            toolbarColor = statusColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != linearLayout) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a changed preference takes effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false, so a bind already requested by playTrackAt or an earlier start
        // is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }


        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // On a first start the service is not connected yet, so this only disables the seek bar;
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();


    }

    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist; in any other
            // case it is disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so positions from the service and from
                    // POSITION_CHANGED use the same scale.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 for position or duration shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progressUpdater chain only while playing; it stops
                    // itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only user drags seek, and only
                // while the service plays this list, so setProgress calls made in code never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                // Syncs the buttons to the service's state once the bar reflects it.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play or pause ends up visible. Pause shows only when playing and the
        // service is playing this list.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs one second after updateSeekBar and reposts itself every second while the service is
     * playing, moving the bar and the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Stops rescheduling once playback is not running; the next Playing broadcast
                    // restarts it through updateSeekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Each tick toggles the current-time label between visible and invisible. It is started on
     * Paused and stopped, with the label forced visible, on other states and in onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the current time text on each tick
                if (handlerReady) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                handlerReady = !handlerReady;
            }
        }
    });

    private void setCurrentTimeText(String text) {
        // Looked up lazily so calls made before the controls are found still work later.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * Plain controls take defaultIconColor. The shuffle and repeat indicators are redrawn for
     * their stored modes, with activeIconColor for modes that are off. activeIconColor starts
     * equal to defaultIconColor and may be replaced by the theme's toolbar color.
     */
    private void applyThemeColors(int actionBarColor) {
        // Select the default from the toolbar theme
        if (actionBarColor == -1) {
            // With -1, the default color is the toolbar theme's foreground; if the theme attribute
            // is missing the previous value stays.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            defaultIconColor = actionBarColor;
        }

        // Check for a toolbar color selection override
        activeIconColor = defaultIconColor;
        // activeIconColor becomes the theme's secondary color, with defaultIconColor as the
        // fallback.
        int overrideToolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (overrideToolbarThemeId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, overrideToolbarThemeId), defaultIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(defaultIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators are redrawn through the update methods instead of being tinted here,
        // because their color depends on the stored mode.
        if (null != shuffle) {
            updateShuffleIndicator(loadShuffleMode());
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            updateRepeatIndicator(loadRepeatMode());
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(defaultIconColor);
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status re-expands and SAVED status reloads
        // with a one-day maximum age; any other status does nothing here.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio218310_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, because expandPlaylist already asks
        // for a save after expanding.
        if (playlistExpandable) {
            // cache expanded playlist
            if (!Audio218310_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling here makes the sync loop stop at its next isCancelled check and skip its
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Either flag triggers unbinding, so a bind that was requested but never connected is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Fields are set to null after unregistering so onStart registers fresh receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking starts again from onServiceConnected when the service is still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running info fetch so its result does not try to show a dialog after
        // destruction.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Builds the sharing text for a track. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". With no title the uri is used, and with neither an empty string. Tracks
     * that show their uri get it appended after a space. A non-empty result is wrapped in
     * listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = trackItem.artist;
                String albumName = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artistName;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + albumName;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Example without an artist: title "Song", album "B" and year "2001" give
                        // "Song (B, 2001)".
                        trackTitle = trackTitle + albumName;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // For a titled track the uri is appended after the parentheses; for an untitled
                // one the uri is already the whole text, so it is not added twice.
                if (trackItem.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + trackItem.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = trackItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when enabled and removed
        // otherwise.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A progress request made before the
        // menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    private void showRefreshAction() {
        // With no menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu to replay.
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clears any remembered request even when the item does not exist yet.
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items this method does not handle fall through to super.
        boolean itemHandled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String statusText = "";
            // When the service has a track, its now-playing text is used unless it is the no_track
            // placeholder, and the uri is appended for tracks that show it. For example, text
            // "Song" gives listening_to("Song").
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem) {
                    if (currentItem.showsUrl()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the playlist's selected item is used through
                // buildNowPlayingText.
                AudioItem trackItem = playlist.getCurrentItem();
                statusText = buildNowPlayingText(trackItem);
            }
            // An empty result falls back to the label from ColorUtils, wrapped in listening_to.
            if (statusText.length() == 0) {
                statusText = ColorUtils.getLabel(Audio218310.this, errorTrackIndex);
                statusText = getString(R.string.listening_to, statusText);
            }


            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(shareIntent);
            itemHandled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            itemHandled = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll and playback state before re-expanding so refreshAdapter can
            // restore the list position afterwards.
            savePlaybackState();

            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            itemHandled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // itemHandled stays false, so super still sees the shuffle item after the mode
            // changes.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            itemHandled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Without a playlist the repeat item is not handled here and goes to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    private void expandPlaylist() {
        // Expansion request to the playlist manager; it answers with EXPANDED or ERROR to
        // PlaylistManagerReceiver.
        Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218310_PlaylistManager.class);

        // Builds a playlist shell with the id, the stored modes and the class name and adds no
        // tracks here; the manager gets the tracks from the four resource array ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218310/playlist_696646_540217_218310";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist playlistToExpand = expander.build();
        // Handed over statically before the request, since the intent carries only resource ids
        // and the file name.
        Audio218310_PlaylistManager.setPlaylist(playlistToExpand);


        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218310_track_files);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218310_track_titles);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218310_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218310_track_types);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218310_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        // Shows progress until EXPANDED or ERROR_EXPANDING arrives and hideRefreshAction collapses
        // it.
        showRefreshAction();

    }

    private void setTrackTitle(String text) {
        // Always update the statusText member in case trackTitleView get cleared because the activity
        // has been moved to another orientation or something but the requested text might be needed later on.
        statusText = text;
        // The view is looked up lazily; playTrackAt and onStop null it so the next call finds it
        // again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible;
            // refreshAdapter scrolls back to it.
            int firstIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the next step,
                    // such as expandPlaylist, runs.
                    editor.commit();
                }
            }
        }
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        // The named file holds both modes, shared by everything that reads this name. A missing
        // key defaults to SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (null != prefs) {
            String stringMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            ShuffleMode prefsMode = Playlist.ShuffleMode.valueOf(stringMode);
            shuffleMode = prefsMode;
        }
        // The playlist, the service and SEQUENTIAL are consulted only when no preferences object
        // was returned.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        // Same file as loadShuffleMode; a missing REPEAT_MODE key defaults to OFF.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity",
                MODE_PRIVATE);
        if (null != prefs) {
            String stringMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            RepeatMode prefsMode = Playlist.RepeatMode.valueOf(stringMode);
            repeatMode = prefsMode;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // The mode is set on the local playlist and, when a service playlist exists, on that one
        // too. The local list is shuffled only when switching to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the local list's, or
            // when there is no local list. When both are the same object, as after
            // onServiceConnected adopts it, the order already matches and it is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Persisted under PLAYLIST_MODE so loadShuffleMode and the menu reflect it next time.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }


        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown value reset the shuffle drawable and use activeIconColor.
        // SHUFFLE keeps the current drawable and takes defaultIconColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat
        // drawable, ending with defaultIconColor as its filter. OFF and unknown values use the
        // plain drawable with activeIconColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference, in that order, and a message, when given, is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes; an unknown repeat mode checks the
        // off item.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (null != shuffleSubMenu) {

                ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedShuffleMenu = shuffleSubMenu.findItem(menuItemId);
                if (selectedShuffleMenu != null) {
                    selectedShuffleMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (null != repeatSubMenu) {
                RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem selectedRepeatMenu = repeatSubMenu.findItem(menuItemId);
                if (selectedRepeatMenu != null) {
                    selectedRepeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index and the group id is the action. Groups handled here
        // return true; unknown groups, and an index of -1, go to super.
        boolean itemHandled = false;
        final int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Write-settings access is checked first because, once granted,
                    // onActivityResult continues into the storage permission step with the same
                    // request.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    // Shares the same text buildNowPlayingText produces, with the ColorUtils label
                    // as fallback when it is empty.
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String statusText = buildNowPlayingText(item);
                                if (statusText.length() == 0) {
                                    statusText = ColorUtils.getLabel(Audio218310.this, errorTrackIndex);
                                    statusText = getString(R.string.listening_to, statusText);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Only stores the item and shows progress dialog 3; onPrepareDialog(3) starts
                    // the actual fetch from pendingTrackItem.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download only downloadable, non-live tracks. 11 passes true
                    // as the third argument, matching AUTOPLAY true in the intent used when the
                    // cache service is not bound; 12 passes false in both places.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                        }
                    }
                    break;
                case 13:
                    // Needs a bound cache service; otherwise the cancel is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }

                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 act only when the service plays this list and the chosen
                    // index is its current track, pausing or stopping it respectively.
                    boolean isSameTrack = false;
                    if (audioService != null && playlist != null) {
                        isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameTrack) {
                            isSameTrack = playlist.isCurrentIndex(index);
                        }
                    }
                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    isSameTrack = false;
                    if (audioService != null && playlist != null) {
                        isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameTrack) {
                            isSameTrack = playlist.isCurrentIndex(index);
                        }

                    }
                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // For the current track of this list the service seeks to 0 and, with a cache
                    // service, the cached size is set to 0. For other tracks only the size is
                    // reset, and only with a cache service. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean trackCleared;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            trackCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            trackCleared = true;
                        } else {
                            trackCleared = false;
                        }
                        if (trackCleared) {
                            // Refresh the view to show the new downloaded state
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: {
                    // Deletes directly through the bound cache service, or sends a DELETE intent
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(menuItem);
        }
        return itemHandled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info dialog around trackInfoView; OK and back both clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
        // fetch.
        Dialog newDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                newDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the dialog so the next showDialog(3) builds it
                        // again and runs onPrepareDialog with the new item.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                newDialog = super.onCreateDialog(id);
        }
        return newDialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled on every show from the trackInfo* strings. Dialog 3 starts the
        // fetch for pendingTrackItem, or removes itself when there is none.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows one rule: non-empty text shows its heading, line
                    // and text; null or empty hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }


                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    View infoLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posted so the saved offset is applied after the current
                                // showDialog pass has laid out the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Read once into a final local so the listeners below keep the item after the field is
            // cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the AudioLoader and shows the
                    // info with TrackMetadata.empty(); any other stream is fetched.
                    boolean refreshNeeded = isNewStatusText(item.uri);
                    if (refreshNeeded) {
                        pendingTrackItem = item;
                        AudioLoader.ResultListener listener = new AudioLoader.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Kept in pendingInfoTask so cancelling the progress dialog or onDestroy
                        // can cancel it.
                        AudioLoader parseTask = new AudioLoader(listener);
                        pendingInfoTask = parseTask;
                        parseTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result is treated as an empty TrackInfo, so the dialog still
                            // opens with its fields hidden.
                            if (info == null)
                                info = new TrackInfo();
                            onTrackInfoReady(info.title, info.artist, info.album, info.year);
                        }

                        // Clears the pending fetch, removes the progress dialog, fills the fields
                        // (shoutcast empty, description from the item, scroll at the top) and
                        // shows dialog 2.
                        public void onTrackInfoReady(String title, String artist, String album, String year) {
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask parseTask = new AssetTrackInfoTask(listener);
                        pendingInfoTask = parseTask;
                        try {
                            // Asset tracks are opened under the playlist folder when it is set.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            parseTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the info is shown with empty metadata on the next handler pass.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live track has its info read from the uri by
                        // StreamInfoTask.
                        StreamInfoTask parseTask = new StreamInfoTask(listener);
                        pendingInfoTask = parseTask;
                        parseTask.execute(new String[]{item.uri});

                    }
                }
            } else {
                // Posted rather than called directly, so the dialog is removed after the current
                // showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the pending fetch at once, then posts the dialog work to the handler so it runs
        // on the thread that created the activity.
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // line.separator is the platform's line break, used between the title and the
                    // song and between the status lines.
                    String crlf = System.getProperty("line.separator");
                    // Metadata is compared with TrackMetadata.empty() by reference. Real metadata
                    // adds the current song after a blank line: "Radio X" and "Tune" give "Radio
                    // X", an empty line, then "Tune". It also builds the online status, listener,
                    // peak, maximum and bitrate lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag: any non-zero value shows the online text.
                        trackInfoShoutcast = String.valueOf(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned empty metadata has its uri remembered, so the
                    // next request skips the loader; an uri already remembered is left as it is.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && isNewStatusText(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished request no longer needs cancelling.
     */
    void dismissTrackInfoDialog() {
        pendingInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    void invalidateMenu() {
        trackInfoScrollY = 0;
    }

    private boolean isNewStatusText(String uri) {
        // A null uri returns false. For example, with lastBadHtml "u1", "u1" gives false and "u2"
        // gives true.
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must match the key onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // lastBadHtml and the dialog fields are written even when null; getString returns null for
        // them on restore.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on each pause so refreshAdapter can restore it on the next load.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
