/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls (play, pause,
 * previous, next, seek bar, shuffle and repeat indicators) that drive a bound AudioService. The
 * playlist comes from one of two places. It is built at once from resource arrays, or it is
 * loaded, expanded and saved by the Audio218283_PlaylistManager service, which answers through
 * broadcasts handled by PlaylistManagerReceiver and passes playlists through its static
 * current-playlist slot. AudioServiceReceiver reacts to playback broadcasts only while the service
 * is playing this activity's playlist. Per-track context menus offer track info (a progress dialog
 * followed by an info dialog), sharing, cache downloads, and setting a track as a ringtone,
 * notification or alarm sound through permission flows. onStart binds the service and registers
 * the receivers; onStop undoes both and saves the playlist; shuffle and repeat modes persist in
 * SharedPreferences.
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

public class Audio218283 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Station id passed to ColorUtils.getLabel to build the "listening to" share text when neither
     * the service nor the selected track yields any description.
     */
    int fallbackStationId = -1 ;

    /**
     * Contents of the track info dialog, filled by fillTrackInfo and read by onPrepareDialog; they
     * are saved in onSaveInstanceState and restored in onCreate so the dialog can be refilled
     * after a configuration change, with trackInfoScrollY carrying the dialog's vertical scroll
     * offset.
     */
    int trackInfoScrollY ;
    String trackInfoTitle ;
    String trackInfoAlbum ;
    String trackInfoArtist ;
    String trackInfoYear ;
    String trackInfoShoutcast ;
    String trackInfoDescription ;
    /**
     * Item whose info lookup is in progress; onPrepareDialog reads it when the progress dialog is
     * prepared, and it is cleared once a result is shown, the lookup is cancelled or the activity
     * is destroyed.
     */
    AudioItem gettingTrackInfoItem ;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask ;
    /**
     * URI of the last live stream whose lookup produced no metadata; isDifferentFromLastBad
     * compares against it so a second request for that stream shows empty info at once instead of
     * fetching again. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml ;

    /**
     * When true, the service connection and refreshPlaylistView start track 0 and then clear the
     * flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending ;
    /**
     * Set when the platform asks for a non-configuration instance, and cleared again at the next
     * onPause.
     */
    private boolean retainingInstance ;
    protected RecyclerView recyclerView ;
    protected LinearLayoutManager layoutManager ;
    /**
     * The refresh item in the options menu, or null when the menu hasn't been created yet or
     * refreshNeeded removed it.
     */
    private MenuItem refreshMenuItem ;
    /**
     * Records that the refresh action should be expanded as soon as refreshMenuItem exists;
     * showRefreshAction sets it when the menu isn't ready and onCreateOptionsMenu replays it.
     */
    private boolean refreshPending ;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded ;
    /**
     * True while the track info dialog is showing; onPrepareDialog fills the dialog only when this
     * is set.
     */
    boolean showingTrackInfo ;
    private Playlist playlist ;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore queuedAction ;
    private SeekBar seekBar ;
    private TextView currentTimeView ;
    private TextView totalTimeView ;
    private TextView trackTitleView ;
    private ImageButton playButton ;
    private ImageButton pauseButton ;
    /**
     * Sound type awaiting a permission (1 ringtone, 2 notification, 3 alarm) and the track
     * position it applies to; -1 in either means nothing is pending, and every permission outcome
     * resets both.
     */
    private int pendingPermissionCode = -1 ;
    private int pendingTrackIndex = -1 ;
    /**
     * Reloaded from PodcastPreferences in each onStart so that changes made in another activity
     * take effect.
     */
    private PlayerType playerType = PlayerType.STREAM ;
    private Toast toast = null ;
    /**
     * Both tints start as the same default colour; applyToolbarTheme replaces them with colours
     * derived from the toolbar theme or from the swatch colour.
     */
    private int activeIconColor = 0xdfffffff ;
    private int inactiveIconColor = 0xdfffffff ;

    /**
     * serviceBinding marks a bindService call still waiting for onServiceConnected; together with
     * serviceBound it stops onStart from binding twice and tells onStop that an unbind is due.
     */
    private boolean serviceBound = false ;
    private boolean serviceBinding = false ;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Background pass that reconciles cache records with playback state; onStop cancels it and
     * clears the field.
     */
    private CacheStatusTask cacheStatusTask ;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver ;
    private PlaylistManagerReceiver playlistManagerReceiver ;

    /**
     * Set while the cache service connection is live; audioCacheService itself is kept after a
     * disconnect.
     */
    private boolean cacheServiceBound ;
    /**
     * Feature switches for the per-track context menu: with these three false, the ringtone,
     * notification and alarm entries are not added, and onContextItemSelected ignores those
     * groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Enables the per-track Share context entry.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share item in the options menu is shown as an action or removed.
     */
    private boolean shareOptionShown = true;

    /**
     * Whether the track arrays describe a playlist that needs expansion by the playlist manager,
     * rather than one built directly from resources.
     */
    private boolean playlistExpandable ;

    // Blinks the current time TextView while playback is paused.
    private boolean blinkVisible = false ;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, which
     * is the UI thread; showTrackInfo relies on this to touch dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler() ;
    /**
     * Each tick flips blinkVisible after applying it, so successive runs alternate between visible
     * and invisible; BlinkTimer decides the tick rate.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE) ;
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE) ;
                }
                blinkVisible = !blinkVisible ;
            }
        }
    }) ;

    /**
     * Polls the service position once per second and reschedules itself only while the service
     * reports playing, so the loop ends on its own after pause or stop. A position of -1 means
     * there is no position: progress is passed as -1 and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    }
                    else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background reconciliation of the cache service's per-URI records with files on disk and with
     * live playback state. doInBackground walks the playlist and returns whether any record
     * changed, and onPostExecute redraws the list only in that case. The activity field must be
     * set before execute, because every step dereferences it.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio218283 activity ;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed ;
            boolean current ;
            boolean isCurrent ;
            boolean purgeStale ;
            boolean resumeQueued ;
            int count ;
            CacheItem cacheItem ;
            CacheItem.CacheState cacheState ;
            AudioItem activeItem ;
            AudioItem item ;
            String uri ;

            changed = false ;
            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the result stays false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled, purgeStale is false and every downloaded flag found is
                // cleared; with caching enabled, only flags whose cached file is missing on disk
                // are cleared.
                purgeStale = CacheSettings.isCachingEnabled() ;
                resumeQueued = CacheSettings.isAutoDownloadEnabled() ;
                if (activity.audioService != null) {
                    // Playback state can be mirrored only when the service is playing this same
                    // playlist; otherwise activeItem is a placeholder from AudioItem.empty, used
                    // for the per-item isSameAs test.
                    current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()) ;
                    if (current) {
                        activeItem = activity.audioService.getCurrentItem() ;
                    } else {
                        activeItem = AudioItem.empty() ;
                    }

                    count = activity.playlist.size() ;
                    // isCancelled is checked on each iteration so that a cancel from onStop stops
                    // the walk early.
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        item = activity.playlist.getItem(i) ;
                        if (item != null) {
                            uri = item.uri ;
                            isCurrent = item.isSameAs(activeItem) ;
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri) ;

                                // Clear the downloaded flag unless the cached
                                // file can be confirmed to exist.
                                if (cacheItem.downloaded &&
                                        ! (purgeStale && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false) ;
                                    changed = true ;
                                }

                                cacheState = cacheItem.state ;
                                // With auto-download on, a QUEUED record restarts its download
                                // without autoplay, but only for downloadable items that are not
                                // live streams.
                                if (resumeQueued &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            ((! current) || (! isCurrent))) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED) ;
                                    changed = true ;
                                }
                            }
                            // For the item the service is on, its record is overwritten from live
                            // state: STREAMING or PLAYING while playing, chosen by isStreaming, or
                            // PAUSED while paused. In any other state the record is left as the
                            // earlier steps set it.
                            if (current && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only the downloaded flags
                    // are checked.
                    count = activity.playlist.size() ;
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        item = activity.playlist.getItem(i) ;
                        if (item != null) {
                            uri = item.uri ;
                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    ! (purgeStale && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService ;
                }
            }

            // The boxed flag is what onPostExecute casts back to Boolean.
            return new Boolean(changed) ;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result ;

            // A cancelled pass, such as one cancelled by onStop, leaves the list as it is, even
            // when records were changed.
            if (! isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter() ;
                if (adapter != null) {
                    adapter.notifyDataSetChanged() ;
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the transport controls. Every action is
     * ignored unless the service is currently playing this activity's playlist, so a different
     * playlist playing elsewhere doesn't disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            AudioService.PlaybackState state ;

            action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String stateNameBuf = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE") ;
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0) ;
                    // valueOf needs the extra to hold the exact name of a PlaybackState constant.
                    state = AudioService.PlaybackState.valueOf(stateNameBuf) ;
                    switch (state) {
                        // A new track is starting: show its title, switch to the pause button,
                        // stop blinking and reset the time to zero before duration and position
                        // are known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true) ;
                            stopBlinking() ;
                            if (seekBar != null) {
                                seekBar.setProgress(0) ;
                            }
                            setCurrentTimeText("0:00") ;
                            break ;
                        case Playing:
                            // updateSeekBar reads the duration and position again and restarts the
                            // once-per-second progress loop.
                            updateSeekBar() ;
                            updatePlayButtons(true) ;
                            stopBlinking() ;
                            break ;
                        case Paused:
                            // Paused shows the play button and blinks the time text; the blink is
                            // stopped again by Playing, Preparing, Stopped or onStop.
                            updatePlayButtons(false) ;
                            startBlinking() ;
                            break ;
                        case Stopped:
                            resetSeekBar() ;
                            updatePlayButtons(false) ;
                            stopBlinking() ;
                            // On stop the title is blanked, except when it already shows the
                            // no-track placeholder, which is kept.
                            if ((statusText != null) &&
                                    ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break ;
                        default:
                            break ;
                    }
                    // Every state change redraws the rows so each row's play state follows the
                    // service. The recyclerView is assumed to exist here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra is written directly as both the progress and the
                    // time text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playing = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");

                    // An empty or missing now-playing text becomes the no-track placeholder. A
                    // non-empty text that arrives while the service is stopped is blanked, unless
                    // the title currently shows the placeholder, in which case the new text
                    // replaces it.
                    if ((playing == null) || (playing.length() == 0)) {
                        playing = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // Text changed to nonempty while stopped.
                            if ((statusText != null) &&
                                    ! statusText.equals(getString(R.string.no_track))) {
                                playing = "";
                            }
                        }
                    }
                    setTrackTitleText(playing) ;
                } else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String errorMessage ;
                    errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE") ;
                    // The error message takes the title line; a missing message leaves the title
                    // as it was.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action ;

            action = intent.getAction() ;
            if ("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service. A loaded or expanded playlist replaces this
     * activity's playlist, keeping the stored shuffle and repeat modes; a failed load triggers an
     * expansion; a failed expansion hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action ;
            boolean currentPlaylist ;

            action = intent.getAction() ;
            if ("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentPlaylist stays true when the service has no playlist at all or holds the
                // same one; it is false when no service is bound, which is what keeps the
                // dereference of audioService below safe.
                currentPlaylist = true ;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylist = false ;
                }
                // The modes stored in preferences take priority over whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode() ;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode() ;
                // The manager passes the playlist through its static slot rather than in the
                // intent; a null slot leaves the current playlist and view unchanged.
                Playlist extensionPlaylist = Audio218283_PlaylistManager.getCurrentPlaylist() ;
                if (extensionPlaylist != null) {
                    playlist = extensionPlaylist ;
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;
                    // Must run before playlist replaces anything the service compares against, so
                    // the service's current track and state carry over to the new object.
                    syncWithServicePlaylist(playlist) ;
                    refreshPlaylistView() ;
                    updateModeIndicators() ;

                    // Writes the loaded playlist back through the manager's save action.
                    savePlaylist() ;
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0 ;
                    }
                    updateSeekBar() ;
                    // A loaded playlist that the service holds in a paused state resumes the
                    // blinking time display.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking() ;
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was loaded, so a fresh one is built by expansion from
                // the resource arrays.
                expandPlaylist() ;
            } else if ("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, without the explicit save, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // progress shown by expandPlaylist is hidden here.
                currentPlaylist = true ;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        ! audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylist = false ;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode() ;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode() ;
                Playlist extensionPlaylist = Audio218283_PlaylistManager.getCurrentPlaylist() ;
                if (extensionPlaylist != null) {
                    playlist = extensionPlaylist ;
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;
                    syncWithServicePlaylist(playlist) ;
                    refreshPlaylistView() ;
                    updateModeIndicators() ;
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0 ;
                    }
                }
                hideRefreshAction() ;
            } else if ("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status ;
                String statusString ;

                statusString = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS") ;
                // A status name that PlaylistStatus doesn't define ends handling through the
                // caught IllegalArgumentException.
                if (statusString != null) {
                    // An unknown status name is ignored. Only ERROR_EXPANDING leads to an action.
                    try {
                        status = PlaylistStatus.valueOf(statusString) ;
                    } catch (IllegalArgumentException e) {
                        return ;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction() ;
                            break ;
                        default:
                            break ;
                    }
                }
            }
        }
    }

    /**
     * Derives the tints for the controls. color -1 means the active colour is read from the
     * toolbar_theme attribute's foreground (left unchanged if the attribute is missing); otherwise
     * color is used as given. The inactive colour is the theme's secondary colour, computed from
     * the active one, or equals the active one when there is no theme.
     */
    private void applyToolbarTheme(int color) {
        int resId ;

        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeIconColor = color ;
        }

        // Tint the mode indicators with the toolbar text color
        inactiveIconColor = activeIconColor ;
        resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme) ;
        if (resId != 0) {
            inactiveIconColor =
                ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeIconColor) ;
        }

        // The active color goes to the transport buttons and time texts. The shuffle and repeat
        // indicators are tinted by mode through updateShuffleIndicator and updateRepeatIndicator.
        ImageView v ;
        v = (ImageView) findViewById(R.id.play) ;
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN) ;
        }
        v = (ImageView) findViewById(R.id.pause) ;
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN) ;
        }
        TextView trackTitleView ;
        trackTitleView = (TextView) findViewById(R.id.track_title) ;
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor) ;
        }
        trackTitleView = (TextView) findViewById(R.id.time_current) ;
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor) ;
        }
        v = (ImageView) findViewById(R.id.prev) ;
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN) ;
        }
        v = (ImageView) findViewById(R.id.next) ;
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN) ;
        }
        // The mode indicators are re-tinted from the stored modes, because their colour depends on
        // the mode and not only on activeIconColor.
        v = (ImageView) findViewById(R.id.indicator_shuffle) ;
        if (v != null) {
            updateShuffleIndicator(loadShuffleMode()) ;
        }
        v = (ImageView) findViewById(R.id.indicator_repeat) ;
        if (v != null) {
            updateRepeatIndicator(loadRepeatMode()) ;
        }
        trackTitleView = (TextView) findViewById(R.id.time_total) ;
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor) ;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int appToolbarIconColor, int appToolbarTitleTextColor) {
        if (appToolbarIconColor != -1) {
            toolbarColor = appToolbarIconColor;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor) ;
            }
        }
        applyToolbarTheme(appToolbarTitleTextColor) ;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for MivorioActivity to inflate; it must contain the recycler,
        // controls stub and ad layout that onCreate looks up.
        setContentView(R.layout.audio_main) ;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The gate for mirroring service state in the UI: true only with a bound service, a playlist,
     * and isSamePlaylist matching the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist())) ;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the method reports
     * true; from 23 on, the user must allow it in system settings.
     */
    private boolean canWriteSettings() {
        boolean test ;

        test = true ;
        if (Build.VERSION.SDK_INT >= 23) {
            test = Settings.System.canWrite(this) ;
        }
        return test ;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; if the system service
     * is unavailable, the device is assumed to have a phone.
     */
    private boolean hasPhoneService() {
        boolean test ;

        test = true ;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                test = false ;
            }
        }
        return test ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsWithDialog.
        // resultCode is not consulted; the permission is checked again directly. If it is now
        // granted, the pending set-as request continues to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestAndSetAudio(pendingPermissionCode, pendingTrackIndex) ;
                }
            } else {
                pendingPermissionCode = -1 ;
                pendingTrackIndex = -1 ;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the pending sound type and track, then asks for confirmation. OK opens the system
     * screen that manages write-settings access for this package, with result code 50 handled in
     * onActivityResult; Cancel, any other button, or backing out clears the pending request.
     */
    private void requestWriteSettingsWithDialog(int type, int pos) {

        pendingPermissionCode = type ;
        pendingTrackIndex = pos ;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    Intent intent ;

                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646")) ;

                            startActivityForResult(intent, 50) ;
                            break ;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1 ;
                            pendingTrackIndex = -1 ;
                            break ;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1 ;
                    pendingTrackIndex = -1 ;
                }
            }
        ) ;
    }

    /**
     * Second step of setting a track as a system sound: needs write access to external storage. If
     * access is missing, a rationale dialog or the system prompt is shown, using the sound type
     * (1, 2 or 3) as the request code so onRequestPermissionsResult can map it back. With access,
     * the track is set at once and the pending values are cleared.
     */
    private void requestAndSetAudio(int type, int pos) {
        pendingPermissionCode = type ;
        pendingTrackIndex = pos ;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow ;

            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
            // The rationale dialog comes first when the platform says one is due; its OK triggers
            // the real request with pendingPermissionCode as the code.
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio218283.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                    break ;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1 ;
                                    pendingTrackIndex = -1 ;
                                    break ;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1 ;
                            pendingTrackIndex = -1 ;
                        }
                    }
                ) ;
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type) ;
                    // Should come back at onRequestPermissionsResult
            }
        } else {
            // Already has permission,
            switch (type) {
            case 1:
                setTrackAs(pos, RingtoneManager.TYPE_RINGTONE) ;
                break ;
            case 2:
                setTrackAs(pos, RingtoneManager.TYPE_NOTIFICATION) ;
                break ;
            case 3:
                setTrackAs(pos, RingtoneManager.TYPE_ALARM) ;
                break ;
            default:
                break ;
            }
            pendingPermissionCode = -1 ;
            pendingTrackIndex = -1 ;
        }
    }

    /**
     * Request codes 1, 2 and 3 match the sound types used in requestAndSetAudio; the track comes
     * from pendingTrackIndex, since the result carries only the code. Any other code goes to the
     * superclass. The pending pair is reset for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE) ;
                }
                break ;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION) ;
                }
                break ;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM) ;
                }
                break ;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;
                break ;
        }

        pendingPermissionCode = -1 ;
        pendingTrackIndex = -1 ;
    }

    /**
     * Concatenates and lowercases, so the result is "audio_event"; callers evaluate it and discard
     * the result.
     */
    private static String getEventName() {
        String name ;

        name = "Audio" + "_" + "event" ;
        name = name.toLowerCase() ;

        return name ;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio" ;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio218283_activity_title)) ;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true ;
    }

    @Override
    protected boolean isDetailActivity() {
        return false ;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent activity can be reached is decided by the shared theme helper for the
        // "material" key.
        return sThemeHelper.isReachable(this, "material") ;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes) ;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed() ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        View childView ;
        ViewStub viewStub ;
        Display display ;
        boolean trackInfoPending ;

        super.onCreate(savedInstanceState) ;
        setToolbarTitle(R.string.Audio218283_activity_title) ;

        // The music controls live in a ViewStub; setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id from its own layout. If inflation returns nothing, the stub
        // is hidden.
        viewStub = (ViewStub) findViewById(R.id.music_controls) ;
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            childView = viewStub.inflate();
            if (childView == null) {
                viewStub.setVisibility(View.GONE) ;
            }
        }

        // Buttons are looked up only when not already cached, and each registers this activity as
        // its click listener; onClick dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play) ;
        }
        if (playButton != null) {
            playButton.setOnClickListener(this) ;
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause) ;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this) ;
        }

        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev) ;
        if (prevButton != null) {
            prevButton.setOnClickListener(this) ;
        }
        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next) ;
        if (nextButton != null) {
            nextButton.setOnClickListener(this) ;
        }
        ImageButton modeButton ;

        modeButton = (ImageButton) findViewById(R.id.indicator_shuffle) ;
        if (modeButton != null) {
            modeButton.setOnClickListener(this) ;
        }
        modeButton = (ImageButton) findViewById(R.id.indicator_repeat) ;
        if (modeButton != null) {
            modeButton.setOnClickListener(this) ;
        }

        // The layout must contain R.id.recycler; it is used here and in several other methods
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler) ;
        recyclerView.setHasFixedSize(true) ;
        layoutManager = new LinearLayoutManager(this) ;
        recyclerView.setLayoutManager(layoutManager) ;

        if (savedInstanceState != null) {
            // A lookup that was in flight or an info dialog that was open at save time counts as
            // pending track info; this is used below to bypass the saved playlist's age limit.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo") ;
            lastBadHtml = savedInstanceState.getString("LastBad7Html") ;
            gettingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo") ;
            trackInfoPending = (gettingTrackInfoItem != null) || showingTrackInfo ;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle") ;
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum") ;
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist") ;
            trackInfoYear = savedInstanceState.getString("TrackInfoYear") ;
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast") ;
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription") ;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0) ;
            // The saved title is pushed straight to the title view so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText") ;
            if (statusText != null) {
                setTrackTitleText(statusText) ;
            }
            // The bundle key names differ from the field names; onSaveInstanceState writes the
            // same keys.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady") ;
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction") ;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable") ;
        } else {
            trackInfoPending = false ;
        }

        startPlaybackPending = false ;
        // When the playlist manager is idle, the playlist is obtained now; when it is busy, its
        // pending answer will arrive through PlaylistManagerReceiver.
        if (! Audio218283_PlaylistManager.isLoading(this)) {
            // Playlist manager is idle: load the saved playlist or
            // build it from the resources.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio218283_track_types, R.array.Audio218283_track_files) ;

            // An expandable playlist is requested from the manager, and the answer is handled by
            // PlaylistManagerReceiver. 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed
            // while track info is pending.
            if (playlistExpandable) {
                refreshNeeded = true ;
                // A saved playlist up to a day old is accepted unless
                // track info is being shown.
                startPlaylistLoad((! showingTrackInfo && ! trackInfoPending) ? 86400000L : 0L) ;
            } else {
                Playlist.PlaylistExpander expander ;
                Playlist.PlaylistExpander resourceExpander ;

                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the same playlistId as expandPlaylist; the stored modes are applied, and
                // the list is shown at once.
                expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio218283/playlist_696646_540217_218283" ;
                resourceExpander = expander.addTracks(this,
                        R.array.Audio218283_track_files,
                        R.array.Audio218283_track_titles,
                        R.array.Audio218283_track_descriptions,
                        R.array.Audio218283_track_types) ;
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC ;
                resourceExpander.shuffleMode = loadShuffleMode() ;
                resourceExpander.repeatMode = loadRepeatMode() ;
                resourceExpander.className = getClass().getName() ;

                playlist = resourceExpander.build() ;
                refreshPlaylistView() ;
            }
        } else {
            // A fresh start recomputes expandability and the refresh flag, while a restored start
            // keeps the bundle values; a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio218283_track_types, R.array.Audio218283_track_files) ;
            }
            if (Audio218283_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() ;
        if (display != null) {
            lastRotation = display.getRotation() ;
        }

        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch colour.
        applyToolbarTheme(-1) ;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
     * older than expiryMilliseconds.
     */
    private void startPlaylistLoad(long expiryMilliseconds) {
        Intent intent ;

        intent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.LOAD",
                null,
                this,
                Audio218283_PlaylistManager.class) ;
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
                "Audio218283_playlist.json") ;
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryMilliseconds) ;
        startService(intent) ;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem) ;
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml) ;

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo) ;
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview) ;
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY() ;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle) ;
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum) ;
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist) ;
        savedInstanceState.putString("TrackInfoYear", trackInfoYear) ;
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast) ;
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription) ;

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending) ;
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded) ;
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
        savedInstanceState.putString("StatusText", statusText) ;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true ;
        return super.onRetainCustomNonConfigurationInstance() ;
    }

    @Override
    protected void onStop() {
        super.onStop() ;

        if (playlistExpandable) {
            if (! Audio218283_PlaylistManager.isSaving(this)) {
                savePlaylist() ;
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true) ;
            cacheStatusTask = null ;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false ;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver) ;
            audioServiceReceiver = null ;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver) ;
            setRingtoneReceiver = null ;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver) ;
            playlistManagerReceiver = null ;
        }

        stopBlinking() ;

        // Dropping the cached title view makes updateSeekBar fetch the now-playing text again
        // after the next start; the seek bar is also looked up again there.
        trackTitleView = null ;
        seekBar = null ;
        hideRefreshAction() ;
    }

    @Override
    protected void onResume() {
        super.onResume() ;
    }

    @Override
    protected void onRestart() {
        super.onRestart() ;

        if (playlistExpandable) {
            AdManager.resume() ;
            PlaylistStatus status = Audio218283_PlaylistManager.getStatus(this) ;
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L) ;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart() ;

        // Preferences may have been modified in a sub activity
        playerType = PodcastPreferences.getPlayerType(this) ;

        if (! serviceBound) {
            if (! serviceBinding) {
                Intent intent;
                // serviceBinding is set before bindService, so a repeated onStart before
                // onServiceConnected doesn't bind again.
                serviceBinding = true;

                intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter ;

            filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED") ;
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED") ;
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED") ;
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR") ;
            filter.addCategory(Intent.CATEGORY_DEFAULT) ;
            audioServiceReceiver = new AudioServiceReceiver() ;
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter) ;
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter ;

            filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET") ;
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR") ;
            filter.addCategory(Intent.CATEGORY_DEFAULT) ;
            setRingtoneReceiver = new SetRingtoneReceiver() ;
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter) ;
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter ;

            filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
            filter.addAction("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
            filter.addAction("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
            filter.addAction("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
            filter.addAction("com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.ERROR") ;
            filter.addCategory(Intent.CATEGORY_DEFAULT) ;
            playlistManagerReceiver = new PlaylistManagerReceiver() ;
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter) ;
            }
        }

        updateSeekBar() ;
    }

    /**
     * Looks up the seek bar on every call. It stays disabled unless the service is playing this
     * playlist; otherwise the maximum, position and both time texts come from the service, where a
     * value of -1 shows as 0:00. The progress loop starts only while playing, and a drag by the
     * user seeks the service only for this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar) ;
        if (seekBar != null) {
            if ((audioService == null) ||
                    ! isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false) ;
            } else {
                seekBar.setEnabled(true) ;
                if (! audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration()) ;
                    // A null title view means the title hasn't been shown since the view cache was
                    // dropped, so the now-playing text is fetched from the service.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText()) ;
                    }
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seconds = audioService.getDuration() ;
                    if (seconds != -1) {
                        setTotalTimeText(TimeFormatter.format(seconds)) ;
                    } else {
                        setTotalTimeText("0:00") ;
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user are sent to the service; progress set by
                        // code, such as the poll loop, is not echoed back as a seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek only when playing the current playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying()) ;
            }
        }
    }

    /**
     * Both time setters cache their TextView on first use and silently skip when the layout has no
     * such view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total) ;
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time) ;
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current) ;
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time) ;
        }
    }

    /**
     * Last text given to the title line, kept even when the view is missing; it is saved in the
     * bundle and compared against the no-track placeholder by the broadcast handlers.
     */
    private String statusText ;
    private void setTrackTitleText(String text) {
        statusText = text ;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title) ;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text) ;
        }
    }

    /**
     * playing counts only when the service is playing this activity's playlist; in every other
     * case the play button is shown and the pause button is removed, so exactly one of the two is
     * visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean makePlayAndStopVisible ;

        makePlayAndStopVisible = false ;

        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                makePlayAndStopVisible = true ;
            }
        }

        // Pause is shown instead of play while the current playlist is playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (makePlayAndStopVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (makePlayAndStopVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the bound AudioService through ServiceBinder.serviceRef.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlaylistAdapter adapter ;

            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The cast and the later calls assume the reference is present and is an AudioService.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar() ;

            if ((audioService.getState() == AudioService.PlaybackState.Paused) && isPlayingCurrentPlaylist()) {
                startBlinking() ;
            }

            // A service with no playlist, or an empty one, receives this activity's playlist
            // without autoplay. A service already holding the same playlist instead lends its copy
            // to the activity and adapter, so the current track and state are shared. A service
            // holding a different playlist keeps it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist ;
                servicePlaylist = audioService.getPlaylist() ;
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service has no playlist yet: hand over ours
                    audioService.setPlaylist(playlist) ;
                    audioService.startIndex = 0 ;
                    audioService.setAutoPlay(false) ;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist ;
                        audioService.startIndex = 0 ;
                        audioService.setAutoPlay(false) ;

                        adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist) ;
                        }
                    }
                }

                // Deferred playback request made before the service was available.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false ;
                }
            }

            updateModeIndicators() ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and onDestroy is where
            // it is set to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at this activity's own record file as soon as it connects.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("Audio218283_cache.dat") ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            queuedAction = null ;
        }
    };

    /**
     * Applies the shuffle mode to the activity's playlist (shuffling it when turning shuffle on)
     * and to the service's playlist. The service copy is shuffled only when hasSameOrder says it
     * differs from the local order. The mode is then stored under PLAYLIST_MODE, which
     * loadShuffleMode reads. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null ;

        if (playlist != null) {
            playlist.shuffleMode = mode ;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle() ;
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist() ;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode ;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle() ;
                }
            }
        }

        // Update state indicator
        updateShuffleIndicator(mode) ;

        SharedPreferences audioPrefs =
                getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()) ;
                // commit writes synchronously, so an immediate loadShuffleMode, as in onClick,
                // sees the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message) ;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode under REPEAT_MODE for loadRepeatMode, and shows a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode) ;
        }
        if (playlist != null) {
            playlist.repeatMode = mode ;
        }

        updateRepeatIndicator(mode) ;

        SharedPreferences audioPrefs =
                getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, which carry no row, are ignored.
        if (position >= 0) {
            playTrackAt(position) ;
            getEventName() ;
            getActivityTitleForAnalytics() ;
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position) ;
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, so devices with PHONE_TYPE_NONE don't get it.
            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    contextMenu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Final step of setting a system sound, run once permissions are in place. It requires mounted
     * external storage, a valid playlist index, an item that is not a live stream, and, for
     * ringtones only, phone service; each failure shows a long toast. Success hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService, which reports back by
     * broadcast.
     */
    private void setTrackAs(int pos, int type) {
        String state ;
        Intent intent ;
        AudioItem item ;

        state = Environment.getExternalStorageState() ;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos) ;
                } else {
                    item = null ;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((! hasPhoneService()) &&
                                (type == RingtoneManager.TYPE_RINGTONE))  {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item) ;
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            // Result arrives as an intent broadcast
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show() ;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show() ;
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name ;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone) ;
                break ;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound) ;
                break ;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound) ;
                break ;
            default:
                throw new IllegalArgumentException("Invalid type: " + type) ;
        }
        return name ;
    }

    /**
     * Decodes menu items: the item id is the track position and the group id selects the action.
     * An id of -1 and any unknown group go to the superclass. Each handled group reports consumed,
     * even when its own guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent ;
        AudioItem item ;
        int position ;
        boolean changed ;
        boolean consumed ;

        position = menuItem.getItemId() ;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1 :
                    // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetAudio(1, position);
                        } else {
                            requestWriteSettingsWithDialog(1, position);
                        }
                    }
                    break ;
                case 2 :
                    // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetAudio(2, position);
                        } else {
                            requestWriteSettingsWithDialog(2, position);
                        }
                    }
                    break ;
                case 3 :
                    // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetAudio(3, position);
                        } else {
                            requestWriteSettingsWithDialog(3, position);
                        }
                    }
                    break ;
                case 4 :
                    // Share
                    if (shareMenuEnabled) {
                        // Share uses describeTrack. If that yields nothing, the fallback label for
                        // fallbackStationId is used, and the text goes to a plain-text ACTION_SEND
                        // chooser.
                        intent = null ;
                        if (playlist != null) {
                            item = playlist.getItem(position) ;
                            if (item != null) {
                                String toSend = describeTrack(item) ;
                                if (toSend.length() == 0) {
                                    toSend = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, fallbackStationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show() ;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show() ;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break ;
                case 6 :
                    // Track info
                    if (playlist != null) {
                        item = playlist.getItem(position) ;
                        if (item != null) {
                            item.type.isLiveStream() ;
                            // Only records the item; showDialog then calls onPrepareDialog, which
                            // starts the actual lookup.
                            gettingTrackInfoItem = item ;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO) ;
                        }
                    }
                    break ;
                case 11 :
                    // Download and play
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                            getEventName() ;
                            getActivityTitleForAnalytics() ;
                        }
                    }
                    break ;
                case 12 :
                    // Download without playing
                    if (playlist != null) {
                        item = playlist.getItem(position) ;
                        if ((item != null) && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break ;
                case 13 :
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri) ;
                        }
                    }
                    break ;
                case 14 :
                case 15 :
                    // Play
                    playTrackAt(position);
                    getEventName() ;
                    getActivityTitleForAnalytics() ;
                    break ;
                case 16 :
                    // Pause
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break ;
                case 17 :
                    // Stop
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break ;
                case 18 :
                    // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0) ;
                            }
                            changed = true ;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0) ;
                            changed = true ;
                        } else {
                            changed = false ;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break ;
                case 19 :
                    // Delete downloaded data
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break ;
                default :
                    return super.onContextItemSelected(menuItem) ;
            }
            consumed = true ;
        } else {
            consumed = super.onContextItemSelected(menuItem) ;
        }

        return consumed ;
    }

    /**
     * Called by the lookup callbacks and the failure paths, possibly off the UI thread, so the
     * dialog work is posted to the handler. Inside, the progress dialog is removed, the info
     * fields are filled, the scroll resets to the top, and the info dialog is shown. A live stream
     * that produced no metadata has its URI remembered in lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null ;
        gettingTrackInfoItem = null ;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    fillTrackInfo(item, metadata) ;

                    trackInfoScrollY = 0 ;
                    showingTrackInfo = true ;
                    showDialog(DIALOG_SHOW_TRACK_INFO) ;

                    if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))
                            && isDifferentFromLastBad(item.uri)) {
                        lastBadHtml = item.uri ;
                    }
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished lookup no longer needs cancelling.
     */
    static void clearTrackInfo(Audio218283 outer) {
        // Same clearing as the start of showTrackInfo, for callers that hold only the activity
        // reference.
        outer.trackInfoTask = null ;
        outer.gettingTrackInfoItem = null ;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void prepareTrackInfoDialog(Audio218283 outer) {
        outer.trackInfoScrollY = 0 ;
    }

    /**
     * Fills the info fields. With metadata present (not null and not the TrackMetadata.empty
     * instance), a non-empty song title is appended after a blank line, e.g. title "Radio" and
     * song "Tune" give Radio, a blank line, Tune; stream details form one line each. Without
     * metadata only the item title is used. Artist, album and year are cleared each time.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String crlf ;

        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            crlf = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle() ;
            } else {
                trackInfoTitle = item.title ;
            }

            // A non-zero online value picks the online text; the listener counts and bitrate fill
            // the format arguments of their string resources.
            trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)) +
                    crlf + getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) +
                    crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title ;
            trackInfoShoutcast = "" ;
        }
        trackInfoArtist = "" ;
        trackInfoAlbum = "" ;
        trackInfoYear = "" ;
        trackInfoDescription = item.description ;
    }

    /**
     * Builds share text for an item. Title "Song", artist "A" and album "B" give "Song (A, B)".
     * Title "Song" with only album "B" gives "Song (B)". With no title, the URI alone is used, or
     * "" when there is none. When showsUrl is set, the URI follows after a space. A non-empty
     * result goes through the listening_to string; an empty one stays empty.
     */
    private String describeTrack(AudioItem item) {
        String toSend ;

        toSend = "";
        if (item != null) {
            toSend = item.title;
            if ((toSend != null) && (toSend.length() > 0)) {
                String artist ;
                String album ;
                String year ;
                boolean hasArtist ;
                boolean hasAlbum ;
                boolean hasYear ;

                artist = item.artist ;
                album = item.album ;
                year = item.year ;

                hasArtist = (artist != null) && (artist.length() > 0) ;
                hasAlbum = (album != null ) && (album.length() > 0) ;
                hasYear = (year != null) && (year.length() > 0) ;

                // A year alone yields "Song (1999)", and artist with year "Song (A, 1999)"; each
                // present part after the first is preceded by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    toSend = toSend + " (" ;
                    if (hasArtist) {
                        toSend = toSend + artist ;
                        if (hasAlbum) {
                            toSend = toSend + ", " + album ;
                        }
                        if (hasYear) {
                            toSend = toSend + ", " + year ;
                        }
                    } else if (hasAlbum) {
                        toSend = toSend + album ;
                        if (hasYear) {
                            toSend = toSend + ", " + year ;
                        }
                    } else if (hasYear) {
                        toSend = toSend + year ;
                    }
                    toSend = toSend + ")" ;
                }
                if (item.showsUrl()) {
                    if (toSend.length() > 0) {
                        toSend = toSend + " ";
                    }
                    toSend = toSend + item.uri;
                }
            } else {
                // Without a title, the URI alone is used and showsUrl is not consulted, so a
                // title-less item never has the URI twice.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    toSend = item.uri ;
                } else {
                    toSend = "" ;
                }
            }
        }
        // Wrapping happens last, so the URI appended above also ends up inside the listening_to
        // text.
        toSend = toSend.length() > 0 ? getString(R.string.listening_to, toSend) : "" ;

        return toSend ;
    }

    /**
     * Content view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView ;

    /**
     * Shared helper used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sThemeHelper = new MivorioActivity.ActivityHelper() ;
    private static boolean sInitialized = true;

    /**
     * Creates the two managed dialogs. OK and cancel on the info dialog both clear
     * showingTrackInfo, so it isn't refilled on the next prepare. Cancelling the progress dialog
     * cancels the lookup and removes the dialog, so the next showDialog builds it afresh and
     * prepares a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog ;

        switch(id) {
            case DIALOG_SHOW_TRACK_INFO :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false ;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false ;
                        }
                    })
                    .create() ;
                break ;
            case DIALOG_PROGRESS_TRACK_INFO :
                ProgressDialog prgDialog =
                        new ProgressDialog(this) ;
                dialog = prgDialog ;
                prgDialog.setMessage(this.getString(R.string.getting_track_info)) ;
                prgDialog.setIndeterminate(true) ;
                prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null ;
                            gettingTrackInfoItem = null ;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                }) ;
                break ;
            default :
                dialog = super.onCreateDialog(id) ;
                break ;
        }

        return dialog ;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog) ;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO :
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitleView ;
                View headingView ;
                View dividerView ;
                TextView contentView ;

                trackTitleView = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        trackTitleView.setText(trackInfoTitle);
                    } else {
                        trackTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                dividerView =
                    trackInfoView.findViewById(R.id.artist_line) ;
                contentView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE) ;
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE) ;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE) ;
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE) ;
                    }
                }

                headingView =
                    trackInfoView.findViewById(R.id.album_heading);
                dividerView =
                    trackInfoView.findViewById(R.id.album_line) ;
                contentView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE) ;
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE) ;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE) ;
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE) ;
                    }
                }

                headingView =
                    trackInfoView.findViewById(R.id.year_heading);
                dividerView =
                    trackInfoView.findViewById(R.id.year_line) ;
                contentView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE) ;
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE) ;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE) ;
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE) ;
                    }
                }

                headingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView =
                    trackInfoView.findViewById(R.id.shoutcast_line) ;
                contentView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE) ;
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE) ;
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE) ;
                    }
                }

                headingView =
                    trackInfoView.findViewById(R.id.description_heading);
                dividerView =
                    trackInfoView.findViewById(R.id.description_line) ;
                contentView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE) ;
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        // The scroll is restored by posting, so it runs after the description text
                        // has been laid out and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }) ;
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE) ;
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE) ;
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE) ;
                    }
                }
            }
            break ;
            case DIALOG_PROGRESS_TRACK_INFO : {
                // The lookup is chosen by item type: live streams use AudioLoader unless the URI
                // is the last one that produced no metadata; assets use AssetTrackInfoTask on an
                // opened file descriptor; other items use StreamInfoTask. Each result reaches
                // showTrackInfo.
                final AudioItem item = gettingTrackInfoItem ;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackInfoItem = item ;
                            AudioLoader shoutcastTask = new AudioLoader(
                                    new AudioLoader.ResultListener() {
                                        @Override
                                        public void onResult(TrackMetadata metadata) {
                                            showTrackInfo(item, metadata) ;
                                        }
                                    }) ;
                            trackInfoTask = shoutcastTask ;
                            shoutcastTask.execute(new String[] {item.uri}) ;
                        } else {
                            showTrackInfo(item, TrackMetadata.empty()) ;
                        }
                    } else {
                        gettingTrackInfoItem = item ;
                        AudioLoader.ResultListener listener = new AudioLoader.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata) ;
                            }
                        } ;

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener) ;
                            trackInfoTask = assetTask ;
                            try {
                                String fileName = item.uri ;
                                String folder = (playlist != null) ? playlist.folder : null ;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty: folder "audio" and URI "a.mp3" give "audio/a.mp3";
                                // with no folder, "a.mp3" is opened as is.
                                String path = ((folder != null) && ! "".equals(folder))
                                        ? folder + "/" + fileName : fileName ;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty()) ;
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(listener) ;
                            trackInfoTask = remoteTask ;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no item recorded, there is nothing to look up, so the progress dialog
                    // removes itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO) ;
                            }
                        });
                    }
                }
                break ;
            }
            default :
                break ;
        }
    }

    /**
     * A null URI counts as not different, so an item without a URI shows empty info instead of
     * starting a lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && ! uri.equals(lastBadHtml) ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true) ;
            trackInfoTask = null ;
        }
        gettingTrackInfoItem = null ;
        audioService = null ;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState() ;
        retainingInstance = false ;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (the layout manager
     * reports -1), under listIndex, which refreshPlaylistView scrolls back to; the playlist's
     * state name and current index are saved alongside it.
     */
    private void savePlaybackState() {
        SharedPreferences prefs ;

        if (layoutManager != null) {
            int elementIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (elementIndex == -1) {
                elementIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", elementIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name()) ;
                        editor.putInt("currentTrack", playlist.getCurrentIndex()) ;
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the position as current, then plays it only if the adapter returns an item there and a
     * service exists. The activity's playlist is given to the service each time, with autoplay
     * off, and the play intent names the track. A service not yet bound is bound with the same
     * intent; otherwise the seek bar syncs at once.
     */
    private void playTrackAt(final int position) {
        AudioItem item ;
        Intent intent ;
        PlaylistAdapter adapter ;

        if (playlist != null) {
            playlist.setCurrentIndex(position) ;
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
        item = null ;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0 ;
                audioService.setAutoPlay(false) ;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", position) ;
                this.startService(intent);
                // Clearing the cached title view makes the following updateSeekBar fetch the new
                // now-playing text.
                trackTitleView = null ;

                if (! serviceBound) {
                    serviceBinding = true ;
                    this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar() ;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result. An empty playlist carrying the id, modes and class name is placed in the manager's
     * static slot first, and the four array resource ids travel in the intent. The refresh
     * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent extensionIntent ;

        extensionIntent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio218283_PlaylistManager.class) ;

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio218283/playlist_696646_540217_218283" ;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC ;
        expander.shuffleMode = loadShuffleMode() ;
        expander.repeatMode = loadRepeatMode() ;
        expander.className = getClass().getName() ;

        Audio218283_PlaylistManager.setCurrentPlaylist(expander.build()) ;
        extensionIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218283_track_files);
        extensionIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218283_track_titles);
        extensionIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218283_track_descriptions);
        extensionIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218283_track_types) ;
        extensionIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
                "Audio218283_playlist.json");
        extensionIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true) ;

        startService(extensionIntent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static slot before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent ;

        intent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.SAVE",
                null,
                this,
                Audio218283_PlaylistManager.class) ;
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
                "Audio218283_playlist.json") ;
        Audio218283_PlaylistManager.setCurrentPlaylist(playlist) ;
        startService(intent) ;
    }

    // Carries the current track and player state over from the service's
    // playlist and hands the new playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist() ;
            if (servicePlaylist != null) {
                Playlist.beginTransfer() ;
                // A service playlist that differs from the old one but has the new playlist's
                // identity has its current track located in the new playlist: the stored index is
                // kept when it still holds the service's current item; otherwise the item is
                // looked up by value, then by URI. A service playlist with another identity
                // returns early and is left unchanged.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return ;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex() ;
                    if ((currentIndex == -1) ||
                            ! AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem testCurrent = audioService.getCurrentItem() ;
                        if (testCurrent != null) {
                            currentIndex = newPlaylist.indexOf(testCurrent) ;
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(testCurrent.uri) ;
                            }
                        } else {
                            currentIndex = -1 ;
                        }
                    }
                    // An index that isn't found (-1) or is out of range leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex) ;
                    }
                }
                newPlaylist.playbackState = audioService.getState() ;
            }
            audioService.setPlaylist(newPlaylist) ;
            audioService.startIndex = 0 ;
        }
    }

    /**
     * Starts the BlinkTimer that alternates the time text's visibility.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start() ;
        }
    }

    /**
     * Stops the BlinkTimer and makes the time text visible again.
     */
    private void stopBlinking() {
        // Forces the time view visible after stopping, so a stop never leaves it hidden.
        if (titleBlinker != null) {
            titleBlinker.stop() ;
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE) ;
        }
    }

    private void resetSeekBar() {
        // Zeroes the seek bar and shows 0:00, looking the bar up first if it isn't cached.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00") ;
    }

    /**
     * Indicators follow the stored modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode()) ;
        updateRepeatIndicator(loadRepeatMode()) ;
    }

    /**
     * False without a bound cache service or for a null or empty URI; otherwise checks that the
     * cache service's file path for the URI exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getFilePath(uri)).exists() ;
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener, or gives the existing adapter the current playlist. It then scrolls to the row
     * saved by savePlaybackState. A pending playback starts track 0 when the service is stopped,
     * or when it is paused on another playlist.
     */
    private void refreshPlaylistView() {
        SharedPreferences preferences ;
        PlaylistAdapter adapter ;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio218283);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
                if (adapter != null) {
                    adapter.setPlaylist(playlist) ;
                }
            }

            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0) ;
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (startPlaybackPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist()) ;
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrackAt(0) ;
                }
                startPlaybackPending = false ;
            }
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; until then the request is remembered
     * in refreshPending and replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem) ;
            refreshPending = false ;
        } else {
            refreshPending = true ;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem) ;
        }
        refreshPending = false ;
    }

    /**
     * Managed dialog ids shared by onCreateDialog, onPrepareDialog and the showDialog and
     * removeDialog calls.
     */
    protected static final int DIALOG_SHOW_TRACK_INFO = 2 ;
    protected static final int DIALOG_PROGRESS_TRACK_INFO = 3 ;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater ;
        MenuItem item ;

        menuInflater = getMenuInflater() ;
        menuInflater.inflate(R.menu.audio_list_options_menu, menu) ;

        if (shareOptionShown) {
            item = menu.findItem(R.id.share) ;
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
                menu.removeItem(R.id.share) ;
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh) ;
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null ;
            menu.removeItem(R.id.refresh) ;
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false) ;
    }

    /**
     * The same click listener serves both buttons, so listeners switch on the button value;
     * backing out calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1 ;
    /**
     * Background colour of the controls, set from the toolbar swatch.
     */
    private int toolbarColor ;

    @Override
    public void onClick(View view) {
        RecyclerView.Adapter adapter ;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play gives the activity's playlist to the service every time and asks
                        // for its current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist) ;
                        audioService.startIndex = 0 ;
                        Intent playIntent = new
                                Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0) ;
                        playIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0) ;
                        startService(playIntent);
                        getEventName() ;
                        getActivityTitleForAnalytics() ;
                    }
                    break ;
                case R.id.pause :
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break ;
                case R.id.stop :
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break ;
                case R.id.prev:
                    // While the service plays this playlist, previous and next go to the service
                    // as rewind and skip actions. Otherwise they only move the playlist's current
                    // index, using a MANUAL advance for next, and redraw the list without starting
                    // playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new
                                Intent(audioService.getRewindAction(), null,
                                this, audioService.getClass()) ;
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous() ;
                        adapter = recyclerView.getAdapter() ;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged() ;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
                    }
                    break ;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new
                                Intent(audioService.getSkipAction(), null,
                                this, audioService.getClass()) ;
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL) ;
                        adapter = recyclerView.getAdapter() ;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged() ;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
                    }
                    break ;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)) ;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)) ;
                    }
                    break ;
                case R.id.indicator_repeat:
                    // Cycles through the stored repeat modes OFF, ONE_TRACK, ALL_TRACKS, then back
                    // to OFF, with a toast naming the new mode.
                    Playlist.RepeatMode mode = loadRepeatMode() ;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break ;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default name. The playlist and service fallbacks apply
     * only if no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences audioPrefs ;
        Playlist.RepeatMode mode ;

        mode = null ;

        audioPrefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity",
                MODE_PRIVATE) ;
        if (audioPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    audioPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) ;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode ;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode() ;
            } else {
                mode = Playlist.RepeatMode.OFF ;
            }
        }

        return mode ;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences audioPrefs ;
        Playlist.ShuffleMode mode ;

        mode = null ;

        audioPrefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity",
                MODE_PRIVATE) ;
        if (audioPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    audioPrefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name())) ;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode ;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode() ;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL ;
            }
        }

        return mode ;
    }

    /**
     * Reuses one Toast, so rapid mode changes replace its text rather than queuing several toasts;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * SHUFFLE changes only the tint, to the active colour, and keeps the drawable; SEQUENTIAL and
     * other values reset the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator ;

        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle) ;
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ in tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator ;

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat) ;
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String playingText ;
        boolean handled ;

        handled = false ;

        switch (id) {
            case R.id.share:
                playingText = "" ;
                // Share text comes from the service's now-playing text, unless it is the no-track
                // placeholder, plus the item URI when showsUrl allows. Without a service track,
                // the playlist's current item is described. If both give nothing, the fallback
                // label is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText() ;
                    if ((name != null) && (name.length() > 0) && ! name.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, name);
                    }
                    AudioItem item2 =  audioService.getCurrentItem() ;
                    if (item2 != null) {
                        if (item2.showsUrl()) {
                            if (playingText.length() > 0) {
                                playingText = playingText + " ";
                            }
                            playingText = playingText + item2.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playingText = describeTrack(playlist.getCurrentItem()) ;
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, fallbackStationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                handled = true ;
                break ;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()) ;
                    startService(stopIntent);
                }
                handled = true ;
                break ;
            case R.id.refresh:
                savePlaybackState() ;
                expandPlaylist() ;
                getEventName() ;
                getActivityTitleForAnalytics() ;
                handled = true ;
                break ;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null) ;
                break ;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null) ;
                break ;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; without one they are passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true ;
                }
                break ;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true ;
                }
                break ;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true ;
                }
                break ;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show() ;
                handled = true ;
                break ;
            default:
                break ;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item) ;
        }
        return handled ;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item ;
        SubMenu subMenu ;

        item = menu.findItem(R.id.shuffle_mode) ;
        if (item != null) {
            subMenu = item.getSubMenu() ;
            if (subMenu != null) {
                item = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on) ;
                if (item != null) {
                    item.setChecked(true) ;
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode) ;
        if (item != null) {
            subMenu = item.getSubMenu() ;
            if (subMenu != null) {
                int itemIndex = 0 ;
                switch (loadRepeatMode()) {
                    case OFF:
                        itemIndex = R.id.repeat_mode_off ;
                        break ;
                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single ;
                        break ;
                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all ;
                        break ;
                    default :
                        itemIndex = R.id.repeat_mode_off ;
                        break ;
                }
                item = subMenu.findItem(itemIndex) ;
                if (item != null) {
                    item.setChecked(true) ;
                }
            }
        }

        return super.onPrepareOptionsMenu(menu) ;
    }
}
