/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService. It sends the service play, pause, stop, skip and rewind intents, and mirrors the
 * service's state in the play and pause buttons, seek bar, time labels and track title. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Audio218318_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. onStart binds the service and registers three receivers and onStop undoes both, so
 * service-driven updates arrive only while the activity is started. Shuffle and repeat modes live
 * in shared preferences and are copied into both the activity's and the service's playlist, while
 * context-menu actions set system sounds, share, fetch track metadata and forward cache work.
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

import com.mivorio.dev540217.app696646.AudioService.PlaybackState;
import com.mivorio.dev540217.app696646.CacheItem.CacheState;
import com.mivorio.dev540217.app696646.Playlist.AdvanceReason;
import com.mivorio.dev540217.app696646.Playlist.ExpandMode;
import com.mivorio.dev540217.app696646.Playlist.RepeatMode;
import com.mivorio.dev540217.app696646.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An audio playlist activity.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Audio218318 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;
    // Static, so every instance of this activity shares one helper; here only isParentReachable
    // consults it.
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /** Used when saving file to storage from context menu. */
    private int pendingType = -1;
    // Playlist index paired with pendingType. Both are -1 when no request is waiting and are set
    // and cleared together by saveToStorage, requestWriteSettings, the dialog handlers,
    // onActivityResult and onRequestPermissionsResult.
    private int pendingIndex = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    // True when the track resources describe a playlist that Audio218318_PlaylistManager must load
    // or expand. It decides whether onRestart reloads and onStop saves the playlist, and it
    // survives recreation through the saved-state bundle.
    private boolean playlistExpandable;
    // Refresh menu item whose action view shows progress. It is null before the options menu
    // exists or when the menu drops the refresh item, and then startProgress only records
    // startProgressWhenReady.
    private MenuItem refreshItem;
    // Remembers a progress request made while refreshItem was still null, so onCreateOptionsMenu
    // can start it once the menu is built.
    private boolean startProgressWhenReady;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    // Last text given to setTrackTitle. Compared with the no_track string to decide whether a stop
    // or a stopped service should blank the title, and saved across recreation.
    private String statusText;
    // Reused by showToast, so repeated shuffle and repeat messages update one Toast object instead
    // of creating a new one each time.
    private Toast toast = null;
    // When true, the next service connection or setupAdapter call starts track 0 and clears the
    // flag. onCreate resets it to false.
    private boolean refreshOnResume;
    // Whether the options menu keeps its refresh item. It is set when the playlist is expandable
    // and saved across recreation.
    private boolean needRefreshAction;

    // Re-read from PodcastPreferences in each onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // serviceBound becomes true only in the connection callback. bindPending is set as soon as
    // bindService is called, so onStart does not bind twice and onStop still unbinds a connection
    // that has not arrived yet.
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    // Connection to AudioService. It is bound in onStart, and in playTrack when no connection
    // exists, and released in onStop.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef, so later calls go
            // straight to the service object rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Show the play state.
            refreshPlayback();
            // A paused service has no running time, so the blinking of the current time is
            // stopped.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // State is restored only when our playlist already exists. Otherwise the
            // PlaylistManager receiver hands the playlist to the service once it loads.
            if (playlist != null && audioService != null) {
                // Restore state from audio service if possible.
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service with no tracks gets our playlist with auto-play off. A service already
                // holding the same playlist keeps its copy, which replaces ours so the list shows
                // the service's order and current track. A different playlist in the service is
                // left alone.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // Setup audio service if needed.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A refresh requested before the connection existed is carried out now by starting
                // track 0.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // Icons are redrawn from the saved preferences once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. onStop uses serviceBound and bindPending to decide
            // whether to unbind.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    // Set only through cacheConnection. While it is null, the context menu's download and delete
    // actions send intents to AudioCacheService instead of calling it, and cancel does nothing.
    private AudioCacheService cacheService;
    // Cancelled and dropped in onStop.
    private CacheStateTask cacheStateTask;
    private AudioServiceReceiver audioServiceReceiver;
    /** Receives notification when ringtone is set. */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // On connecting, the cache service is pointed at this screen's own cache data file. On
    // disconnecting, the bound flag is cleared and cacheStore is dropped.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set the database file we want to use.
            cacheService.selectFile("Audio218318_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Flags deciding which context-menu items appear and which of their actions run. The ringtone
    // item also needs a phone radio, checked through hasTelephony.
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Has 'Playing' text just received a blink to make it less visible?
     */
    private boolean blinkVisible = false;
    // Created with the activity on the main thread, so runnables that loader callbacks post to it
    // run there.
    private final Handler handler = new Handler();
    // Set in onCreate from the default display's rotation.
    private int lastRotation = -1;
    /**
     * Manages blinking of the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view. blinkVisible starts false, so the first tick
            // hides the view and the second shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Tint for the controls and for shuffle and repeat when they are on. applyColors replaces it.
    private int activeColor = -536870913;
    // Tint for shuffle and repeat when they are off. applyColors derives it from activeColor and
    // the toolbar theme.
    private int inactiveColor = -536870913;

    // Passed to ColorUtils.getLabel for the fallback share text.
    int colorAttr = -1;

    // True while the track info dialog should be up. It is saved across recreation and cleared by
    // the dialog's OK button and by cancelling it.
    boolean showingTrackInfo;
    private View infoView;

    // Scroll offset of the info dialog. onSaveInstanceState captures it and onPrepareDialog
    // reapplies it.
    int infoScrollY;
    // Texts shown in the track info dialog. showTrackInfo fills them and the saved-state bundle
    // restores them.
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    // Item whose metadata is being fetched. It is saved in onSaveInstanceState, and
    // onPrepareDialog reads it to start the fetch.
    AudioItem pendingItem;
    // Running metadata loader. It is cancelled when the progress dialog is cancelled or the
    // activity is destroyed, and cleared by showTrackInfo.
    TrackInfoTask infoTask;
    // URI of the last live stream whose metadata fetch gave no result. isNewHtml compares against
    // it to skip refetching that stream. Being volatile, writes to it are visible across threads.
    volatile String lastBadHtml;

    private AudioCacheStore cacheStore;
    // Background colour from onToolbarSwatchReady, also applied to the controls bar.
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns a human-friendly description of an item
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", album "Best Of", year "1999" and no artist give "Song (Best Of,
        // 1999)". A URL is added after a space when the item shows URLs. Without a title only the
        // URL is used. A null item gives empty text. A non-empty result is wrapped in the
        // listening_to string; an empty one stays empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists whichever of album, artist and year exist, in that order,
                // separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        // With no album, artist "Band" and year "2001" give "Song (Band, 2001)"; a
                        // year alone gives "Song (2001)".
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // showsUrl is checked only for titled items. An item without a title falls back to
                // its URI alone.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns a name that identifies the analytics 'event'.
     */
    private static String eventName() {
        // Lowercases the fixed prefix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of the activity to use when tracking analytics.
     */
    @Override
    protected  String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218318_activity_title);
    }

    /**
     * Returns the type of the activity to use when tracking analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if the activity has a detail view.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the activity allows navigation up to its parent.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Called when an activity launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. The result code is ignored and
        // canWriteSettings is checked again. Only when write access is now granted is the pending
        // save resumed through saveToStorage, which may still ask for storage permission.
        if (requestCode == 50) {
            if ( canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveToStorage(pendingType, pendingIndex);
                }
            } else {
                // Write access is still refused, so the pending request is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Dispatches on the view id. Ids that match no branch do nothing.
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service on every tap and asks it to start our current
            // index. Without a service connection the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Falls back to track 0 when there is no playlist.
                it.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                it.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                startService(it);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.prev) {
            // While the service plays our playlist, prev and next go to it as rewind and skip.
            // Otherwise they only move the list's current index and redraw the rows, without
            // starting playback.
            if (isPlayingCurrent()) {
                final Intent it = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(it);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                final Intent it = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(it);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on
            // and goes back to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when a context menu for a track is about to be shown.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Every item gets the track index as its id and the action as its group, and
        // onContextItemSelected reads both back. An invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone action needs both the flag and a phone radio.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indices set in onCreateTrackContextMenu. An id of -1 is not a track
        // and goes to the superclass.
        int index = item.getItemId();
        boolean result;
        if (index != -1) {
            // Groups 1 to 3 set system sounds. Each needs write-settings access first. Without it,
            // the request waits in pendingType and pendingIndex while the user is sent to the
            // system screen.
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            saveToStorage(RINGTONE, index);
                        } else {
                            requestWriteSettings(RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            saveToStorage(NOTIFICATION, index);
                        } else {
                            requestWriteSettings(NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            saveToStorage(ALARM, index);
                        } else {
                            requestWriteSettings(ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = describeItem(selectedItem);
                                // An item with neither title nor URI describes as empty, so a
                                // generic label from ColorUtils is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, colorAttr));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // pendingItem to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Download and play needs a downloadable, non-live item. The cache service is
                // called directly when connected; otherwise an intent with AUTOPLAY true is sent.
                case 11:// Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selectedItem.uri, false, true);
                            } else {
                                Intent it = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                it.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", selectedItem.uri);
                                it.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(it);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same checks as download and play, but with autoplay off in both paths.
                case 12:// Download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selectedItem.uri, false, false);
                            } else {
                                Intent it = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                it.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", selectedItem.uri);
                                it.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(it);
                            }
                        }
                    }
                    break;
                case 13:// Cancel download
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Download and/or play
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds our playlist and the chosen row
                // is its current track. Both also turn off auto-play and reset startIndex.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(it);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(it);
                    }
                    break;
                // Reset clears the cached size for the track. If it is the service's current
                // track, the service also seeks to 0 and auto-play is switched off. The rows are
                // redrawn only when something changed.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                                dirty = true;
                            }
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:// Delete file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent it = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                it.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", selectedItem.uri);
                                startService(it);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, whose answer is returned directly.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its action did nothing.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218318_activity_title);

        boolean hasInfo = false;
        View view;

        // Set the player controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with its inflated id set to NO_ID, so the inflated root keeps
        // whatever id its own layout gives it. A failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields that updateControls also fills lazily.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses it without null checks.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restores the track-info, status and menu flags written by onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Check for getting track info.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a metadata fetch was under way, and below it forces the
            // playlist load age to 0.
            if (pendingItem != null) {
                hasInfo = true;
            }

            // Restore track info.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; nothing in this method asks for an auto-play refresh.
        refreshOnResume = false;

        // If the manager is not already loading, an expandable playlist is loaded from the saved
        // JSON and a fixed one is built at once from the resource arrays. If it is loading, the
        // playlist arrives later through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
        if (!Audio218318_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218318_track_types, R.array.Audio218318_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is one day, DAY_IN_MILLIS being 86,400,000 ms. It drops to 0 when track
                // info was showing or being fetched.
                long maximumAge = DateUtils.DAY_IN_MILLIS;// Expand after a day.
                if (showingTrackInfo || hasInfo) {
                    maximumAge = 0L;
                }
                loadPlaylist(maximumAge);
            } else {
                // The fixed playlist uses AUTOMATIC expansion and takes the saved shuffle and
                // repeat modes before it is built and shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio218318/playlist_696646_540217_218318";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio218318_track_files, R.array.Audio218318_track_titles, R.array.Audio218318_track_descriptions, R.array.Audio218318_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218318_track_types, R.array.Audio218318_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows progress. startProgress defers it until the menu
            // exists.
            if (Audio218318_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume should affect playback stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the foreground colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * This hook is called whenever the user creates a new dialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the deprecated managed-dialog API: each id is created here once, and
        // onPrepareDialog runs before every display.
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the loader and forgets the item, and removeDialog discards the
                // dialog so the next showDialog builds a fresh one. Nothing happens if no loader
                // was started.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // infoView is kept for onPrepareDialog, which fills it, and for
                // onSaveInstanceState, which reads its scroll offset.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item stays only when a refresh action is needed. A progress request made
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any metadata load and stops the blinker. Unbinding and receiver cleanup are left
        // to onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        // Share prefers the service's now-playing text plus the item URL when it shows URLs. With
        // no track in the service, it describes the list's current item. If both are empty, a
        // generic label is sent.
        if (id == R.id.share) {
            // Let the user send what's playing to friends.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not used as share text.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorUtils.getLabel(this, colorAttr));
            }

            Intent intent;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(it);
            }
            result = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position and player state, then starts a fresh expansion
            // with progress shown.
            savePreferences();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat choices apply only with a playlist; otherwise the superclass handles the
            // item.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and player state on each pause. retainingInstance, set by
        // onRetainCustomNonConfigurationInstance, is cleared here.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the info fields each time it is shown. Each optional section
        // shows its heading, divider line and text only when its value is non-empty, and is gone
        // otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && infoView != null) {
                TextView text;
                View v;

                // Title
                text = (TextView)infoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the row.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text.setText(infoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                v = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                text = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                v = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                v = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                v = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                v = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Set scroll position.
                        final ScrollView scrollview = (ScrollView)infoView.findViewById(R.id.scrollview);
                        // The scroll is posted to run after this call rather than at once,
                        // restoring the saved offset after the text has been set.
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog is where the fetch starts. Live streams use AudioLoader, asset
            // items use AssetTrackInfoTask on a file descriptor, and other items use
            // StreamInfoTask. Each result then goes through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // This is a shoutcast stream.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        AudioLoader.ResultListener callback = new AudioLoader.ResultListener() {
                            @Override
                            public void onResult(final TrackMetadata metadata) {
                                // Results are posted to the handler, so showTrackInfo and the
                                // lastBadHtml update run on its thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (metadata != null) {
                                                lastBadHtml = null;
                                                showTrackInfo(item, metadata);
                                            } else {
                                                // A null result records this URI as bad, so the next
                                                // request for it skips the loader and shows empty
                                                // metadata.
                                                lastBadHtml = item.uri;
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        AudioLoader loader = new AudioLoader(callback);
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        // A stream whose URI failed last time, or a null URI, gets empty metadata
                        // at once without starting a loader.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Not a live stream.
                    pendingItem = item;
                    AudioLoader.ResultListener callback = new AudioLoader.ResultListener() {
                        @Override
                        public void onResult(final TrackMetadata metadata) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (metadata != null) {
                                            showTrackInfo(item, metadata);
                                        } else {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when there is one.
                            // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset still ends in an info dialog built from empty
                            // metadata, after the pending fetch is cleared.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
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
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog removes itself on the next handler
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // There is no item to get info for.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the saved shuffle mode.
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // Unknown repeat modes check the off entry.
                    default:
                        id = R.id.repeat_mode_off;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request codes are RINGTONE, NOTIFICATION and ALARM as passed by saveToStorage. On a
        // grant, the pending index becomes that kind of system sound through setAsSound.
        switch (requestCode) {
            case RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
        // The pending request is cleared whatever the outcome, including for codes passed to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from a stop re-reads the manager's status. EXPANDED starts another
        // expansion, and SAVED reloads the file with a one-day maximum age. Any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio218318_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maximumAge = DateUtils.DAY_IN_MILLIS;// Expand after a day.
                loadPlaylist(maximumAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Set while a non-configuration instance is being retained. */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is stored only when set; onCreate reads a missing key back as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read live only while it is showing. Otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scrollview = infoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                infoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service so we can track and control playback. Don't start service because
        // it may have nothing to play.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed without calling
        // startService. bindPending blocks a second bind until onStop clears it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent i = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set to null in onStop, so these null
        // checks prevent double registration.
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

        // Listen for ringtone setting events.
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter2);
            }
        }

        // Listen for PlaylistManager events.
        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter2);
            }
        }

        // Show the play state.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio218318_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds even when only a bind is pending, since bindService was already called for it.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Clear references so they aren't leaked.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress view and clears any deferred progress request.
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 leaves the controls bar as it is. The text colour is applied either
        // way, and -1 there makes applyColors fall back to the theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(text);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
     }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives playback broadcasts from the audio service and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are acted on only while the service holds our playlist, so events about
            // another playlist leave these controls alone.
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; valueOf throws on any other
                    // value or on null.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Playing and Preparing start the time blinker and show the pause button.
                        // Paused stops blinking and shows play. Stopped resets the seek bar and
                        // time to 0:00.
                        case Playing:
                            refreshPlayback();
                            updateControls(true);
                            // Resume if needed.
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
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
                            updateControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, a real title is blanked, but the no_track placeholder
                            // stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);

                            // Resume if needed.
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows so they can reflect the new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are shown only after refreshPlayback or a stop has looked up
                    // seekBar; onStop clears the field.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Show blank while the service is stopped.
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * This is called when the user sets the current track as the system ringtone, notification sound, or alarm sound.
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

    // Reacts to Audio218318_PlaylistManager broadcasts. A loaded or expanded playlist replaces
    // ours and is synced to the service, a failed load starts an expansion, and an expansion error
    // stops the progress view.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean matching;
            RepeatMode repeat;
            ShuffleMode shuffle;
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching our old list, so the service should follow the
                // new one.
                matching = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                Playlist p = Audio218318_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The saved shuffle and repeat modes override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // If the player is already running, set state.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back. The expanded branch skips this
                    // because its request already carries SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayback();

                    // Show the play state.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == PlaybackState.Paused) {
                        // A paused service gets no blinking time.
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                matching = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();
                Playlist p = Audio218318_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // If the player is already running, set state.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when the manager had no playlist to give.
                stopProgress();
            } else if ("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // A STATUS extra that is not a PlaylistStatus name is ignored. Only
                    // ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(text);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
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
     * Brings the given playlist in line with the playlist of the audio service, then hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only when both the service and the new playlist exist. Playlist.beginTransfer() runs
        // whenever the service holds any playlist. If that playlist is a different object from
        // ours but matches the new one, the new list takes over the service's position. If it
        // matches neither, the method returns early and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist theirPlaylist = audioService.getPlaylist();
            if (theirPlaylist != null) {
                Playlist.beginTransfer();
                // When the service still holds a list equal to our previous one, the index is not
                // recomputed and only the play state is copied.
                if (!theirPlaylist.isEqualTo(playlist)) {
                    if (!theirPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = theirPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is looked up in the new list by indexOf, then by
                    // indexOfUri. For example, a service at index 4 playing a track found at index
                    // 2 of the new list gives 2.
                    if (index == -1 || !AudioItem.areSame(theirPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play state so the new list reports the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingCurrent() {
        // True when the service holds a playlist matching ours by isSamePlaylist; most controls
        // and broadcasts check this first.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if a cached file exists for the given URL.
     */
    private boolean cachedFileExists(String url) {
        // The checks short-circuit, so a null or empty URL, or a missing cache service, never
        // reaches getFilePath.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no separate write-settings grant, so the answer stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void applyColors(final int textColor) {
        // Retrieve the color to use for the player controls.
        if (textColor != -1) {
            activeColor = textColor;
        } else {
            // Without an explicit text colour, the toolbar theme's foreground is used. If the
            // theme attribute is missing, activeColor keeps its previous value.
            int ta = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (ta != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, ta));
            }
        }

        // Use the same color to indicate when repeat and shuffle aren't active.
        inactiveColor = activeColor;

        // Shuffle and repeat use inactiveColor, a blend of activeColor with the toolbar theme,
        // when they are off. The icon updaters switch them to activeColor when they are on.
        int ta = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (ta != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ta), activeColor);
        }

        ImageView iv;

        // Re-apply the controls color.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat go through the icon updaters, so their colour follows the current on
        // or off mode.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            updateShuffleIcon(getShuffleMode());
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            updateRepeatIcon(getRepeatMode());
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Sets a track as the system ringtone, notification sound, or alarm sound, asking for the storage permission first if needed.
     */
    private void saveToStorage(int type, int index) {
        // Records the request first so the permission callbacks and dialog handlers can finish or
        // clear it.
        pendingType = type;
        pendingIndex = index;

        // Without storage permission, a rationale dialog is shown when the platform asks for one;
        // otherwise permission is requested directly. Either way the request code is the sound
        // type, which onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio218318.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We do have permission, we may complete the operation.
            switch (type) {
                // RINGTONE, NOTIFICATION and ALARM map to the matching RingtoneManager types. The
                // pending fields are cleared after the immediate path.
                case RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }

    }

    /**
     * Starts the processing to load the playlist.
     */
    private void loadPlaylist(long maximumAge) {
        // The file name and maximum age go to the manager as extras. PlaylistManagerReceiver
        // listens for its loaded and not-loaded broadcasts.
        final Intent it = new Intent("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.action.LOAD", null, this, Audio218318_PlaylistManager.class);
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218318_playlist.json");
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(it);
    }

    // Clears the pending fetch, then on the handler's thread swaps the progress dialog for the
    // info dialog. Metadata that is null or is the TrackMetadata.empty() instance shows just the
    // item title with an empty stream section. Otherwise the song title is added and listener
    // counts and bitrate fill the stream section. Artist, album and year are blanked, the
    // description comes from the item and the scroll resets to the top.
    void showTrackInfo(final AudioItem item, TrackMetadata metadata) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            final TrackMetadata theMeta = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (theMeta == null || theMeta == TrackMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        if (theMeta.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song "Tune" give "Radio", two
                            // line separators, then "Tune".
                            infoTitle = item.title + newLine + newLine + theMeta.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        infoShoutcast = "";
                        // A non-zero online field shows the online text, and zero shows the
                        // offline text.
                        infoShoutcast += (theMeta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        infoShoutcast += newLine + getString(R.string.metadata_current_listeners, theMeta.currentListeners, theMeta.uniqueListeners);
                        infoShoutcast += newLine + getString(R.string.metadata_peak_listeners, theMeta.peakListeners);
                        infoShoutcast += newLine + getString(R.string.metadata_max_listeners, theMeta.maxListeners);
                        infoShoutcast += newLine + getString(R.string.metadata_bitrate, theMeta.bitrate);
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished request no longer needs cancelling.
     */
    static void clearTrackInfo(Audio218318 outer) {
        outer.pendingItem = null;
        outer.infoTask = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void prepareTrackInfoDialog(Audio218318 outer) {
        outer.infoScrollY = 0;
    }

    /**
     * Returns true if the URL is not the one that last failed.
     */
    private boolean isNewHtml(String pageHTML) {
        // A null URL counts as not new, so it never reaches a loader.
        boolean result = false;
        if (pageHTML != null) {
            result = !pageHTML.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Called when an item in the list was tapped on.
     */
    private void playTrack(int index) {

        // Set the current track.
        if (playlist != null) {
            // Sets the list's current index first, then reads the item from the adapter. With no
            // adapter, a null item or no service, only the index changes.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start the selected track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the chosen index, and auto-play has just been switched off.
            Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            it.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
            startService(it);
            // Forgetting the cached title view makes refreshPlayback load the title from the
            // service again.
            trackTitleView = null;
            // Without a connection, the play intent doubles as the bind intent and the connection
            // callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    private boolean hasTelephony() {
        // Telephony is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE counts
        // as no phone.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void savePreferences() {
        // Stores the first fully visible row, or 0 when none is, with the playlist's play state
        // name and current index. setupAdapter reads listIndex back to restore the scroll.
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == -1) {
                visibleItem = 0;
            }

            // Save list scroll position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);

                    // Save player state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow writing system settings and opens the system screen for it.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Ask user to enable the setting first.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package. Its result
                        // returns to onActivityResult as request 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel or any other button drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Ids shared by showDialog, onCreateDialog and onPrepareDialog.
    public static final int GETTING_TRACK_INFO_DIALOG = 3;
    public static final int TRACK_INFO_DIALOG = 2;

    /** Request codes for setting a track as a system sound. */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /** Sets the given track as the system ringtone, notification sound, or alarm sound. */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage, a playlist and a valid index. Live streams, and
        // ringtones on a device without a phone, are refused with a toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams can't be set as system sounds.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String typeLabel(int type) {
        String result;
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Update the total time.
     */
    private void setTotalTimeText(String text) {
        // Looks the view up on first use and keeps it in the field.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Update the current time.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows the status text in the track title view.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so it can still be saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Our list is shuffled first. The service's list then gets the same mode, and is shuffled
        // only when its order differs from ours, so a list already in step is not reordered again.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffle the playlist.
                playlist.shuffle();
            }
        }

        Playlist theirPlaylist = null;
        if (audioService != null) {
            theirPlaylist = audioService.getPlaylist();
        }
        if (theirPlaylist != null) {
            theirPlaylist.shuffleMode = mode;

            // Shuffle the service's playlist unless it has the same tracks as ours.
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !theirPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    theirPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // Off uses the plain shuffle drawable in inactiveColor. On keeps the current drawable
            // and tints it activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK swaps to the repeat-one drawable. OFF and ALL_TRACKS both use the plain
            // repeat drawable and differ only by colour.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Applies the mode to the service, then our list, then the icon, and stores it as
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener notifier, DialogInterface.OnCancelListener cancel) {
        // One listener serves both OK and Cancel, so it must switch on which button. The cancel
        // listener runs when the dialog is dismissed without a button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, notifier)
                .setNegativeButton(android.R.string.cancel, notifier)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Updates the player controls.
     * @param playing  true if playing, false if paused.
     */
    private void updateControls(boolean playing) {
        // Pause shows only while playing our own playlist; otherwise play shows. When both buttons
        // exist, exactly one is visible.
        boolean turnOn = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (turnOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (turnOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Starts expanding the playlist. */
    private void expandPlaylist() {
        // A playlist built with only the id, modes and class name is handed to the manager before
        // the intent starts. The resource array ids tell the manager what to expand, and it is
        // asked to save afterwards.
        final Intent it = new Intent("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218318_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio218318/playlist_696646_540217_218318";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio218318_PlaylistManager.setCurrentPlaylist(builder.build());
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218318_track_files);
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218318_track_titles);
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218318_track_descriptions);
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218318_track_types);
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218318_playlist.json");
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(it);
        startProgress();
    }

    private void setupAdapter() {
        if (recycler != null) {
            // Creates the adapter once and afterwards only swaps in the new playlist.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218318));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Give the user the same list position when returning to a page.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row saved by savePreferences, defaulting to the top.
                int listIndex = preferences.getInt("listIndex", 0);

                // Scroll list to the saved position.
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Trigger a track selection, since we were refreshing the playlist.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    // Load and play the first track.
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The stored name wins, defaulting to OFF, and valueOf throws if it is not a
            // RepeatMode name. The playlist and service fallbacks apply only when the preferences
            // object is null.
            String str = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(str);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
            String str = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(str);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        Intent it = new Intent("com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.action.SAVE", null, this, Audio218318_PlaylistManager.class);
        it.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218318_playlist.json");
        // The playlist is handed to the manager before the save intent starts, so the save sees
        // this list.
        Audio218318_PlaylistManager.setCurrentPlaylist(playlist);

        startService(it);
    }

    private void refreshPlayback() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service holds our playlist; otherwise the seek
            // bar is disabled.
            boolean isValidState = audioService != null && isPlayingCurrent();
            if (isValidState) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, in the same units as getPosition
                    // and seekTo.
                    int d = audioService.getDuration();
                    seekBar.setMax(d);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update the seek position.
                    int p = audioService.getPosition();
                    // A position of -1 resets the bar and shows 0:00; a duration of -1 likewise
                    // shows 0:00.
                    if (p != -1) {
                        seekBar.setProgress(p);

                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // Show the duration.
                    d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTimeText(TimeFormatter.format(d));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts one-second polling; progressUpdater reschedules itself while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle the user triggering a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code is ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek is sent only for our playlist, but the time label
                                // follows the drag either way.
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the time.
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

                // Show playing or paused state.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void startProgress() {
        // Before the menu exists, the request is parked in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls every 1000 ms. Rescheduling stops once the service stops playing, or when
            // seekBar or audioService is null.
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);

                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the cache states of the playlist items on a background thread.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Owning activity; it must be set before execute because doInBackground reads its fields.
         */
        Audio218318 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matching = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentItem = (matching ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    // isCancelled is checked on each item, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(filename)) {
                                // Turn off downloaded checkmark if the cache file is missing.
                                CacheItem c = activity.cacheService.getItem(filename);
                                if (c.downloaded) {
                                    if (!autoDelete || !activity.cachedFileExists(filename)) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        dirty = true;
                                    }
                                }

                                CacheState cs = c.state;
                                // Queued items are downloaded without autoplay only when
                                // auto-download is on and the item is downloadable and not live.
                                if (autoDownload && cs == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if (cs == CacheState.PLAYING || cs == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is kept only for the item the
                                    // service is playing from our playlist.
                                    if (!matching || !playing) {
                                        activity.cacheService.setStatus(filename, CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // Run cache states updates.
                            if (matching && playing) {
                                // Reflect service playback state in cache.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Turn off downloaded checkmark if the cache file is missing.
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.contains(filename)) {
                                CacheItem c = activity.cacheService.getItem(filename);
                                if (c.downloaded) {
                                    if (!autoDelete || !activity.cachedFileExists(filename)) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                dirty = false;
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when a record changed and the task was not cancelled.
            boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
