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

/**
 * Activity that owns the playlist screen. It is its own click listener for the transport and
 * indicator buttons, and it receives row taps and context-menu creation from PlaylistAdapter,
 * which refreshPlaylistView constructs with this activity passed three times.
 */
public class Audio218328 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Shared across instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Background color of the control panel, taken from the toolbar swatch in onToolbarSwatchReady
     * when one is supplied.
     */
    private int toolbarColor;
    /**
     * Foreground tint for the play, pause, skip and active indicator icons and for the title and
     * time labels. It keeps this initial value until applyColorTheme computes one from the theme
     * or a swatch.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyColorTheme derives it from the toolbar
     * theme's secondary color and falls back to toolbarThemeColor.
     */
    private int shuffleRepeatTint = -536870913;

    /**
     * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * can start the refresh indicator once refreshMenuItem is available. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set to true only for playlists the
     * manager service expands.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created, and null again when the refresh item is removed. The show
     * and hide refresh methods check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * trackTitle through trackDescription hold the text of the track info dialog. showTrackInfo
     * fills them, onSaveInstanceState and onCreate carry them over recreation, and onPrepareDialog
     * hides any section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    String trackUrl;
    String trackDescription;
    /**
     * Item whose info is being fetched; it is non-null while a fetch is pending. It is parcelled
     * into the saved state, and for an expandable playlist a restored non-null value makes
     * onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills its
     * text views, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the user confirms or cancels the info dialog. It is saved so
     * that a recreated activity can refill the dialog.
     */
    boolean trackDialogRequested;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured on save, reapplied after
     * layout in onPrepareDialog, and reset to 0 for every new track.
     */
    int trackInfoScrollY;
    /**
     * Running metadata task. Cancelling the progress dialog cancels it, and showTrackInfo clears
     * it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI that isNewBadHtml refuses: a live stream whose URI equals it gets empty metadata
     * without a fetch. It is restored from the saved state under the key LastBad7Html and is
     * declared volatile.
     */
    volatile String failedSourceId;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track list is expanded by Audio218328_PlaylistManager rather than built
     * directly from resources. onStop and onRestart act on the playlist only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Playlist the screen shows. It is replaced whenever the manager broadcasts a loaded or
     * expanded list, and on connection it is swapped for the service's instance when both describe
     * the same playlist.
     */
    private Playlist playlist;
    /**
     * Playback service taken from the binder in playerConnection; it is null until the first
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service from cacheConnection. When it is null, the download and delete actions fall
     * back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore trackInfoLoader;
    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Player kind passed to ColorUtils.getLabel for the generic share text.
     */
    int playerType = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Setting being requested: 1 for ringtone, 2 for notification, 3 for alarm. These match the
     * context-menu group ids and the permission request codes; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track waiting for permission; -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is set once playerConnection has connected, and serviceBinding is set when
     * bindService has been called. onStart binds only when both are false; onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Playlist file name passed to the manager for load, expand and save.
     */
    private static final String PLAYLIST_FILENAME = "Audio218328_playlist.json";
    /**
     * Keys in the activity's getPreferences storage written by savePlaybackState.
     * refreshPlaylistView reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the PREFERENCES_FILE storage that hold RepeatMode and ShuffleMode constant names.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Playlist id given to the expander in onCreate and expandPlaylist.
     */
    private static final String FILES_PATH = "Audio218328/playlist_696646_540217_218328";
    /**
     * Cache file the cache service is pointed at on connection.
     */
    private static final String CACHE_FILENAME = "Audio218328_cache.dat";
    private static final String PREFERENCES_FILE = "com.mivorio.dev540217.app696646.AudioActivity";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int. It is the maximum
     * playlist age handed to the LOAD action.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 24*60*60*1000;
    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: the info dialog, and the
     * indeterminate progress dialog shown while its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each of the first four flags gates both adding its context-menu entry and acting on it in
     * onContextItemSelected. shareInActionBar decides whether the share options item is pinned to
     * the action bar or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the blink runnable applies next. It flips after each tick, so the current-time
     * label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time label while playback is paused. Callers stop it and force the label
     * visible on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Handler bound to the thread that creates the activity; the metadata code posts its UI work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second for the position and writes it to the seek bar and the
     * current-time label. It reposts itself only while the service reports playing, so it stops on
     * its own after a pause or stop. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // -1 means the service has no position, and the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id the playlist position; onContextItemSelected
     * decodes both. Menu.FIRST is 1, so ringtone, notification and alarm use groups 1, 2 and 3,
     * matching the setting codes carried through the permission chain. Share uses group 4 and
     * track info group 6.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets a generic header and the sound and share entries, but no
            // track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices that hasTelephony accepts.
            if (ringtoneAllowed && hasTelephony())
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code for the system write-settings screen. onActivityResult matches it through
     * ACTIVITY_SET_RINGTONE_RESULT, which has the same value, 50.
     */
    private static final int SET_RINGTONE_RESULT = 50;

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999", with a link, gives
     * "Song (A, 1999) <uri>". An empty title falls back to the bare URI. A null item or an empty
     * label gives an empty string.
     */
    private String getTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            // Only a non-empty title gets the descriptive form; otherwise the URI alone is used.
            if (item.title != null && item.title.length() > 0) {
                label = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis lists whichever of artist, album and year are present, separated
                // by commas. Example: no artist, album "B" and year "2001" give "Song (B, 2001)";
                // a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum)
                            label += (", " + album);
                        if (hasYear)
                            label += (", " + year);
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear)
                            label += (", " + year);
                    } else
                        label += year;
                    label += ")";
                }
                // The URI is appended after a space only when the item reports that it should be
                // shown.
                if (item.showsUrl()) {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                label = item.uri;
        }

        // A non-empty label is wrapped in the listening_to format string. Callers test for the
        // empty result and substitute a generic label.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of the set-as-sound chain, reached once write-settings access is available. It
     * records the request and then takes one of three paths. It shows a rationale dialog, or it
     * asks for storage permission with the setting (1, 2 or 3) as request code so that
     * onRequestPermissionsResult can map it back, or, when storage permission is already held, it
     * sets the sound at once.
     */
    private void requestRingtonePermission(final int setting, final int audioItemIndex) {
        pendingPermissionRequest = setting;
        pendingPermissionType = audioItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals setting here, so the
                                // request code carries the same 1–3 value.
                                ActivityCompat.requestPermissions(Audio218328.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending pair, so a later
                                // permission result cannot act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setting);
            }
        }
        else {
            // Permission is already held: the setting is mapped to its RingtoneManager type and
            // the pending pair is cleared, since no callback will follow.
            switch (setting) {
                case 1:
                    setTrackAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds
     * under the MAX_AGE_MILLISECS extra. The outcome comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.LOAD",
                null, Audio218328.this, Audio218328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Entry point for the metadata results. It clears the fetch fields at once, then posts the
     * dialog work to the handler. The posted work drops the progress dialog, composes the info
     * text and shows DIALOG_TRACK_INFO, which onPrepareDialog fills from the fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only that object or null
                    // takes the plain branch. With a song title, the dialog title becomes the item
                    // title, a blank line, then the song title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0)
                            trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackTitle = item.title;
                        // Listener statistics go into the trackUrl field, which the dialog shows
                        // in its shoutcast section. The text is an online/offline line, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackUrl = metadata.online != 0 ? getString(R.string.metadata_status_online) + newLine
                                : getString(R.string.metadata_status_offline) + newLine;
                        trackUrl += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        trackUrl += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        trackUrl += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        trackUrl += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackUrl = "";
                    }
                    // Artist, album and genre are blanked so that onPrepareDialog hides their
                    // sections; the description comes from the playlist item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackGenre = "";
                    trackDescription = item.description;
                    // Each new track opens the dialog at the top.
                    trackInfoScrollY = 0;
                    trackDialogRequested = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished fetch no longer needs cancelling.
     */
    static void clearTrackInfo(Audio218328 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void prepareTrackInfoDialog(Audio218328 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Background pass that brings the cache service's records into line with the playlist and the
     * player. It clears stale downloaded flags, starts queued auto downloads, resets stale playing
     * states and marks the current track's state. The activity field is read without a null check,
     * so it must be set before execute. The pass returns whether anything changed, so that
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218328 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean saveRefreshNeeded = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Settings are read once per run, not once per item.
                boolean allowCaching = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying =  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, isSameAs compares each item with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so the cancel in onStop ends
                        // the loop early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only while caching is allowed and
                                    // the cached file exists on disk.
                                    if (!allowCaching || !activity.isFileCached(path)) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        saveRefreshNeeded = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded automatically only with auto
                                // download on, and never for live streams or for items that are
                                // not downloadable.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !itemIsPlaying) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        saveRefreshNeeded = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This step runs even for items
                            // that have no cache record.
                            if (isPlaylistPlaying && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        saveRefreshNeeded = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        saveRefreshNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    saveRefreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded && (!allowCaching || !activity.isFileCached(path))) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    saveRefreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            return saveRefreshNeeded;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed. The list is redrawn only when the run
            // was not cancelled and changed something.
            boolean saveRefreshNeeded = (Boolean)result;
            if (!isCancelled() && saveRefreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Binding to the playback service. On connect it takes the service object from the binder,
     * refreshes the seek bar, and resumes blinking if the service is paused on this playlist. It
     * then reconciles the two playlists and repaints the shuffle and repeat indicators from the
     * saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and its serviceRef is dereferenced to reach the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                //Make sure that the playlist in the service matches the current playlist, or else set the
                //service playlist to the current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending refresh starts the first track once the service is available.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
    };

    /**
     * Binding to the cache service. On connect, the service is pointed at CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the bound flag and the track info loader.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * True only when the cache service is present, the path is non-empty, and the file the service
     * maps the path to exists.
     */
    private boolean isFileCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. Both callers assign the field before calling, so this.playlist is the parameter
     * itself here. If the service had no playlist, the new one is handed over directly. If the old
     * one differs and is not the same playlist, the method returns without touching the service;
     * otherwise the current index is carried over.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.beginTransfer();
                //Carry the service's current track over to the new playlist
                if (!oldPlaylist.isEqualTo((Object) this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist))
                        return;
                    // The old index is kept only if its item is still the service's current item.
                    // Otherwise that item is looked up in the new list with indexOf, and then by
                    // its URI. Example: the old index is 3, but the playing track sits at 5 in the
                    // new list, so indexOf yields 5 and 5 becomes the current index.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        currentTrack = (audioItem != null) ? playlist.indexOf(audioItem) : -1;
                        if (currentTrack == -1 && audioItem != null)
                            currentTrack = playlist.indexOfUri(audioItem.uri);
                    }
                    // An index of -1 or an out-of-range index leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }

                // The new list takes over the service's playback state.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL, like any other
     * value, resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleMarker = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMarker != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleMarker.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMarker.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the activity's playlist, then the service's copy. The service copy is reshuffled
     * only when hasSameOrder reports that its order differs from this playlist's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode name is persisted with commit, which writes synchronously. getSavedShuffleMode
        // reads it back for the indicator, the menu checks and the button toggle.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so show no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved mode and defaults to SEQUENTIAL. ShuffleMode.valueOf never returns null, so
     * the fallback below runs only when getSharedPreferences returns null. A stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint, with the repeat and repeat-one icons. OFF uses
     * the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatMarker = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMarker != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMarker.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatMarker.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatMarker.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMarker.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist separately. It then repaints
     * the indicator, persists the name with commit, and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as getSavedShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Records the first fully visible row, along with the playlist's playback state and current
     * index, in the activity's own getPreferences file, which is separate from PREFERENCES_FILE.
     * When no row is fully visible the result -1 is stored as 0. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is this playlist. Broadcast handling, enabling the seek bar
     * and the routing of prev/next all depend on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Last step of the set-as-sound chain. It needs mounted external storage, a playlist with a
     * valid index, and a track that is not a live stream; a ringtone also needs telephony. On
     * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type. Each failure shows its own long toast.
     */
    private void setTrackAsSound(final int audioItemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(audioItemIndex))
                    audioItem = playlist.getItem(audioItemIndex);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds pass without telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yields "audio_event", that is "Audio_event" lowercased.
     */
    private static String getAnalyticsEvent() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Only the three RingtoneManager types used by setTrackAsSound are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName (int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Each view setter looks its view up on first use and caches it; a view that cannot be found
     * makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String status) {
        // statusText is updated even when the title view cannot be found, so the saved state keeps
        // the latest text.
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing is true and the
     * service is on this playlist. Example: with the service playing another playlist, hidePlay is
     * false, so play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlay = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * From API 23, writing system settings needs a separate grant; earlier releases always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * First step of the set-as-sound chain when write-settings access is missing. It records the
     * request, and on OK opens the system screen with request code 50. onActivityResult then
     * re-checks access and continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int setting, final int audioItemIndex) {
        pendingPermissionRequest = setting;
        pendingPermissionType = audioItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this package, so the settings screen opens on this
                        // app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                        startActivityForResult(intent, SET_RINGTONE_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private static boolean firstRun = true;

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Selects index in the activity's playlist. If the adapter has an item there and the service
     * exists, it hands the playlist to the service and sends the play action with the index in
     * TRACK_INDEX. recyclerView is dereferenced without a check, so this must run after onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio218328.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX",
                        index);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar fetch the
                // now-playing text again, because it sets the title only when that view is null.
                trackTitleView = null;
                boolean localServiceBound = serviceBound;
                // If the service is not yet bound, it is bound with the same intent, and the
                // connection callback refreshes the seek bar; otherwise the seek bar is refreshed
                // now.
                if (!localServiceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * When the menu exists, expands the refresh item's action view as a busy indicator. Otherwise
     * it sets startProgressWhenReady so that onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // The deferred flag is cleared in every case, so a later menu creation does not start the
        // indicator again.
        startProgressWhenReady = false;
    }

    /**
     * Receives the playback broadcasts registered in onStart. Every action is ignored unless the
     * service is playing this activity's playlist, so playback of another playlist leaves this
     * screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    // The extra holds an AudioService.PlaybackState constant name. valueOf throws
                    // IllegalArgumentException on any other string, so the sender must use these
                    // exact names.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: show the now-playing text and the pause button, stop
                        // blinking, and reset the position to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing: updateSeekBar sets the maximum and the position and restarts
                        // progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: show the play button and blink the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        // Stopped: reset the position and the buttons. onStop nulls seekBar, so it
                        // is looked up again. The title is cleared unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws every row.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped, unless the title already shows no_track. Example: stopped with
                    // title "X", new text "Y" leaves an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = Audio218328.this.getString(R.string.no_track);
                    else if (audioService != null) {
                        AudioService.PlaybackState audioServiceState = audioService.getState();
                        if (audioServiceState == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the saved modes, hand it to the service and redraw. LOADED also saves the playlist back
     * and EXPANDED ends the refresh indicator. NOT_LOADED starts an expansion, and ERROR ends the
     * indicator when the expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the field is replaced, so it compares the service's
                // playlist with the previous activity playlist. The service is updated if it had
                // no playlist or was on that one.
                boolean serviceShouldUpdate = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio218328.this.playlist));
                // The saved modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The playlist comes from the manager's static accessor, not from the intent.
                Playlist newPlaylist = Audio218328_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The adopted playlist is sent back through the manager's SAVE action.
                    savePlaylist();

                    // The new list is passed to the service again when the check above allowed it,
                    // whether or not applyPlaylist returned early.
                    if (serviceShouldUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Restores the seek bar, and the blinking if paused, for the new list.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built from resources by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceShouldUpdate = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio218328.this.playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio218328_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (serviceShouldUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops even if the manager returned no playlist.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status extra that is not a PlaylistStatus constant name is ignored.
                    // Only ERROR_EXPANDING changes the UI: it stops the refresh indicator started
                    // by expandPlaylist.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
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
     * Rebinds the seek bar to the service state, looking the view up on every call. The bar is
     * enabled only when this playlist is the service's. It then takes its maximum and position
     * from the service, restarts progressUpdater while playing, and installs the drag listener.
     * With another playlist playing, the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // A service with no track leaves the bar at 0 but still enabled.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Drags made by the user seek the service only while this playlist is active, but
                // the time label follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play/pause buttons follow the service here as well, since updateSeekBar runs
                // on connect, on start and on state changes.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the info dialog state and the UI flags that onCreate restores. The scroll offset is
     * read from the live ScrollView only while the dialog is requested.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", failedSourceId);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackDialogRequested);
        if (trackDialogRequested && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        // The genre field is stored under TrackInfoYear, and onCreate reads it back under the same
        // key.
        savedInstanceState.putString("TrackInfoYear", trackGenre);
        savedInstanceState.putString("TrackInfoShoutcast", trackUrl);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates the control panel stub, wires every button to onClick, and restores the saved
     * dialog and menu state. It then chooses the playlist source: the manager service when the
     * playlist is expandable, the resource arrays otherwise. If the manager is already loading or
     * expanding, nothing new is started and only the menu flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218328_activity_title);

        // Inflate the playback controls into their stub
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            vs.setInflatedId(-1);
            View v = vs.inflate();
            // If inflation yields no view, the stub is hidden.
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleMarker = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMarker != null)
            shuffleMarker.setOnClickListener(this);
        ImageButton repeatMarker = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMarker != null)
            repeatMarker.setOnClickListener(this);

        // recyclerView must exist here; later code such as playTrackAt dereferences it without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean downloadTrackInfo = false;
        if (savedInstanceState != null) {
            trackDialogRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            failedSourceId = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch and an open info dialog both count as track info to restore.
            downloadTrackInfo = trackInfoItem != null || trackDialogRequested;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackGenre = savedInstanceState.getString("TrackInfoYear");
            trackUrl = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status back in the title view at once.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;

        if (!Audio218328_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218328_track_types, R.array.Audio218328_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes MAX_PLAYLIST_AGE_MILLISECS on a normal start, and 0 when track info is
                // being restored.
                loadPlaylist(!trackDialogRequested && !downloadTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = FILES_PATH;
                expander = expander.addTracks(this, R.array.Audio218328_track_files, R.array.Audio218328_track_titles,
                        R.array.Audio218328_track_descriptions, R.array.Audio218328_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored ones stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218328_track_types, R.array.Audio218328_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets the refresh indicator.
            if (Audio218328_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 derives the colors from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Computes the foreground tint and the inactive indicator tint, then applies them to the
     * controls. -1 means the tint is derived from the toolbar_theme attribute; if that attribute
     * resolves to 0, the previous toolbarThemeColor is kept. Any other value is used as the tint
     * directly.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int r = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (r != 0)
                toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, r));
        }
        else toolbarThemeColor = swatchColor;

        // The inactive tint defaults to the foreground tint, and becomes the theme's secondary
        // color when the attribute resolves.
        shuffleRepeatTint = toolbarThemeColor;
        int r = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (r != 0)
            shuffleRepeatTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, r), toolbarThemeColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators are repainted through their update methods, so each uses the tint that
        // matches the saved mode.
        if (iv != null)
            updateShuffleIndicator(getSavedShuffleMode());
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            updateRepeatIndicator(getSavedRepeatMode());
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service. A playlist
     * built here without tracks, carrying the id, expand mode, saved modes and class name, goes in
     * through the manager's static setter. The resource ids and file name go in the intent, with
     * SAVE_AFTER_EXPANDING set. The refresh indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio218328_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = FILES_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio218328_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218328_track_files);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218328_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218328_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218328_track_types);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then restores the
     * scroll position that savePlaybackState stored. When a refresh is pending, it starts track 0
     * if the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218328));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always starts track 0, while a
                // paused one does so only when it holds another playlist. In every case the
                // pending flag is cleared.
                if (audioService.isStopped() ||  audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Binds to the player with the START action unless a bind is in progress or done. It registers
     * the playback, ringtone and playlist-manager receivers, each only if not already registered,
     * and refreshes the seek bar. onStop undoes each step, so they repeat on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayerType(this);

        boolean localServiceBound = serviceBound;
        if (!localServiceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with the tag "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is busy saving or expanding.
        if (playlistExpandable && !Audio218328_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress; both flags are cleared so that
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        if (blinkTask != null)
            blinkTask.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Dropping the cached title view and seek bar forces fresh lookups; the null title view
        // also makes updateSeekBar reload the now-playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent is sent;
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.SAVE",
                null, this, Audio218328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio218328_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private final static int ACTIVITY_SET_RINGTONE_RESULT = 50;

    /**
     * Return from the write-settings screen. If access was granted and a request is pending, the
     * chain continues with the storage permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_SET_RINGTONE_RESULT:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingPermissionRequest,
                                pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 are the settings passed from requestRingtonePermission, and
     * pendingPermissionType supplies the track index. A denial or an empty result does nothing,
     * and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
        // expansion, SAVED starts a load with the one-day age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio218328_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches the control panel buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop send the service's actions. Prev and
     * next go through the service only when it is on this playlist; otherwise they move the local
     * cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int controlId = v.getId();

            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio218328.this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio218328.this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio218328.this, audioService.getClass());
                    startService(intent);
                }
            } else if (controlId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null, Audio218328.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (controlId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null, Audio218328.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (controlId == R.id.indicator_shuffle) {
                // The shuffle button toggles on the saved mode, not on the playlist's field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from failedSourceId, and false for null. Example: with
     * failedSourceId null, any non-null URI is accepted.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(failedSourceId);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so that
     * onPrepareDialog can fill it, and both OK and cancel clear trackDialogRequested. Cancelling
     * the progress dialog cancels a running fetch and removes the dialog, so the next showDialog
     * creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                trackDialogRequested = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackDialogRequested = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins the share item to the action bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A refresh indicator requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio items from the saved preferences each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(getSavedShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null)
                    shuffleModeMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatId);
                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the playlist position and the group id the action. Groups 1–3 start the sound
     * chain at the write-settings check; 4 shares; 6 opens the info fetch; 11 and 12 download with
     * and without autoplay; 13 cancels a download. 14 and 15 play; 16 and 17 pause or stop the
     * current track; 18 rewinds it and resets its cache size; 19 deletes its cached file. Item id
     * -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    // The allow flag is checked here as well as when the menu was built.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareText = getTrackLabel(audioItem);
                                // An empty label falls back to the generic listening_to text with
                                // the player label.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                          ColorUtils.getLabel(this, playerType));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is set before showDialog because onPrepareDialog for the
                            // progress dialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable, non-live items are downloaded. Without a bound cache
                        // service, the request goes out as an intent with AUTOPLAY set to true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                     break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                    playTrackAt(itemIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only when the row is the current track of the playlist the
                        // service is playing; stop in the next group follows the same rule.
                        if (isPlaylistPlaying && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio218328.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, Audio218328.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean resetComplete = false;
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        // The current track is also rewound to 0. In both branches the cache size
                        // for its URI is set to 0 when the cache service is present, and the rows
                        // redraw when either branch ran.
                        if (isPlaylistPlaying && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                            resetComplete = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                            resetComplete = true;
                        }
                        if (resetComplete) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Delete goes to the bound service or, without one, out as a DELETE
                            // intent.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Handles the options items. Anything left with result false is passed to super; that includes
     * the shuffle items, and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio218328.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                String sendText = "";
                // Share prefers the service's now-playing text, skipping the no_track text, with
                // the URI added when the item shows it. Otherwise it uses the label of the
                // playlist's current item, and failing that the generic label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        sendText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (sendText.length() > 0)
                            sendText += " ";
                        sendText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    sendText = getTrackLabel(audioItem);
                }

                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, ColorUtils.getLabel(this, playerType));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView can restore it
                // after the expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result =  true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before they show. For the info dialog, each section's heading,
     * divider and text are hidden when its field is empty and shown otherwise; the genre field
     * fills the year section and trackUrl fills the shoutcast section. For the progress dialog it
     * starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackDialogRequested && trackInfoView != null) {
                TextView titleTv = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTv != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackTitle != null && trackTitle.length() > 0)
                        titleTv.setText(trackTitle);
                    else
                        titleTv.setText(getString(R.string.track_has_no_title));
                }

                View headingV = trackInfoView.findViewById(R.id.artist_heading);
                View lineV = trackInfoView.findViewById(R.id.artist_line);
                titleTv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() == 0) {
                    if (headingV != null)
                        headingV.setVisibility(View.GONE);
                    if (lineV != null)
                        lineV.setVisibility(View.GONE);
                    if (titleTv != null)
                        titleTv.setVisibility(View.GONE);
                }
                else {
                    if (headingV != null)
                        headingV.setVisibility(View.VISIBLE);
                    if (lineV != null)
                        lineV.setVisibility(View.VISIBLE);
                    if (titleTv != null) {
                        titleTv.setText(trackArtist);
                        titleTv.setVisibility(View.VISIBLE);
                    }
                }

                headingV = trackInfoView.findViewById(R.id.album_heading);
                lineV = trackInfoView.findViewById(R.id.album_line);
                titleTv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() == 0) {
                    if (headingV != null)
                        headingV.setVisibility(View.GONE);
                    if (lineV != null)
                        lineV.setVisibility(View.GONE);
                    if (titleTv != null)
                        titleTv.setVisibility(View.GONE);
                }
                else {
                    if (headingV != null)
                        headingV.setVisibility(View.VISIBLE);
                    if (lineV != null)
                        lineV.setVisibility(View.VISIBLE);
                    if (titleTv != null) {
                        titleTv.setText(trackAlbum);
                        titleTv.setVisibility(View.VISIBLE);
                    }
                }

                headingV = trackInfoView.findViewById(R.id.year_heading);
                lineV = trackInfoView.findViewById(R.id.year_line);
                titleTv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackGenre == null || trackGenre.length() == 0) {
                    if (headingV != null)
                        headingV.setVisibility(View.GONE);
                    if (lineV != null)
                        lineV.setVisibility(View.GONE);
                    if (titleTv != null)
                        titleTv.setVisibility(View.GONE);
                }
                else {
                    if (headingV != null)
                        headingV.setVisibility(View.VISIBLE);
                    if (lineV != null)
                        lineV.setVisibility(View.VISIBLE);
                    if (titleTv != null) {
                        titleTv.setText(trackGenre);
                        titleTv.setVisibility(View.VISIBLE);
                    }
                }

                headingV = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineV = trackInfoView.findViewById(R.id.shoutcast_line);
                titleTv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackUrl == null || trackUrl.length() == 0) {
                    if (headingV != null)
                        headingV.setVisibility(View.GONE);
                    if (lineV != null)
                        lineV.setVisibility(View.GONE);
                    if (titleTv != null)
                        titleTv.setVisibility(View.GONE);
                }
                else {
                    if (headingV != null)
                        headingV.setVisibility(View.VISIBLE);
                    if (lineV != null)
                        lineV.setVisibility(View.VISIBLE);
                    if (titleTv != null) {
                        titleTv.setText(trackUrl);
                        titleTv.setVisibility(View.VISIBLE);
                    }
                }

                headingV = trackInfoView.findViewById(R.id.description_heading);
                lineV = trackInfoView.findViewById(R.id.description_line);
                titleTv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() == 0) {
                    if (headingV != null)
                        headingV.setVisibility(View.GONE);
                    if (lineV != null)
                        lineV.setVisibility(View.GONE);
                    if (titleTv != null)
                        titleTv.setVisibility(View.GONE);
                }
                else {
                    if (headingV != null)
                        headingV.setVisibility(View.VISIBLE);
                    if (lineV != null)
                        lineV.setVisibility(View.VISIBLE);
                    if (titleTv != null) {
                        titleTv.setText(trackDescription);
                        titleTv.setVisibility(View.VISIBLE);
                        final ScrollView scrollv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollv != null) {
                            // The scroll is posted so that it runs after the ScrollView has laid
                            // out the new text; it happens only when a description exists.
                            scrollv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing runs on every showDialog, so each showing of the progress dialog starts a
            // new fetch.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried through AudioLoader unless its URI matches
                // failedSourceId. In that case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // The listener is built with this activity and the item. The task is kept
                        // in trackInfoTask so that cancelling the progress dialog can stop it.
                        AudioLoader.ResultListener listener = new Audio218328$16(this, item);
                        AudioLoader task = new AudioLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else showTrackInfo(item, TrackMetadata.empty());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio218328$17(this, item);
                    // Asset tracks are opened from the app's assets, with the playlist folder
                    // prefixed when one is set. Example: folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch fields are cleared and a
                            // runnable built with this activity and the item is posted to the
                            // handler.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio218328$18(this, item));
                            }
                        }
                    }
                    else {
                        // Other non-live tracks are read by StreamInfoTask from their URI.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, a runnable built with this activity is posted instead.
                if (handler != null)
                    handler.post(new Audio218328$19(this));
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarThemeColor) {
        // -1 means no swatch, so the panel background is left alone. The color passed in goes to
        // applyColorTheme, where -1 again means it is derived from the toolbar theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlPanelLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanelLayout != null) {
                controlPanelLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(toolbarThemeColor);
    }
}
