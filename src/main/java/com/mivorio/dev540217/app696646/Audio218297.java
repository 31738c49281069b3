/*
 * Screen that lists an audio playlist, mirrors the state of a bound AudioService and lets the user
 * play, pause, skip, seek, shuffle, repeat and share tracks, view track metadata, and make a track
 * a ringtone, notification or alarm sound. Playback commands go to the service as startService
 * intents. The service reports back through broadcasts, which AudioServiceReceiver turns into seek
 * bar, title and button updates. The playlist is either built from resource arrays or loaded and
 * expanded by Audio218297_PlaylistManager, whose broadcasts hand the result back through its
 * static current-playlist slot. Shuffle and repeat modes live in shared preferences and are pushed
 * into both the local and the service's playlist.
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

/**
 * Acts as the click listener for the transport buttons, for row taps and for row context menus.
 * The adapter created in refreshList gets this activity three times, once for each of these roles.
 */
public class Audio218297 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen. It is used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Last non-default swatch colour from onToolbarSwatchReady. It is painted as the background of
     * the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Mirror of the text last written by setTrackTitle. It is saved in instance state, so the
     * title survives recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it
     * with the no_track string.
     */
    private String statusText;

    /**
     * Filled in by onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every
     * caller checks it for null before sending commands.
     */
    private AudioService audioService;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     * Together with serviceBindRequested it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set only when cacheConnection connects. Every use is null-checked; without it, the download
     * and delete actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Turns the service's broadcasts into UI updates. Every action is ignored unless this screen's
     * playlist is the one the service holds, so a second audio screen does not repaint this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names must match those added to audioFilter in onStart, or the broadcast
            // never reaches this method.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries a PlaybackState constant name, which valueOf maps
                    // back to the enum.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped: {
                            // The seek bar reference is dropped in onStop, so it is looked up
                            // again before the progress is reset to the start.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the blinker alone could leave the time hidden at the off
                            // half of a blink, so the view is also forced visible.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title unless it already shows the
                            // no-track message. An error text set earlier through ERROR is cleared
                            // this way too.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            // updateSeekBar sets the maximum and position and reschedules
                            // progressUpdater while the service is playing, which restarts the
                            // once-per-second position refresh.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            // While paused, the current time blinks. The blinker toggles
                            // currentTimeView until a Stopped, Playing or Preparing state or
                            // onStop stops it.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        case Preparing: {
                            // During preparation the service already knows the next track, so its
                            // text replaces the title before playback starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button during preparation, so the user
                            // can cancel a slow stream start.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                    }

                    // Rows show per-track play state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra uses the same unit as getPosition and
                        // getDuration, so it can be fed to the seek bar and the time text
                        // unchanged.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track message. A non-empty text that
                    // arrives while the service is stopped is blanked, unless the title already
                    // shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title in place.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the player. It returns a Boolean telling onPostExecute whether any record changed. The
     * activity field must be assigned before execute, because both doInBackground and
     * onPostExecute read it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio218297 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // With no playlist or no cache service there is nothing to check, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per pass, so a setting change during the loop applies
                // from the next pass.
                boolean deleteCached = CacheSettings.isCachingEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when this screen's playlist is the one being played can any row be the
                    // current one. Otherwise playingItem is the empty item, which is expected not
                    // to match any row.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // a long playlist early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // A row counts as the current file when it matches the service's
                            // current item.
                            boolean isCurrentFile = item.isSameAs(playingItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Downloaded flag is cleared unless deleting is enabled and the file is still there.
                                if (cacheItem.downloaded && !(deleteCached && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued track is fetched in the
                                // background without autoplay (third argument false). Live streams
                                // and items that are not downloadable stay queued.
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentFile)) {
                                    // A PLAYING or STREAMING record that no longer belongs to the
                                    // current track is demoted to STOPPED, so only the playing row
                                    // shows an active state.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes its state from the service. Playing maps to
                            // STREAMING or PLAYING by isStreaming, paused maps to PAUSED, and any
                            // other state leaves the record unchanged.
                            if (isPlayingPlaylist && isCurrentFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the downloaded flags are checked, using the same
                    // rule as in the branch above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(deleteCached && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            // The Boolean is boxed by hand because the raw AsyncTask works on Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or a torn-down list skips the redraw, so nothing touches views
            // after onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the results of load, expand and save requests sent to Audio218297_PlaylistManager.
     * The new playlist is read from the manager's static current-playlist slot, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced. It is true when the service
                // holds no playlist or holds the old version of this one, which is when the loaded
                // copy must replace the service's copy.
                boolean loadedWhilePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat are read from preferences before the swap and then applied,
                // so the user's current modes override whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio218297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList, so the adapter gets a playlist whose current index
                    // and state already match the player.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A successful load is written back at once through the manager, refreshing
                    // the stored copy.
                    savePlaylist();

                    if (loadedWhilePlaying) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service also resets startIndex to
                        // 0. The same pair of steps recurs wherever setPlaylist is called.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // After reloading, a paused player of this playlist gets its blinking time
                    // back. Replacing the list does not fire a new state broadcast.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, or one that is too old, triggers a full expansion from the
                // resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that no save is sent here. The expand
                // request asks the manager to save after expanding.
                boolean loadedWhilePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio218297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (loadedWhilePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Collapses the refresh progress whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; any other string is
                    // ignored. Only ERROR_EXPANDING has a reaction: it stops the refresh progress.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(errorStatus);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The list shown on screen. It can be replaced by the manager receivers, by onServiceConnected
     * (which adopts the service's instance) and by onCreate for non-expandable playlists.
     */
    private Playlist playlist;

    /**
     * Also read by savePlaybackPosition and refreshList to store and restore the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    private CacheUpdateTask cacheUpdateTask;
    private CacheConnection activeTask;

    /**
     * The inflated body of dialog 2. onPrepareDialog fills it from the trackInfo* fields below,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is up. It is cleared by the OK button and by cancel, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description, restored with a post in onPrepareDialog after the text
     * is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3. It is saved as a Parcelable, so a
     * recreated activity can restart the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata loader. It is kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the last live stream whose lookup returned no metadata. Lookups for the same URI are
     * skipped and show empty info at once. It is volatile because the loader callback may write it
     * off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must be built by the playlist manager rather than directly from
     * resource arrays. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first chance with both a playlist and a bound service starts track 0, either
     * in onServiceConnected or in refreshList.
     */
    private boolean refreshPending;
    private boolean retaingingInstance;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding again
     * before onServiceConnected has run.
     */
    private boolean serviceBindRequested;

    protected RecyclerView recyclerView;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
     * The null check in onStart therefore prevents double registration.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null until onCreateOptionsMenu runs, and also when refresh is not offered. showRefreshAction
     * uses startProgressWhenReady to defer the progress until it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show refresh progress. It is honoured in onCreateOptionsMenu and saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views below are found lazily and cached. onStop drops seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single toast is reused, so rapid mode changes replace the text instead of queuing one
     * toast per tap.
     */
    private Toast toast = null;

    /**
     * Starting tints, replaced by applyColors, which runs at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    int defaultTitleResId = -1;

    /**
     * -1 means no ringtone request is pending. Otherwise it holds 1, 2 or 3 (ringtone,
     * notification, alarm) while a permission prompt or the system settings screen is open.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the track chosen from the context menu. It
     * is later passed as the position argument of setAsRingtone.
     */
    private int pendingRingtoneType = -1;
    /**
     * These flags decide which entries onCreateTrackContextMenu offers. onContextItemSelected
     * checks them again before acting.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare  = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blink: true means the next tick shows the time, false means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on that thread's looper. showTrackInfo and
     * onPrepareDialog use it to get loader results back onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotationValue = -1;

    /**
     * Binding callback for AudioService. It stores the service and then reconciles this screen's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so calls go straight to the
            // object rather than through IPC.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player of this playlist sends no new state broadcast on reconnect, so the
            // blinking is started here.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with autoplay off, so binding never starts
                // playback by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // If the service already holds the same playlist, the screen adopts the
                    // service's instance. Current index and play state then stay shared, and the
                    // adapter is pointed at it too.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A refresh that finished before the service connected starts the first track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed last, after the service is available to getShuffleMode and
            // getRepeatMode as a fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It tells the service which record file this screen
     * uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("Audio218297_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache service is gone, so activeTask is dropped along with the bound flag.
            activeTask = null;
        }
    };

    /**
     * Tick action for the blinker, which flips the current time between visible and invisible on
     * each run while the player is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share and status line. Example: title "Song", album "A", artist "B" and empty
     * year give "Song (A, B)". For a live item the URL follows after a space. With no title only
     * the URL is used, and a null item gives an empty name. A non-empty result is passed through
     * the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Starts empty, so a null item or an item with neither title nor URI gives an empty return
        // instead of a formatted string.
        String file = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                file = name;
                if (hasAlbum || hasArtist || hasYear) {
                    file += " (";
                    if (hasAlbum) {
                        file += album;
                        if (hasArtist) {
                            file += ", " + artist;
                        }

                        if (hasYear) {
                            file += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        file += artist;
                        if (hasYear) {
                            file += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        file += year;
                    }
                    file += ")";
                }
                // The URL of a remote item is added only when the item has a title. Untitled items
                // already show the URL alone.
                if (item.showsUrl()) {
                    if (file.length() > 0) {
                        file += " ";
                    }
                    file += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    file = item.uri;
                }
            }
        }

        // Callers treat the empty result as "no text" and substitute the default label themselves.
        return file.length() > 0 ? getString(R.string.listening_to, file) : "";
    }

    /**
     * Entry point for writing a ringtone once system settings may be written. The second argument
     * is the list position, which is kept as pending state so that a permission prompt can resume
     * the request.
     */
    private void requestSavePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // Storage write permission is checked first. Only when it is already granted does the
        // ringtone get set directly in this call.
        boolean shouldRequestPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (shouldRequestPermission) {
            // When the platform says a rationale is due, the app's own dialog explains the request
            // before the system prompt. Declining clears the pending state.
            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio218297.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes map to ringtone types: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION and
            // 3 TYPE_ALARM. Any other code does nothing.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request completed synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the error toasts of setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE : {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        // Only the three RingtoneManager types above are accepted. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Asks the playlist manager to load the stored playlist file. The max age in milliseconds lets
     * the manager treat an older file as stale; onCreate passes 0 to force a fresh expansion. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.LOAD", null, Audio218297.this, Audio218297_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218297_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves through the playlist manager. The playlist goes into the manager's static slot before
     * the service starts, so the manager reads this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.SAVE", null,
                Audio218297.this, Audio218297_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218297_playlist.json");
        Audio218297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a cache service is bound, the URL is non-empty and the cache path for it
     * exists on disk.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    // Copies the service's current track and state into the newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to sync, and the service keeps its
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // A Playlist class-level transfer hook is called before the service's playlist is
                // read and compared.
                Playlist.beginTransfer();
                // Compared against the playlist field, which both manager branches have already
                // set to newPlaylist. Index recovery is skipped when the service already holds an
                // equal playlist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service that is playing some other playlist is left alone. The early
                    // return also skips setPlaylist.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at it still matches
                    // its current item. Otherwise the current item is searched for in the new
                    // list, first as an item and then by URI. For example, a track moved from slot
                    // 3 to slot 5 is found by URI at 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state into the new list, so the adapter can show the right
                // row as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Positions outside the list get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id selects the action and the item id carries the row position.
                // onContextItemSelected reads both back, so the two switches must stay in step.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm entries do not.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the style key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 belongs to the system write-settings screen opened by
        // requestWriteSettingsPermission.
        boolean writeSettingsResult = requestCode == 50;
        if (writeSettingsResult) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // With the settings permission now granted, the pending request continues into
                    // the storage permission step.
                    requestSavePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                // The user came back without granting the permission, so the pending ringtone
                // request is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop always go to the service. Prev and next go to the service only
        // while it plays this playlist; otherwise they just move the local cursor and redraw the
        // rows.
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's playlist before every play, so Play on this
                    // screen plays this list even if another one was loaded in the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio218297.this, audioService.getClass());
                    // Plays the playlist's current row, or row 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio218297.this, audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio218297.this, audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, Audio218297.this, audioService.getClass()));
                }
                else {
                    // Without an active player, Prev only moves the playlist cursor, so the next
                    // Play starts from the new row.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, Audio218297.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF. For example, OFF becomes ONE_TRACK with the "repeating current song" toast.
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the row position set in onCreateTrackContextMenu. A value of -1 goes
        // straight to super.
        int position = item.getItemId();
        if (position != -1) {
            // The group ids are 1 to 4 and 6 from onCreateTrackContextMenu, plus 11 to 19, each
            // named in the comment above its case. Unknown groups return super's answer directly.
            switch (item.getGroupId()) {
                // Set as ringtone
                case 1: {
                    if (allowRingtone) {
                        // Writing a ringtone needs permission to change system settings. Without
                        // it, the user is sent to the settings screen first, and onActivityResult
                        // resumes the request.
                        if (canWriteSettings()) {
                            requestSavePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                // Set as notification sound
                case 2: {
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                // Set as alarm sound
                case 3: {
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Share
                case 4: {
                    if (allowShare) {
                        // Shares the same "listening to" text the options menu builds. An item
                        // with no usable text falls back to the default label.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultTitleResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Track info
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Remembering the item before showDialog lets onPrepareDialog for
                            // dialog 3 start the right loader. It also lets a recreated activity
                            // restart the lookup.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download and play
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items cannot be cached, so they are
                        // skipped silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With the cache service bound the call is direct. Otherwise the same
                            // request goes out as an intent, with the autoplay flag set to true
                            // for this action.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Download
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Play
                case 14:
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the service's current
                        // track in the same playlist. Otherwise a background row could stop
                        // unrelated playback.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Stop
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Reset time
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Reset time rewinds the live player only for the current track. In every
                        // case with a bound cache service, the saved position for that URI is set
                        // to 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete download
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Unrecognised groups return super's answer without setting handled.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        // A handled item returns true. An item id of -1 reaches super.
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Asks SetRingtoneService to install the track at this position as the given ringtone type.
     * Each failed precondition produces its own toast instead of a request.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        // The service needs mounted external storage. Without it, the request stops here with a
        // toast naming the chosen type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the phone ringtone needs telephony. Notification and alarm sounds
                        // are allowed on devices without a radio.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The playlist folder is passed along with the item, so the service
                            // can find asset tracks that live under that folder.
                            Intent intent = new Intent(Audio218297.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218297_activity_title);

        // The controls are inflated from a stub. Clearing the inflated id keeps the stub's own id
        // on the result, so findViewById(R.id.music_controls) still finds it in
        // onToolbarSwatchReady.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button references are cached in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize is used because playlist changes do not resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info lookup or dialog was active before recreation. In that case the
        // stored playlist is reloaded without an age limit.
        boolean needPlaylistRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needPlaylistRefresh = gettingTrackInfo != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any auto-play left from earlier is cleared, so creation alone never starts a track.
        refreshPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is sent.
        if (!Audio218297_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio218297_track_types,
                    R.array.Audio218297_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A stored playlist younger than that is reused; a max
                // age of 0 forces a reload when track-info state was restored.
                long maxAgeMillis = !showingTrackInfo && !needPlaylistRefresh ? 86400000L : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Non-expandable playlists are built on the spot from the four resource arrays.
                // The playlist id must match the one used in refreshPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio218297/playlist_696646_540217_218297";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                    this,
                    R.array.Audio218297_track_files,
                    R.array.Audio218297_track_titles,
                    R.array.Audio218297_track_descriptions,
                    R.array.Audio218297_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed here.
            // After recreation the saved values are kept.
            if (savedInstanceState == null) {
                needRefreshAction =
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio218297_track_types,
                        R.array.Audio218297_track_files);
            }

            // A running expansion gets its progress indicator back. It may be deferred until the
            // menu exists.
            if (Audio218297_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, mainAdLayout);

        // Rotation is read from the default display when one is available.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 tells applyColors to take the foreground colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the "getting track info" progress. Both are
        // created once and filled or started in onPrepareDialog.
        switch (id) {
            // Track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or cancel clears the flag, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    ).create();
                break;
            }

            // Getting track info
            case 3: {
                // Indeterminate progress shown while a loader fetches metadata. Backing out of it
                // cancels the loader.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        { @Override
                            public void onCancel(DialogInterface dialog) {
                                // The dialog is removed rather than dismissed, so the next lookup
                                // creates a fresh one and onPrepareDialog runs again.
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action stays in the toolbar with its own icon. Without sharing, the item is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A progress request that arrived
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and false, not the
        // standard one-argument method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A loader still running after destruction is cancelled, so its callback finds no pending
        // lookup.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text, adds the stream URL for items that show
                // it, and ignores the no-track placeholder.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Falls back to the playlist's selected row when the service has no track.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing yielded text, the default label is shared.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultTitleResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio218297.this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                savePlaybackPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // Always answers with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the list position survives even if the process is killed
        // afterwards.
        savePlaybackPosition();
        retaingingInstance = false;
    }

    private void savePlaybackPosition()
    {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, as with an empty list, is stored as
            // 0.
            int firstVisableTrackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisableTrackPosition == RecyclerView.NO_POSITION) {
                firstVisableTrackPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisableTrackPosition);

                    // Play state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo* fields. Each section with no text has its
        // heading, divider and text set to GONE, so no empty headings remain.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows a placeholder instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out; an earlier scrollTo could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for gettingTrackInfo. The loader's callback always ends
            // in showTrackInfo, which removes this dialog.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For live streams the stream URI is the address queried for metadata.
                    String html = item.uri;
                    // A stream whose last lookup gave nothing shows empty info at once instead of
                    // querying again.
                    if (isDifferentFromLastBad(html)) {
                        gettingTrackInfo = item;
                        AudioLoader.ResultListener callback = new AudioLoader.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                // Empty results mark this URI as bad for later requests, but the
                                // dialog is still shown with the item's own title.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };

                        AudioLoader playlistTask = new AudioLoader(callback);
                        trackInfoLoader = playlistTask;
                        playlistTask.execute(new String[] { html });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    AudioLoader.ResultListener callback = new AudioLoader.ResultListener() {
                        @Override
                        public void onResult(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Asset tracks are read through a file descriptor opened from the APK assets,
                    // with the playlist folder prepended. For example, folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoLoader = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String path = item.uri;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still closes: empty info
                            // is posted and the pending lookup is cleared.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other tracks are queried by URI.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Nothing to look up, for example after a restore without an item. The dialog is
                // removed in a post, because removing it while it is being prepared is deferred
                // past this call.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu item matching the current shuffle mode is checked.
                int playbackModeMenuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playbackModeItem = subMenu.findItem(playbackModeMenuId);
                if (playbackModeItem != null) {
                    playbackModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int playbackModeMenuId = R.id.repeat_mode_off;
                // The repeat submenu check starts at Off and moves to Single or All to match the
                // stored mode.
                switch (repeatMode) {
                    case OFF: playbackModeMenuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: playbackModeMenuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: playbackModeMenuId = R.id.repeat_mode_all; break;
                }

                MenuItem playbackModeItem = subMenu.findItem(playbackModeMenuId);
                if (playbackModeItem != null) {
                    playbackModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // Only the first result is checked, because each request asks for a single permission.
        boolean granted =
            grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1: {
                if (granted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (granted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (granted) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Request codes other than 1 to 3 go to the base class, but the pending ringtone state
            // below is cleared in every case.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists need a check on return. An expansion finished in the
        // background is redone, and a saved playlist is reloaded if older than 24 hours.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio218297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    private void applyColors(int defaultPrimaryColor) {
        // -1 means no colour was supplied, so the foreground colour of the toolbar theme is used.
        // If no toolbar theme attribute is set, primaryColor keeps its previous value.
        if (defaultPrimaryColor == -1) {
            int activityToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (activityToolbarTheme != 0) {
                defaultPrimaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, activityToolbarTheme));
                primaryColor = defaultPrimaryColor;
            }
        }
        else {
            primaryColor = defaultPrimaryColor;
        }

        // The accent is derived from the primary colour through the toolbar theme, or equals it
        // when there is no theme.
        accentColor = primaryColor;
        int activityToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (activityToolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, activityToolbarTheme), primaryColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are tinted through their update methods, which choose primary or accent
        // by mode. They must run after both colours are set.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            updateShuffleIndicator(getShuffleMode());
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            updateRepeatIndicator(getRepeatMode());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated. The flag is reset in onPause.
        retaingingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the item under lookup, so a recreated activity can restart it in onPrepareDialog.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is up. Otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Restored in onCreate through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with an explicit START intent and BIND_AUTO_CREATE, so the service is created if
        // needed. The reconciliation then runs in playbackConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, Audio218297.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            // The category is added so intents sent with CATEGORY_DEFAULT still match this filter.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        // The seek bar is refreshed now for a service that is already bound, since no connection
        // callback will come.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since the expansion
        // saves on its own.
        if (playlistExpandable && !Audio218297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache pass is cancelled, and onPostExecute then skips its redraw.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds even if only a bind was requested, so a connection still in progress is
        // released.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioStateReceiver!= null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time view is left visible in case the blinker stopped on the hidden phase.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped, so they are found again on the next start.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed. An expansion still running shows it again through
        // onCreate or the manager broadcasts.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int selectedColor, int defaultColor)
    {
        // -1 means no swatch was picked. The background then keeps its colour, and the default
        // colour still goes to applyColors.
        if (selectedColor != -1) {
            toolbarSwatchColor = selectedColor;

            LinearLayout playerPart = (LinearLayout) findViewById(R.id.music_controls);
            if (playerPart != null) {
                playerPart.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void refreshList()
    {
        if (recyclerView != null) {
            // The adapter is created on the first call and later only given the new playlist,
            // which keeps the recycler's adapter instance.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218297);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved by savePlaybackPosition, or to row 0 if none was
            // saved.
            SharedPreferences ps = getPreferences(MODE_PRIVATE);
            if (ps != null) {
                int lastScrollIndex = ps.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastScrollIndex);
                }
            }

            // A pending auto-play starts track 0 only when the player is idle, or when it is
            // paused on a different playlist. It is cleared afterwards either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playPlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // False while the service is unbound or when it holds a different playlist. Most UI
        // updates are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshPlaylist()
    {
        // Requests a full rebuild of the playlist from the four resource arrays. Completion
        // arrives as PLAYLIST_EXPANDED or as ERROR.
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218297_PlaylistManager.class);

        // The manager's slot is seeded with an empty playlist carrying this screen's id, class and
        // current modes. The manager fills in the tracks from the array ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218297/playlist_696646_540217_218297";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218297_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218297_track_files);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218297_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218297_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218297_track_types);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218297_playlist.json");
        // The manager saves the expanded playlist itself, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress now, or defers it until the menu is created.
        showRefreshAction();
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Repeat mode is kept in a preference file shared under the AudioActivity name, defaulting
        // to OFF.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The playlist and then the service are consulted only when no preference object came
        // back. With neither, the result is OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                return Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Shuffle mode is stored under PLAYLIST_MODE in the same preference file and defaults to
        // SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Finishes a metadata lookup. It may be called from a loader callback, so all UI work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        gettingTrackInfo = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With no metadata, only the track's own title is shown and the stream section
                    // stays empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The title gets a blank line before the stream's song. For example,
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines in order: online or offline, current and unique listeners,
                        // peak, maximum, and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are reset to empty, so their sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields set just
                    // above.
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished load no longer needs cancelling.
     */
    void stopWaitingForTrackInfo() {
        trackInfoLoader = null;
        gettingTrackInfo = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    void checkQualityOfTrackInfoFromNowPlaying() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns true if the specified html is different from the html for the most recently retrieved bad
     * site.
     */
    boolean isDifferentFromLastBad(String html) {
        // A null argument counts as not different, so such a request goes straight to the
        // empty-metadata path in onPrepareDialog.
        return html != null && !html.equals(lastBadHtml);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton text = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (text != null) {
            // SEQUENTIAL and any unknown mode use the accent tint; SHUFFLE keeps the current icon
            // and uses the primary tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    text.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    text.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    text.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    text.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    text.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it and
     * optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the playlist field. Both are used below, so this.playlist refers to
        // the field.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when its order differs from the local one.
            // When both names refer to one shared object, it is shuffled once, above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisted so getShuffleMode returns it on the next start.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            // OFF and unknown modes use the plain icon with the accent tint. ONE_TRACK uses the
            // repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint.
            switch (repeatMode) {
                case OFF: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(Audio218297.this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, persists it under
     * REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio";

        return eventName.toLowerCase() + "_event";
    }

    /**
     * Every title change goes through here, so statusText always matches the label and can be
     * saved across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the row and asks the service to play it. The service must be bound; otherwise only
     * the local selection moves.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so a position the adapter cannot resolve does not
        // start playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The playlist is handed over before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio218297.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar reload the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection has dropped, the play intent is reused to bind again; otherwise
            // the bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. It is disabled
     * unless this playlist is the one playing.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, so progress values and the time
                    // labels share its unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0:00. The total time treats
                    // -1 the same way.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Progress polling starts only while playing. progressUpdater reschedules
                    // itself once a second until playback stops.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. Updates set from code also fire this
                        // listener, and the fromUser check keeps them from seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Shows Pause while playing and Play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result;
        // Writing system settings needs a runtime grant from API 23 on. Older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE reports no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request and explains why the system write-settings screen is needed. On
     * OK that screen opens for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Cancelling with
     * Back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                            DialogInterface.OnClickListener onOkClick,
                                            DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick)
                .setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service shows Pause only when it plays this screen's playlist. Any other case
        // shows Play.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted with a one-second delay by updateSeekBar and by itself, so it keeps the bar and
     * current time moving while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling stops as soon as the service stops playing. A later Playing
                    // broadcast restarts it through updateSeekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any deferred request, so a menu created later does not show stale progress.
        startProgressWhenReady = false;
    }
}
