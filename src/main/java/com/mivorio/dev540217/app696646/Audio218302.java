/*
 * Shows a track playlist, binds to a playback service and drives it with intents, keeping the seek
 * bar, times, title and play or pause buttons in step with the service. Playback state reaches the
 * screen through broadcasts and through a one-second poll that runs while the service plays. A
 * track can be set as ringtone, notification or alarm sound once permissions are granted, and can
 * be shared or shown in a track-info dialog. The playlist is either built at once from resource
 * arrays, or loaded and expanded by a playlist manager service that reports back by broadcast.
 * onCreate builds the views and playlist, onStart binds the service and registers the receivers,
 * onServiceConnected merges the two playlists, and onStop saves the playlist and undoes the
 * bindings. Shuffle and repeat modes are stored in shared preferences and read back wherever a
 * mode is needed.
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

/**
 * The activity is its own click, track-click and track-context-menu listener, so buttons and the
 * playlist adapter all call back into this instance.
 */
public class Audio218302 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it. It
     * differs from the permission request codes 1 to 3, so the two kinds of result cannot be
     * confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String EVENT_LABEL = "Audio";
    /**
     * One file name is passed to the manager service for load, expand and save, so all three act
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio218302_playlist.json";

    private static boolean defaultEnabled = true;
    /**
     * Colour passed to ColorUtils.getLabel to build the share text when no track text can be
     * formed.
     */
    int fallbackColor = -1;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, holds a set-as-sound request while permission dialogs and
     * the settings screen are open. The value is the menu group code 1, 2 or 3, not a
     * RingtoneManager constant. -1 means nothing is pending, and each way a request ends resets
     * both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance when
     * both are the same playlist, and the manager receiver replaces it after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    private Toast toast = null;
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Starting tint for the controls, used until applyToolbarTheme replaces it. onCreate runs that
     * method before any indicator is drawn.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarTheme derives it
     * from accentColor.
     */
    private int shuffleRepeatTint = -536870913;

    /**
     * Only onServiceConnected sets this to true, and onStop or a disconnect clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bindService call has been made but may not have connected yet. onStart then skips
     * a second bind, and onStop unbinds when either flag is set.
     */
    private boolean serviceStarted = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnMenu = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being built, so runnables posted here run on the UI thread.
     * Worker-thread callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheStatusTask cacheCheckTask;
    private boolean cacheBound;

    // Track info
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URL that track-info fetching is compared against in isNewHtml. A live stream whose URL
     * equals it gets empty metadata instead of a new fetch. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * The running track-info load. Cancelled from the progress dialog, from onDestroy, and cleared
     * when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being fetched. It is kept in the saved state, so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    private AudioCacheStore trackInfoLoader;

    /**
     * True when the track resources need expansion by the manager service. It selects between
     * loading the stored playlist and building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When set and both playlist and service are present, track 0 is played once and the flag is
     * cleared.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Poll that copies the service position to the seek bar and current-time label. It reposts
     * itself every 1000 ms only while the service reports playing, so the chain ends by itself on
     * pause or stop. A position of -1 means the service has none and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioService audioService;

    /**
     * Looks the seek bar up again on each call, because onStop drops the reference. The bar is
     * disabled when there is no service or the service plays another playlist. Otherwise the
     * method sets the maximum to the duration, fills both time labels, starts the poll if playing,
     * installs the drag listener and updates the buttons. It runs from onStart, on service
     * connection, after playTrack when already bound, after a playlist load and on each Playing
     * broadcast.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist())
                seekBar.setEnabled(false);
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only while no title view is cached.
                    // playTrack and onStop drop the view, so the next bind shows the new track's
                    // text.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows as 0:00, like a missing position.
                    int dur = audioService.getDuration();
                    if (dur != -1)
                        setTotalTime(TimeFormatter.format(dur));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user get here, because the poll's setProgress calls
                        // report fromUser false. The label follows the drag in every case, but the
                        // service seeks only while it plays this activity's playlist.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist())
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

                // Update buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The view is found on first use and cached; onStop does not reset this one.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index current in the activity playlist, takes the item from the adapter, hands the
     * playlist to the service and sends a play intent carrying the index. Nothing happens when the
     * adapter has no item there or no service is connected. recyclerView must already exist, which
     * onCreate ensures.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Start index 0 and autoplay off are set before every play, pause and stop request
            // this class sends. The track to play travels in the TRACK_INDEX extra instead.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next bindSeekBar read the new track's
            // now-playing text.
            trackTitleView = null;

            // If not bound yet, the play intent is reused to bind. serviceStarted records the
            // pending bind, so onStart will not bind twice before the connection arrives.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                bindSeekBar();
        }
    }

    /**
     * Connection for the playback service. On connect it stores the service and refreshes the seek
     * bar. It then merges playlists: an empty service gets this playlist without autoplay, and a
     * service already on the same playlist lends its instance to the activity and adapter, so both
     * share one current index and state. A pending autoplay and the persisted shuffle and repeat
     * modes are applied last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service is read through its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            bindSeekBar();

            // Start title blinking
            if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlayingPlaylist()) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as nothing playing, so this list can be
                // handed over without interrupting anything.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing playing, set to use playlist and don't resume
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service also using our playlist, sync 'em up
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Connection for the cache service. On connect it selects the cache data file; on disconnect
     * it drops the flag and the track-info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this activity's own cache file right after
            // connecting.
            cacheService.selectFile("Audio218302_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }

    };

    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused. Callers that stop it also set the label visible, so it is
     * never left hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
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
     * Shows exactly one of the play and pause buttons. Pause is shown only when playing is true
     * and the service is on this playlist. For example, a service playing another activity's list
     * leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerActive = playing && isServicePlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playerActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * From API 23 (M) writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite. Earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * The text is stored in statusText even if the view is missing. Saved state and the Stopped
     * handling compare against the last text set.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Applies the mode to the activity playlist and shuffles it when the mode is SHUFFLE. The
     * service playlist gets the same mode, but is shuffled again only when its order differs from
     * the activity's. A shared or matching list is therefore not shuffled twice, and the two keep
     * the same order. The mode is then drawn, persisted and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name. loadShuffleMode parses it with valueOf, so
                // renaming a constant makes older stored values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. Every other mode resets the
     * shuffle drawable and uses the off tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, redraws the indicator and persists
     * the mode under REPEAT_MODE. The toast appears only for non-empty text, so menu paths that
     * pass null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * ONE_TRACK uses the repeat-one icon in the accent colour, and ALL_TRACKS uses the plain
     * repeat icon in the accent colour. OFF and any other value use the plain icon in the off
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A negative index, which the adapter may report for a row with no position, is ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * With EVENT_LABEL "Audio" this returns "audio_event".
     */
    private static String getEventAction() {
        return EVENT_LABEL.toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the stored playlist if it is no older than maxAgeMillis.
     * The answer arrives as PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.action.LOAD", null, this, Audio218302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an empty playlist with id, modes and class name as the manager's current playlist,
     * then sends the resource array ids so the service can fill it and save it afterwards.
     * Completion arrives as PLAYLIST_EXPANDED. The refresh spinner starts now and is hidden when
     * that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218302_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist directly, so both routes produce a
        // playlist with the same id.
        builder.playlistId = "Audio218302/playlist_696646_540217_218302";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio218302_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218302_track_files);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218302_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218302_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218302_track_types);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is placed with the manager before the save request is sent, so the request
     * refers to the current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.action.SAVE", null, this, Audio218302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio218302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved under "listIndex" by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218302));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Autoplay the first track if requested.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track is started only when the service is stopped, or paused on a
                // different playlist. A paused session of this same playlist is left for the user
                // to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index.
     * NO_POSITION, for example on an empty list or when no row fits fully on screen, is stored as
     * row 0. Nothing is written if the layout manager does not exist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * ringtoneType here is a RingtoneManager TYPE_ constant, which getSoundTypeName needs for the
     * error messages. The request is refused, with a toast, when external storage is not mounted,
     * there is no playlist, the index is invalid, the item is a live stream, or a ringtone is
     * asked for on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Example: title "Intro", artist "Band", album "Live" and a URL give "Intro (Band, Live) "
     * followed by the URL. Without a title only the URL is used, and with neither an empty text.
     * A non-empty text goes into the listening_to string; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold the present fields in artist, album, year order, joined by
                // ", ". For example, title "Intro" with only year "1999" gives "Intro (1999)".
                // Title "Intro" with album "Live" and year "1999" gives "Intro (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear)
                        text += year;
                    text += ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
            else
                text = "";

        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns false only for PHONE_TYPE_NONE, such as a Wi-Fi-only tablet. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * ringtoneType is the menu group code 1, 2 or 3. The switch maps it to the RingtoneManager
     * type, and the code is also used as the permission request code, so
     * onRequestPermissionsResult can map the grant back. If storage permission is already granted
     * the sound is set at once and the pending request is cleared. Otherwise the user sees an
     * explanation dialog first, or is asked directly.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingRingtoneType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType when
                                        // OK is pressed, which still holds the group code stored
                                        // above.
                                        ActivityCompat.requestPermissions(Audio218302.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    // default falls through to the negative case, so any button
                                    // other than OK clears the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Permission not requested yet, ask now.
                ActivityCompat.requestPermissions(Audio218302.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * The write-settings grant can only be given on the system settings screen. OK opens that
     * screen for this package, and the outcome is handled in onActivityResult. Cancel, back or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app696646"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The result code is not used; the grant is checked again with canWriteSettings. If granted,
     * the pending request moves on to the storage permission step, completing the chain write
     * settings, then storage, then setAsSound.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each entry's group id encodes the action and its item id the track index;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. The ringtone entry also needs telephony, and nothing is added for an
     * invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone needs a phone, so devices without telephony never see this entry.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The menu item id is the track index and the group id selects the action. Every known group
     * returns true even when its action was refused or skipped, so the superclass sees only
     * unknown groups and index -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        AudioItem item;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // The allowed flag is checked again at selection. The write-settings grant is
                    // requested first because it comes before the storage step in the permission
                    // chain.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // An item with neither title nor URL gives empty text, which is
                                // replaced by the colour label.
                                String listeningText = buildListeningText(item);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                // Stores the item and shows the progress dialog 3; onPrepareDialog for id 3 starts
                // the actual load.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Downloads with autoplay, either by calling the connected cache service or,
                // without a connection, by starting the cache service with a DOWNLOAD intent. Live
                // streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.downloadAudio(item.uri, false, true);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // The same download as group 11 but without autoplay.
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.downloadAudio(item.uri, false, false);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // A download can be cancelled only through a connected cache service; otherwise
                // nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pauses only when the chosen row is the service's current track in the same
                // playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stops under the same current-track condition as the pause in group 16.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                // For the playing track, seeks to 0. With a connected cache service the track's
                // cached size is set to 0 whether or not it is playing. The list is redrawn only
                // if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        boolean restarted = false;
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setSize(playlist.getUri(trackIndex), 0);
                            restarted = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly when the cache service is connected, otherwise
                // through a DELETE intent that starts it.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled ||  super.onContextItemSelected(menuItem);
    }

    /**
     * A color of -1 means no explicit colour: the accent comes from the toolbar theme's
     * foreground, and keeps its previous value when the theme attribute is missing. The off tint
     * is the theme's secondary colour, with the accent as fallback. All control views are tinted,
     * and the indicators are redrawn so they pick up the new tints.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
        } else
            accentColor = color;

        // Shuffle and repeat indicators in an off mode use the accent colour unless the toolbar
        // theme provides its own colour.
        shuffleRepeatTint = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            shuffleRepeatTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            updateShuffleIndicator(loadShuffleMode());
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            updateRepeatIndicator(loadRepeatMode());
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218302_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop are forwarded only when a service is connected. Previous and next
     * go to the service while it plays this playlist. Otherwise they only move the selection in
     * the activity playlist and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent i;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        i.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                        startService(i);
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The current mode is read from preferences, so the toggle follows the
                    // persisted state rather than either playlist.
                    Playlist.ShuffleMode shufflePlayItem = loadShuffleMode();
                    if (shufflePlayItem == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each
                    // step.
                    Playlist.RepeatMode repeatPlayItem = loadRepeatMode();
                    switch (repeatPlayItem) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A swatchColor of -1 leaves the controls' background unchanged. The fallbackColor parameter
     * goes to applyToolbarTheme, where -1 selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(fallbackColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218302_activity_title);

        // The controls stub is inflated before any button lookup below, because the buttons exist
        // only after inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Set custom buttons click listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton indicator = (ImageButton) findViewById(R.id.prev);
        if (indicator != null)
            indicator.setOnClickListener(this);
        indicator = (ImageButton) findViewById(R.id.next);
        if (indicator != null)
            indicator.setOnClickListener(this);

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setOnClickListener(this);

        // The list view must be in the layout, since it is used without a null check here and
        // later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean cacheTrackInfoAvailable = false;

        // These keys must match the ones written in onSaveInstanceState. A restored trackInfoItem
        // marks a fetch that was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                cacheTrackInfoAvailable = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is still expanding, for example when the activity is recreated
        // mid-expansion, nothing is loaded or built here. The PLAYLIST_EXPANDED broadcast supplies
        // the playlist, and the flags are computed only on a fresh start so restored values are
        // kept.
        refreshPending = false;
        if (Audio218302_PlaylistManager.isExpanding(this)) {
            // Don't load or save a playlist until expanding is finished!
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218302_track_types, R.array.Audio218302_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio218302_PlaylistManager.isExpanding(this)) {
                // Expanding the playlist, keep the spinning refresh action
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded from storage. The accepted age is 24 * 3600 * 1000
            // = 86,400,000 ms, or 0 when a track-info dialog was showing or loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218302_track_types, R.array.Audio218302_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean showingPopover = showingTrackInfo || cacheTrackInfoAvailable;
                // If last expanded recently enough, take it, otherwise expand it now.
                loadPlaylist(showingPopover ? 0L : 24L * 3600L * 1000L);
            } else {
                // Without expansion the playlist is built synchronously from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio218302/playlist_696646_540217_218302";
                builder = builder.addTracks(this, R.array.Audio218302_track_files, R.array.Audio218302_track_titles, R.array.Audio218302_track_descriptions, R.array.Audio218302_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme-derived colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Cancelling the info task keeps it from calling back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scroll position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on restart. EXPANDED status triggers a new
     * expansion, and SAVED a reload accepting a day-old copy; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio218302_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 3600L * 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live from the dialog's scroll view, and only while the info
        // dialog is showing.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless a bind is already in place or pending. It then registers
     * receivers for service state, ringtone results and playlist manager results, each only if not
     * yet registered. All three are unregistered in onStop. bindSeekBar runs last and disables the
     * bar if no service is connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        bindSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels cache work, unbinds, unregisters receivers and stops blinking with the time
        // label left visible. Cached views are dropped so the next onStart looks them up again,
        // and the spinner is hidden.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio218302_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Disconnect service
        if (serviceBound || serviceStarted) {
            // A requested but unconnected binding is also released, since bindService was called
            // either way.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (titleBlinker != null)
            titleBlinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu does not exist yet, the
     * request is stored in progressWhenReady.
     */
    private void showRefreshAction() {
        // Start the refresh action's progress, or defer it until the menu item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    private void hideRefreshAction() {
        // Stop the refresh action's progress.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * The share item is pinned to the action bar or removed, depending on shareOnMenu. The refresh
     * item is kept only when needRefresh is set, and a spinner request made before the menu
     * existed is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the info dialog each time it is shown. Every optional field (artist, album,
        // year, stream details, description) shows its heading, separator and text only when
        // non-empty and hides all three otherwise. An empty title shows the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoArtist);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoAlbum);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoYear);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoShoutcast);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because scrollTo before the new text is laid
                            // out would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Id 3 starts the load while the progress dialog is visible. A live stream is fetched
            // only when its URL differs from lastBadHtml, otherwise empty metadata is shown at
            // once. Other items read their information either from an asset file or from the URI
            // in the background.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    if (isNewHtml(url)) {
                        trackInfoItem = item;
                        AudioLoader task = new AudioLoader(new Audio218302$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else
                        showTrackInfo(item, TrackMetadata.empty());
                } else {
                    trackInfoItem = item;
                    Audio218302$17 callbacks = new Audio218302$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // The playlist folder prefixes the asset path: folder "sounds" and URI
                            // "a.mp3" give "sounds/a.mp3". A null or empty folder leaves the URI
                            // unchanged.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                // Post the error to the UI thread
                                handler.post(new Audio218302$18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item, nothing we can do.
                if (handler != null) {
                    handler.post(new Audio218302$19(this));
                }
            }

        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and for saving the
     * scroll. OK or cancel clears showingTrackInfo, so the dialog is not restored after
     * recreation. Dialog 3 is an indeterminate progress dialog whose cancel aborts the running
     * load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) build a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The task fields are cleared at once, on whatever thread delivers the result, and the dialog
     * work is posted to the UI thread. There the progress dialog is removed, the fields are
     * rebuilt and dialog 2 is shown scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Post the data to the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The metadata is compared by reference with TrackMetadata.empty(). With real
                    // metadata and a stream song title, item "Radio" and song "Tune" give "Radio",
                    // a blank line, then "Tune". The listener and bitrate details are joined line
                    // by line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            String streamTitle = metadata.getSongTitle();
                            trackInfoTitle = item.title + nl + nl + streamTitle;
                        } else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = (
                                metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those rows stay hidden for results
                    // delivered here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Used by the track-info callbacks: the finished load no longer needs cancelling.
     */
    static void clearTrackInfo(Audio218302 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void refreshTrackInfoDialog(Audio218302 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them after the mode is
     * applied. Repeat items act only with a playlist. Refresh saves the list state and then
     * expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text, unless it is the no-track
            // placeholder, followed by the URL when the item shows one. Without a service track it
            // uses the activity playlist's current item, and with nothing at all the colour label.
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, title);
                    String url;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        url = currentItem.uri;
                        listeningText += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes. Any shuffle
     * mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int menuId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                    menuId = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int menuId;
                switch (mode) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a preferences object the stored name is parsed by valueOf, defaulting to SEQUENTIAL.
     * valueOf throws rather than returning null, so the fallback chain below applies only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme as loadShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1, 2 and 3 are the group codes used by requestStoragePermission. A grant sets
     * the pending track as ringtone, notification or alarm sound. The pending request is cleared
     * afterwards for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Turns a RingtoneManager type into its display label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The check that gates seeking, the previous and next routing, the button state and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The cache must know a path for the URL and the file must exist there; a null or empty URL
     * counts as not cached.
     */
    private boolean isFileCached(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                // When the service holds a different playlist object, the service's current track
                // is located in the new list. For example, if the service's track was at index 3
                // and expansion moved it to index 5, indexOf finds 5, and a URI match is tried
                // next. A different playlist id returns without handing over, so the service keeps
                // playing its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // Make sure the current position matches the service's current track.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // It's wrong, try to find the correct track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(currentItem.uri);
                            }
                        } else
                            currentIndex = -1;
                    }
                    if (pl.isValidIndex(currentIndex))
                        pl.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's playback state before the service receives it,
                // so both report the same state.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Walks the playlist in the background and aligns cache entries with playback. It returns
     * whether any entry changed, and onPostExecute then redraws the list. isCancelled is checked
     * on each track, so the cancel in onStop stops the walk early.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio218302 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean keepDownloaded = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {

                    boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An empty item when the service plays another list, so no row matches as
                    // current.
                    AudioItem currentItem = inPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        boolean cached = cacheService.contains(url);
                        if (cached) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // A downloaded flag is cleared when keeping downloads is off or
                                // the file is gone from the cache path.
                                if (!keepDownloaded || !isFileCached(url)) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries are downloaded, unless not
                            // downloadable or a live stream. Otherwise rows marked PLAYING or
                            // STREAMING that are not the service's current track are reset to
                            // STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.downloadAudio(item.uri, false, false);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!inPlaylist || !isCurrent)) {
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the service's current track gets past here; its state is PLAYING or
                        // STREAMING while playing, or PAUSED while paused.
                        if (!inPlaylist || !isCurrent)
                            continue;

                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean cached = cacheService.contains(url);
                        if (cached) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (!keepDownloaded || !isFileCached(url)) {
                                    cacheService.setDownloaded(url, false);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * syncQueue is computed before the playlist is replaced: true when the service has no playlist
     * or is on the same playlist. After LOADED or EXPANDED the persisted modes override the ones
     * in the delivered list, the service is synced and the list and indicators are redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the saved repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio218302_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded list back so the stored copy carries the modes applied
                    // above.
                    savePlaylist();

                    if (syncQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the new playlist is in place the seek bar is refreshed and, if the
                    // service is paused on it, blinking starts.
                    bindSeekBar();
                    if (audioService != null) {
                        // Start title blinking
                        if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old stored playlist leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist pl = Audio218302_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app696646.Audio218302.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; any other
                    // non-null string is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusExtra);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop spinning, if needed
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
     * Ignores every broadcast unless the service plays this playlist. The STATE extra must be a
     * PlaybackState constant name. Preparing shows the new title, the pause button and a zero
     * position. Playing rebinds the seek bar, picking up the new duration and restarting the poll.
     * Paused starts blinking. Stopped resets the position and buttons. List rows are redrawn after
     * every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop title blinking
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start title blinking
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            // Stop title blinking
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position defaults to 0 when the extra is absent.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder. Real text is blanked while the
                    // service is stopped and the title is not already the placeholder, so a stale
                    // title is not shown again.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // An error message is shown in the title's place.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One Toast object is reused, so quick repeated taps replace its text instead of queueing
     * several toasts; empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
