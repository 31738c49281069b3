/*
 * Runs an audio playlist screen: a track list with playback, seek, shuffle and repeat controls, a
 * per-track context menu, a track-info dialog and actions that make a track a ringtone,
 * notification or alarm sound. The playlist is built from resource arrays or, when they mark it
 * expandable, loaded, expanded and saved through Audio218322_PlaylistManager, whose replies arrive
 * as broadcasts. AudioService is bound in onStart and unbound in onStop; commands go to it as
 * startService intents and its state comes back as broadcasts. Shuffle and repeat modes live in
 * shared preferences. Track info flows from the context menu through a progress dialog and a
 * loader task to showTrackInfo.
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

/**
 * Acts as the click listener for every control button and as both PlaylistAdapter callbacks, so
 * row taps and row context menus all land in this activity; refreshList passes this activity to
 * the adapter for all three listener arguments.
 */
public class Audio218322 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * These three request codes do two jobs: they identify the storage permission request, and
     * onRequestPermissionsResult and requestStorageAndSetTone map each one to the RingtoneManager
     * tone type to set. REQUEST_WRITE_SETTINGS_PERMISSION is instead the request code for the
     * system write-settings screen, checked in onActivityResult.
     */
    protected static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    protected static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    protected static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu entries use these values as the group id and the row position as the item id,
     * so onContextItemSelected reads the action from getGroupId and the track from getItemId.
     * onCreateTrackContextMenu adds the track info, tone and share entries; onContextItemSelected
     * also has branches for the download, playback and cache values.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_STREAM = 12;
    private static final int MENU_REMOVE_DOWNLOAD = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESUME_FROM_BEGINNING = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id once and
     * onPrepareDialog refreshes it on every showDialog call.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view: captured in onSaveInstanceState while the
     * dialog shows, restored in onCreate (default 0), reapplied by a posted scrollTo in
     * onPrepareDialog and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections, written by showTrackInfo and read by onPrepareDialog; a
     * null or empty value hides that section's heading, line and text. All six survive recreation
     * through the saved-state bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    String statusText;

    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable
     * consults it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private PlayerType streamType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * fallbackColorIndex feeds ColorUtils.getLabel when a share text has no track label. The two
     * tint colours start at a fixed int and are replaced by applyToolbarColors during onCreate and
     * onToolbarSwatchReady before any indicator is drawn with them.
     */
    int fallbackColorIndex = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarBackgroundColor;

    /**
     * The activity's own playlist. It can be swapped for the service's instance when both describe
     * the same list, or for the one the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate resets it to
     * false.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs or when the refresh action is
     * removed. startProgressWhenReady remembers a refresh animation requested before that item
     * existed, so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager (load,
     * expand, save) or is built in onCreate; needRefreshAction decides whether the refresh action
     * stays in the options menu.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    // True while we are supposed to be showing the track info dialog.
    boolean showingTrackInfo;
    // The track we're requesting info for.
    AudioItem pendingTrackInfoItem;
    // If this isn't null, we're already getting info for an item.
    TrackInfoTask trackInfoTask;
    // Track info is not requested again for this URL.
    volatile String lastBadHtml;
    /**
     * Hold the tone request code and the row position between a permission prompt and its answer;
     * pendingPermissionType carries the position, not a tone type. -1 in either means nothing is
     * pending, and every end of the flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * One Toast reused by showToast so a new message replaces the shown one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * serviceBinding is set when bindService is called and serviceConnected when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * The tone entries in the context menu and their handlers are gated on these flags;
     * shareEnabled gates the context-menu share entry and shareMenuVisible the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore cacheSyncLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * blinkOn is the visibility the next blink tick applies to the current-time view; handler
     * posts work to the thread that created the activity.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /*
     * Hook up the player connection to the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, so calls below go straight to the
            // service object rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Redraws the seek bar, times and buttons now that the service can be queried; before
            // connection refreshPlaybackUi only disables the bar.
            refreshPlaybackUi();

            // If we're paused on this playlist, start the timer.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles playlists: an empty or missing service playlist receives this one; a
            // service playlist describing the same list replaces the local one so indices and
            // playback state match; a different, non-empty service playlist is left alone so
            // whatever it is playing continues.
            if (playlist != null && audioService != null) {
                Playlist c = audioService.getPlaylist();

                if (c == null || c.size() == 0) {
                    // If there's no current playlist in the service, set this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(c)) {
                    // If the playlists are similar, use the service's playlist.
                    playlist = c;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Set the playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(c);
                    }
                }
                // A play request recorded before the service connected is carried out now, once,
                // then cleared.
                if (pendingPlaylistRefresh) {
                    Audio218322.this.playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Refreshed after connection because getShuffleMode and getRepeatMode may fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service reads its state from the named data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            Audio218322.this.audioCacheService.loadCache("Audio218322_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Both cache references lose meaning once the service is gone, so the sync loader is
            // dropped too.
            cacheServiceBound = false;
            cacheSyncLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so one full on-and-off blink takes two ticks of the
                // timer.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then reposts itself every 1000 ms while the service
     * reports playing. The loop ends when playback stops, the service is gone or seekBar is null,
     * which onStop arranges by nulling it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update the progress bar.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // -1 means the service has no position; the text then reads "0:00". The bar's
                    // units are those of getPosition, matching the maximum taken from getDuration.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Without a playlist or with an out-of-range position the menu gets no entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The row position is passed as each entry's item id so onContextItemSelected can find
            // the track again.
            menu.setHeaderTitle(item.title);

            // Add a menu item to show track info.
            menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also requires telephony; see hasPhoneService for how a missing phone is
        // detected.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Play hands this playlist to the service and asks for the local current index, so a
        // cursor moved with prev/next while stopped decides the starting track.
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int play_index = playlist != null? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", play_index);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next are service commands; otherwise
            // only the local cursor moves and the rows are redrawn, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Go back one without playing it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advance playlist without playing the track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated like SHUFFLE and
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 means the entry did not come from a track row, so it goes to the base
        // class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        // Each group case marks the item handled even when its feature flag is off, so a disabled
        // action is consumed here rather than passed to the base class.
        switch (item.getGroupId()) {
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Tones need two permissions in order: the system write-settings grant first,
                    // then storage. Without the first, the flow starts with the write-settings
                    // prompt and continues from onActivityResult.
                    if (canWriteSettings()) {
                        requestStorageAndSetTone(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE,
                                position);
                    } else {
                        requestWriteSettingsAndSetTone(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE,
                                position);
                    }
                }
                handled = true;
                break;

            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTone(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION,
                                position);
                    } else {
                        requestWriteSettingsAndSetTone(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION,
                                position);
                    }
                }
                handled = true;
                break;

            case MENU_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTone(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsAndSetTone(REQUEST_STORAGE_PERMISSION_FOR_ALARM,
                                position);
                    }
                }
                handled = true;
                break;

            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    // Only downloadable, non-live items are fetched. A connected cache service is
                    // called directly; otherwise a DOWNLOAD intent starts it with the URI and an
                    // AUTOPLAY flag of true.
                    if (ai != null && ai.isDownloadable()) {
                        if (!ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(ai.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev540217.app696646.extra.FROM_URI",
                                        ai.uri);
                                intent.putExtra(
                                        "com.mivorio.dev540217.app696646.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;

            case MENU_STREAM:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable()) {
                        if (!ai.type.isLiveStream()) {
                            // Same path as MENU_DOWNLOAD, with AUTOPLAY false in the intent and a
                            // different final argument to downloadAudio.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(ai.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev540217.app696646.extra.FROM_URI",
                                        ai.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;

            case MENU_REMOVE_DOWNLOAD:
                // Cancelling needs a connected cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                handled = true;
                break;

            case MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // buildTrackLabel already wraps a non-empty label in listening_to; an
                            // empty label (no title and no URI) falls back to listening_to with
                            // the colour label.
                            String text = buildTrackLabel(ai);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColorIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case MENU_SHOW_TRACK_INFO:
                // Show the track info.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        boolean streaming = ai.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackInfoItem to choose and start the loader.
                        pendingTrackInfoItem = ai;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                handled = true;
                break;

            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // If we're currently playing the track, pause it.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    // If we're currently playing the track, stop it.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case MENU_PLAY_NOW:
                // Just go straight to the position.
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case MENU_PLAY:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case MENU_RESUME_FROM_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean rebuild = false;
                    // If we're currently playing the track, go back to its start.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        rebuild = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        rebuild = true;
                    }
                    if (rebuild) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // With the cache service connected the file is deleted directly; otherwise
                        // a DELETE intent carries the URI to the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev540217.app696646.extra.FROM_URI",
                                    ai.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
        }

        return (handled || super.onContextItemSelected(item));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218322_activity_title);

        // Inflates the control bar into the stub; View.NO_ID keeps the inflated root's own id
        // instead of assigning the stub's inflated id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info request was pending at save time; it makes the playlist load below
        // use an age of 0.
        boolean needToLoadTracks = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needToLoadTracks = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written straight to the view so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built here from the resource arrays and shown at once. Age is 0 when
        // restoring track info, otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms).
        if (!Audio218322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218322_track_types,
                    R.array.Audio218322_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = showingTrackInfo || needToLoadTracks ? 0
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            } else {
                // Expand the playlist.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The id given here must match the one in expandPlaylist so isSamePlaylist treats
                // the built and the expanded lists as the same list.
                pe.playlistId = "Audio218322/playlist_696646_540217_218322";

                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Audio218322_track_files,
                        R.array.Audio218322_track_titles, R.array.Audio218322_track_descriptions,
                        R.array.Audio218322_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                // Initialize the list.
                refreshList();
            }
        } else {
            // While loading or expanding, only decide whether the refresh action is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218322_track_types,
                        R.array.Audio218322_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio218322_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine which way the display is rotated.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme's foreground colour until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so a later save no longer
                                // records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader and forgets the pending item; removeDialog
                // discards the managed dialog so the next request builds a fresh one. Nothing is
                // cleared when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown permanently in the toolbar, or removed when shareMenuVisible
        // is false.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here because startRefreshAnimation needs it; a request made
        // earlier is honoured now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // startRefreshAnimation() was called before the action bar button was ready. Now that
                // it is ready, start it.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A loader still running would otherwise deliver its result to a destroyed activity
        // through showTrackInfo.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

        case R.id.share:
            String status = "";
            // With a service track, the share text is listening_to plus the now-playing text
            // (skipped when it equals no_track), followed by the item's URI when showsUrl allows.
            // Without one, the local current item's label is used.
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, title);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.showsUrl()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += ai.uri;
                }
            } else if (playlist != null) {
                int track = playlist.getCurrentIndex();
                if (track != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    status = buildTrackLabel(ai);
                }
            }
            // When nothing produced text, the colour label fills listening_to so the share never
            // sends an empty string.
            if (status.length() == 0) {
                status = getString(R.string.listening_to,
                        ColorUtils.getLabel(this, fallbackColorIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(intent);

            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt by expansion.
            savePlaybackState();
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;

        // Shuffle choices leave handled false, so the return value comes from the base class after
        // the mode is set.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat choices apply only when a playlist exists; without one the item falls to the base
        // class.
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

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible list position and playback cursor so refreshList can scroll back to
        // it.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Runs on every showDialog of the info dialog; sections are rebuilt from the trackInfo
            // fields, so the dialog shows the same content after recreation.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                // Show title.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title still shows a line: the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View headerView = (View)trackInfoView.findViewById(R.id.artist_heading);
                View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album.
                headerView = (View)trackInfoView.findViewById(R.id.album_heading);
                lineView = (View)trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year.
                headerView = (View)trackInfoView.findViewById(R.id.year_heading);
                lineView = (View)trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info.
                headerView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description.
                headerView = (View)trackInfoView.findViewById(R.id.description_heading);
                lineView = (View)trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Chooses a loader by item kind: live streams use AudioLoader unless their URI is
            // lastBadHtml, which shows empty metadata at once; asset items read the file through
            // AssetTrackInfoTask; other items use StreamInfoTask. Each reports through
            // showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Start a task to retrieve the information.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        AudioLoader.ResultListener callbacks = new AudioLoader.ResultListener() {
                            public final void onResult(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };

                        AudioLoader task = new AudioLoader(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    AudioLoader.ResultListener callbacks = new AudioLoader.ResultListener() {
                        public final void onResult(TrackMetadata result) {
                            showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The array order must match the index chosen below: SEQUENTIAL picks index 1
        // (shuffle_mode_off), any other mode index 0 (shuffle_mode_on).
        final int shuffleMenuItemIds[] = new int[] {
            R.id.shuffle_mode_on,
            R.id.shuffle_mode_off
        };
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = 1;
                } else {
                    checkedId = 0;
                }
                MenuItem itemToCheck = shuffleMenu.findItem(shuffleMenuItemIds[checkedId]);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // Index 0, 1 and 2 map OFF, ONE_TRACK and ALL_TRACKS to the off, single and all items, so
        // this array order must stay in step with the switch.
        final int repeatMenuItemIds[] = new int[] {
            R.id.repeat_mode_off,
            R.id.repeat_mode_single,
            R.id.repeat_mode_all
        };
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatIndex = 0;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatIndex = 0;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatIndex = 1;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatIndex = 2;
                        break;
                    }
                }

                MenuItem itemToCheck = repeatMenu.findItem(repeatMenuItemIds[repeatIndex]);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        // On a grant the tone is set for the row position stored in pendingPermissionType; a
        // denial ends the flow with no message.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneForPosition(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneForPosition(pendingPermissionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneForPosition(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, including ones passed to the base class, so no stale tone
        // request survives.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist when coming back to the activity.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio218322_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is saved so onCreate can note that track info was being fetched and load
        // the playlist with age 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the info dialog is showing; otherwise onCreate
        // reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = (View)trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start so a changed preference takes effect on
        // return.
        streamType = PodcastPreferences.getPlayerType(this);
        /*
         * Bind so we receive callbacks when we switch
         * back to this app.
         */
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the pair stays balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes with whatever service reference is held; a fresh binding refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            // Save the playlist.
            if (!Audio218322_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after a completed or pending connection. The flags are reset so that the next
        // onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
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

        // The blink is stopped with the time left visible, so a paused screen does not come back
        // with the time hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling seekBar ends the progressUpdater loop, and nulling trackTitleView makes
        // refreshPlaybackUi fetch the title again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour was found; the control bar keeps its background but the icons
        // are still retinted.
        if (toolbarColor != -1) {
            toolbarBackgroundColor = toolbarColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        // Override whatever was done before.
        applyToolbarColors(accentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Uses the audio_main layout, which must hold the music_controls stub, the recycler and
     * contentAdLayout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Start expanding the playlist. */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.EXPAND", null,
                Audio218322.this.getApplicationContext(), Audio218322_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistId = "Audio218322/playlist_696646_540217_218322";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio218322_PlaylistManager.setPlaylist(pe.build());

        expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218322_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218322_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218322_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218322_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
                "Audio218322_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Sets the local cursor first, then asks the service to play that index of this playlist. The
     * item comes from the adapter, so without an adapter or item nothing is sent.
     */
    private void playTrackAt(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = (adapter != null ? (AudioItem) adapter.getItem(which) : null);
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", which);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi fetch the now-playing
                // text again.
                trackTitleView = null;

                // With a service reference but no live connection, binding again with the play
                // intent reconnects; onServiceConnected then redraws the UI.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The seek bar is disabled unless the service is playing this playlist. Otherwise its maximum
     * is the track duration, position and times are read from the service, the progress loop
     * starts when playing, and a user drag seeks only while this playlist is playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // The service isn't there or isn't playing this playlist.
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max comes from getDuration, so seek bar progress and TimeFormatter.format
                    // share the service's position units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only while the service plays this
        // playlist.
        final boolean playingPlaylist = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or for the last live stream whose metadata came back empty. One
     * URI is remembered: if stream A fails and then stream B fails, A will be queried again.
     */
    private boolean hasNewHtml(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /** Requests permission to access external storage if needed, then sets the tone. */
    private void requestStorageAndSetTone(final int requestId, final int position) {
        pendingPermissionRequest = requestId;
        pendingPermissionType = position;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface v, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // Uses the stored request code, so the answer returns to
                                // onRequestPermissionsResult under the same tone kind.
                                ActivityCompat.requestPermissions(Audio218322.this, permissions,
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface v) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestId);
            }
        } else {
            switch (requestId) {
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setToneForPosition(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setToneForPosition(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setToneForPosition(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Records the request and position, then explains why the write-settings grant is needed. OK
     * opens the system screen for this package; onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsAndSetTone(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface v, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user has to allow this in the system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface v) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void showChoiceDialog(String s, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers must branch on BUTTON_POSITIVE and treat
        // any other button as a refusal.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; canWriteSettings is checked again
        // to learn whether the user allowed it.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Check if the system was set.
            if (canWriteSettings()) {
                // They allowed the write to occur. Attempt to set the tone.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStorageAndSetTone(pendingPermissionRequest,
                            pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean rv = true;
        // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
        // install, so the method answers true there.
        if (Build.VERSION.SDK_INT >= 23) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

    /** Sets the title. */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /** Set the type of tone. */
    private void setToneForPosition(int position, int toneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        // A live stream can't be used as a tone.
                        String toneTypeString = getSoundTypeName(toneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, toneTypeString),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone if there's no phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service that sets the tone.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", ai);
                        serviceIntent.putExtra(
                                "com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE",
                                toneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // They can't set the tone because there's no external storage mounted.
            String toneTypeString = getSoundTypeName(toneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, toneTypeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager tone types used in this activity; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String rv;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                rv = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rv = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                rv = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return rv;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager service is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        boolean rv = false;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            rv = true;
        }

        return rv;
    }

    /** Start the "refreshing..." animation on the refresh button. */
    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to animate, so the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting an animation already
        // stopped.
        startProgressWhenReady = false;
    }

    /**
     * May be called from a loader callback, so the task fields are cleared at once and all UI work
     * is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The dialog is filled from the trackInfo fields, which are saved across a rotation.
                    String NEWLINE_STRING = System.getProperty("line.separator");
                    // The result is compared by reference with TrackMetadata.empty(); a missing or
                    // empty result shows only the item title and an empty status section.
                    if (result == null || result == TrackMetadata.empty()) {
                        // No metadata; just get the name from the item.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            // With a song title the heading becomes the item title, a blank line,
                            // then the song: "Station", separator twice, "Song".
                            trackInfoTitle = item.title + NEWLINE_STRING + NEWLINE_STRING +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines in order: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = (result.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + NEWLINE_STRING +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + NEWLINE_STRING +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                NEWLINE_STRING +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE_STRING +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // A live stream that gave no metadata is remembered, so hasNewHtml skips
                    // loading it again until another stream fails.
                    if (item.type.isLiveStream() && (result == null || result == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished load no longer needs cancelling.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /*
     * Sets the shuffle mode, both in the activity and in the service's playlist if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffles the local list; the service's list is shuffled only when its order differs from
        // the local one, so when both hold the same order the shuffle is applied once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // If the new mode is shuffle, also shuffle the queue.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            // Set the shuffle mode for the currently playing playlist.
            playlist2.shuffleMode = mode;
            // If the new mode is shuffle, also shuffle the queue.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playlist2.hasSameOrder(playlist)) {
                    playlist2.shuffle();
                }
            }
        }

        // Update the indicator.
        updateShuffleIndicator(mode);

        // Save the setting.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Pop up a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // SHUFFLE keeps the current drawable and uses the primary tint; any other mode resets
            // the drawable and uses the secondary tint.
            switch (mode) {
                case SEQUENTIAL: {
                    b.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Just in case, we default to (shuffle OFF).
                default: {
                    b.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /*
    * Sets the repeat mode, both in the activity and in the service if it's running.
    */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service and the local playlist both get the mode, so a list handed to the service
        // later already carries it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator.
        updateRepeatIndicator(mode);

        // Save the setting.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Pop up a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView b = (ImageView)findViewById(R.id.indicator_repeat);
        if (b != null) {
            // Off uses the plain repeat icon in the secondary tint, one-track the repeat-one icon,
            // and all-tracks the plain icon; the last two are tinted with the primary colour.
            switch (mode) {
                case OFF: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Pop up a toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, in the
            // activity's own preferences; refreshList scrolls back to it. The player state name
            // and current index are added when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, so the
     * manager finds it when it handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.SAVE", null,
                this, Audio218322_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
                "Audio218322_playlist.json");
        Audio218322_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void applyToolbarColors(int color) {
        // -1 takes the toolbar theme's foreground colour when the theme attribute is set,
        // otherwise keeps the previous primary colour. The secondary colour is derived from the
        // primary one through the toolbar theme, or equals it without a theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Use the toolbar color for default.
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView iv;

        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are redrawn through their update methods so the new colours follow the
        // current shuffle and repeat modes.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            updateShuffleIndicator(getShuffleMode());
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            updateRepeatIndicator(getRepeatMode());
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218322_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /*
     * Gets the repeat mode in this order:
     * 1. from saved preferences, if found
     * 2. from the current playlist, if we have one
     * 3. from the service, if it exists
     * 4. Worst case, return REPEAT_OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
        if (settings != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name, so the key must only hold values written by setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /*
     * Gets the shuffle mode in this order:
     * 1. from saved preferences, if found
     * 2. from the current playlist, if we have one
     * 3. from the service, if it exists
     * 4. Worst case, return SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
        if (settings != null) {
            // Same rule as getRepeatMode: the stored value must be a ShuffleMode name, as written
            // by setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from scratch. maxAge goes to the manager in
     * milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.LOAD", null,
                Audio218322.this, Audio218322_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
                "Audio218322_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        Audio218322.this.startService(loadIntent);
    }

    /** Refresh the list with the data from the playlist. */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity for all three listeners; later calls
            // only swap its playlist, keeping scroll state and view holders.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio218322);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If we need to go to the first track and play it, do it.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && serviceHasPlaylist == false)) {
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /** Hands the new playlist to the service, keeping the service's current track. */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                // When the service already holds the activity's list, the cursor is kept.
                // Otherwise a different list makes the method return without handing anything
                // over, and a matching one gets the service's track position: e.g. the service
                // plays item X at index 3 and the new list has X at 5, so the new cursor becomes
                // 5.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            // The track is looked up by item first and by URI second; -1 from both
                            // leaves the new list's cursor unchanged.
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // If the currently playing playlist is the same as the current playlist, then
        // the positions apply.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            // True only when the service holds a list that isSamePlaylist matches; the seek bar,
            // buttons and broadcasts act only in that case.
            return true;
        }
        return false;
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses, then the link.
     * "Song" with artist "A" and album "B" gives "Song (A, B)"; with a link, a space and the URI
     * follow. Without a title, only the URI is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String rv = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                rv += title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean[] valid = new boolean[3];
                valid[0] = (artist != null && artist.length() > 0);
                valid[1] = (album != null && album.length() > 0);
                valid[2] = (year != null && year.length() > 0);
                if (valid[0] || valid[1] || valid[2]) {
                    rv += " (";
                    // Display Artist/Album/Year if they're available.
                    if (valid[0]) {
                        rv += artist;

                        if (valid[1]) {
                            rv += ", " + album;
                        }

                        if (valid[2]) {
                            rv += ", " + year;
                        }
                    } else if (valid[1]) {
                        rv += album;

                        if (valid[2]) {
                            rv += ", " + year;
                        }
                    } else if (valid[2]) {
                        rv += year;
                    }
                    rv += ")";
                }

                // The URI is added after the bracketed details only when showsUrl allows; without
                // a title the URI is used regardless of showsUrl.
                if (item.showsUrl()) {
                    // If there's a URL, display it.
                    if (rv.length() > 0) {
                        rv += " ";
                    }
                    rv += item.uri;
                }
            } else {
                // Otherwise, just display the URL if we have one.
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    rv = item.uri;
                }
            }
        }

        return rv.length() > 0 ? getString(R.string.listening_to, rv) : "";
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = i.getStringExtra(
                            "com.mivorio.dev540217.app696646.extra.STATE");
                    int type = i.getIntExtra(
                            "com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState name; valueOf throws for anything
                    // else.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {

                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to zero before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                String name = audioService.getNowPlayingText();
                                setTrackTitle(name);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // refreshPlaybackUi reads the new duration and restarts the progress
                            // loop.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused starts the blink of the current time and shows the play
                            // button.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                // If the player state is Stopped, the label is just the empty string.
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so they reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when the extra is missing.
                        int seekPosition = i.getIntExtra(
                                "com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String s = i.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; while the service is stopped a
                    // non-empty text is blanked unless the title already shows no_track.
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                // If the player state is Stopped, the label is just the empty string.
                                s = "";
                            }
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes.
                } else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String message = i.getStringExtra(
                            "com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // An error message replaces the title; a broadcast without a message
                        // leaves the title unchanged.
                        setTrackTitle(message);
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

            } else if ("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Decided before the playlist is replaced: false when there is no service or its
                // non-null list differs from the local one, true when the service has no list or
                // the same one.
                boolean currentPlaylistIsPlayingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentPlaylistIsPlayingPlaylist = false;
                }

                // The loaded playlist is held by the playlist manager; pick it up.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager holds the loaded list; current shuffle and repeat modes are applied
                // before it is synced with the service and shown.
                Playlist p = Audio218322_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The picked-up list is written back through the manager.
                    savePlaylist();

                    // The flag is true only with a service present, so the service reference is
                    // non-null here.
                    if (currentPlaylistIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // If we need to re-enable the pause indicator, do that.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // The saved playlist wasn't found, so expand it from scratch.
                Audio218322.this.expandPlaylist();
            } else if ("com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, because expansion was
                // requested with SAVE_AFTER_EXPANDING. The refresh animation stops even when no
                // playlist came back.
                boolean currentPlaylistIsPlayingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentPlaylistIsPlayingPlaylist = false;
                }

                // The expanded playlist is held by the playlist manager; pick it up.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio218322_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
                // Nothing to do after saving.
            } else if ("com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                String statusString = i.getStringExtra(
                        "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status extra that is not a PlaylistStatus constant name is ignored.
                    PlaylistStatus status;
                    // A status extra that is not a PlaylistStatus name ends handling here.
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress bar spinning.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads and updates cache entries through its activity field, which must be set before
     * execute; it is cancelled in onStop and checks isCancelled on each loop pass.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218322 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoremove and downloadNew come from CacheSettings: caching enabled and
                // auto-download enabled.
                boolean autoremove = CacheSettings.isCachingEnabled();
                boolean downloadNew = CacheSettings.isAutoDownloadEnabled();

                // Walk the playlist and bring the cache entries up to date.
                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current =
                            (currentPlaylistIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int c = activity.playlist.size();
                    for (int i = 0; i < c && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // Mark it as not downloaded if it doesn't exist on disk.
                                if (ci.downloaded) {
                                    // The disk check runs only when caching is enabled; with it
                                    // disabled, exists is false and each downloaded entry is
                                    // marked not downloaded.
                                    boolean exists = (autoremove &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Items that are playing or streaming but aren't the current item are stopped.
                                if (ci.state == CacheItem.CacheState.PLAYING ||
                                        ci.state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming entry keeps its state only if it is
                                    // the current item of the list the service is playing; all
                                    // others become STOPPED.
                                    if (!currentPlaylistIsPlayingPlaylist || !itemIsCurrentItem) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (downloadNew &&
                                        ci.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        boolean streaming = (item.type.isLiveStream());
                                        if (!streaming) {
                                            activity.audioCacheService.downloadAudio(item.uri, false, false);
                                        }
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave the entry unchanged.
                            if (currentPlaylistIsPlayingPlaylist) {
                                // If it's the current item, get the state directly from the playing track.
                                if (itemIsCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk check runs; playback states are left
                    // alone.
                    int c = activity.playlist.size();
                    for (int i = 0; i < c && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // Mark it as not downloaded if it doesn't exist on disk.
                                if (ci.downloaded) {
                                    boolean exists = (autoremove &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(uri)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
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
            Boolean changedBool = (Boolean)result;
            boolean changed = changedBool.booleanValue();
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && changed) {
                // Update the audio list.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
        }
    }
}
