/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and offers per-track
 * actions from a context menu: sound assignment, sharing, track info and cache control. onStart
 * binds the service and registers broadcast receivers, and onStop undoes both, so code that needs
 * audioService or cacheService checks it for null. The shown list, currentPlaylist, is either
 * built from resource arrays in onCreate or arrives from the playlist manager service after a load
 * or expand request. It is handed to the service when the service plays the same list. Track info
 * runs as wait dialog, background fetch, posted result, then info dialog.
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
 * Acts as the click listener for the control buttons and as both track listeners of
 * PlaylistAdapter; refreshList passes this activity into the adapter for those roles, so the click
 * and context-menu callbacks below arrive from list rows.
 */
public class Audio218279 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Name of the private preferences file that holds the shuffle and repeat modes.
     * saveListPosition and refreshList use getPreferences instead, which is the activity's default
     * file, so the list index, player state and current track live in a different file.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app696646.AudioActivity";

    private static boolean initialised = true;
    /**
     * The repeat and shuffle entries store enum constant names and are read back with valueOf, so
     * renaming a RepeatMode or ShuffleMode constant makes the read of an older stored value throw
     * IllegalArgumentException.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    /**
     * These three keys are written only by saveListPosition into the activity's default
     * preferences; refreshList reads PREF_LIST_INDEX back to restore the scroll position.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Extra that carries the playlist position to the service's play action, set both by the play
     * button and by playTrack.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev540217.app696646.extra.TRACK_INDEX";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; a key changed
     * on one side only makes the restore return null, false or 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the wait dialog starts the
     * fetch and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Request codes that are also stored in pendingRequest and used as permission request codes,
     * so onRequestPermissionsResult can switch on them to pick the sound type; they share values
     * with the dialog ids but live in separate namespaces.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_SYSTEM_SETTING = 50;
    private static final String EVENT_CATEGORY_NAME = "Audio";
    /**
     * Static helper shared by every instance of this activity, used only by isParentReachable
     * here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and by the service's own playlist object when the service connects playing
     * the same list.
     */
    private Playlist currentPlaylist = null;
    private SeekBar seekBar = null;
    private TextView trackTitleView = null;
    /**
     * pendingRequest holds one of the REQUEST_ codes and pendingType holds the track index passed
     * alongside it; -1 in both means nothing is pending. They bridge the permission dialogs, the
     * settings screen and the permission result callback.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    /**
     * Reassigned in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private ImageButton pauseButton = null;
    private ImageButton playButton = null;
    private Toast toast = null;
    /**
     * themeColor tints active controls and accentColor tints inactive indicators; both are
     * recomputed by applyThemeColor, and these starting values stay only if no toolbar theme
     * attribute is found.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set before bindService is
     * called. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; while false, neither the entry nor the action runs.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share context entry and group 4; shareInMenu decides in
     * onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Toggled on each blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Handler bound to the thread that constructs the activity; track-info results are posted
     * through it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; null
     * means not registered, which keeps a second onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver = null;
    private CacheStatusTask cacheStatusTask = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * When true, the next refreshList or service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean refreshPending = false;
    private boolean cacheBound = false;
    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * start it once refreshItem is found; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the playlist manager service, as decided by
     * Playlist.isExpandable over the track type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null when the menu is not built yet or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static helper, which is given the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases the category, so "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException; in this class the callers pass only the three RingtoneManager
     * types handled here.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band", no album and year "1999"
     * give "Song (Band, 1999)". Web items then get a space and their uri. With no title, the text
     * is the uri alone, or empty. A non-empty result is passed through the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        // A null item skips every branch and leaves the text empty, so the method returns "".
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With no artist but album "Best" and year "2001", the branch below gives title
                // plus " (Best, 2001)"; the parentheses are added only if at least one of the
                // three parts is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                // The space is added only when something precedes the uri; inside this title
                // branch the text is already non-empty here.
                if (item.showsUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // No title: the uri stands alone and no artist, album or year is added, even if
                // they are set.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                } else {
                    listeningTo = "";
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Stores the request first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult all know the sound type and track. If permission is already granted it acts
     * at once and clears the pending state. Otherwise it shows a rationale dialog or asks the
     * system directly, with the type as the request code.
     */
    private void requestStoragePermission(final int type, int trackIndex) {
        pendingRequest = type;
        pendingType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest was just set to type, so the request code matches
                                // a REQUEST_ case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio218279.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;

                            // Declining or cancelling the rationale drops the pending request, so
                            // a later permission result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;

                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
            } else {
                // The pending fields are kept here because onRequestPermissionsResult reads
                // pendingType to know which track to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside the three REQUEST_ codes does nothing, but the pending state is still
            // cleared below.
            switch (type) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age;
     * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.LOAD", null, this,
                Audio218279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218279_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result handler for the track-info fetch. It drops the task references at once, since the
     * fetch is finished, and posts the dialog work through the handler. With no usable metadata
     * only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed before the info dialog is shown so the two never
                    // stack.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    // TrackMetadata.empty() is compared by reference, so it works as a marker that
                    // means no metadata, just like null.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With item title "Radio" and song title "Tune", the title becomes
                        // "Radio", two line separators, then "Tune"; an empty song title leaves
                        // just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        String statusText;
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        // Builds five lines: status, current and unique listeners, peak, maximum
                        // and bitrate, each from a format string.
                        infoShoutcast = statusText + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those rows in the info dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    infoScrollY = 0;
                    // The flag makes onPrepareDialog fill the views and is saved, so a recreated
                    // activity shows the dialog again.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no metadata has its uri remembered; isNewHtml then
                    // returns false for it, and the next request for the same stream skips the
                    // network fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished fetch no longer needs cancelling.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Shuffle on keeps the current drawable and tints it with themeColor; any other mode resets
     * the drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the shown playlist and the service's playlist. It reshuffles the
     * service's list only if hasSameOrder says it does not already match currentPlaylist, and
     * always reshuffles it when there is no currentPlaylist. It then persists the mode and updates
     * the icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so getSavedShuffleMode called right after, as in onClick,
        // already sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Off tints the plain repeat icon with accentColor; one-track uses the repeat-one icon and
     * all-tracks the plain icon, both tinted with themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the shown playlist, then updates the icon and stores
     * the enum name in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by the which argument; back
     * or outside-touch dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set by cacheConnection when the cache service connects. While null, the download and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Pause is shown only when the service is playing and its playlist is this screen's list; in
     * every other case play is shown. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean forThisPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while the info dialog is open; OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated activity can
     * resume the wait dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, kept so the wait dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that returned no metadata. The field is volatile, so a write is
     * visible to reads on any other thread.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the info dialog rows; a null or empty value hides that row's heading, line and
     * text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view, saved and reapplied after
     * recreation.
     */
    int infoScrollY;
    /**
     * Inflated in onCreateDialog and filled by onPrepareDialog.
     */
    private View infoView;
    /**
     * Color passed to ColorUtils.getLabel to build the fallback share text.
     */
    int defaultColor = 0xFFFFFFFF;

    /**
     * False for null and for the remembered failed uri: with lastBadHtml "x", "x" gives false and
     * "y" gives true.
     */
    private boolean isNewHtml(String filename) {
        return (filename != null) && !filename.equals(lastBadHtml);
    }

    /**
     * Reports cellular capability; a missing TelephonyManager counts as capable. The ringtone
     * option needs this to be true.
     */
    private boolean hasCellular() {
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen; the
     * result arrives in onActivityResult with REQUEST_SYSTEM_SETTING.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRequest = type;
        pendingType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTING);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingType = -1;
                        break;

                    default:
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat toggles replace the shown text instead of
     * queuing several toasts.
     */
    private void showToast(String text) {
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
     * A themeColor of -1 means derive the foreground color from the toolbar theme; with no theme
     * attribute the previous themeColor stays. accentColor is then the theme's secondary color for
     * that foreground, or equal to themeColor when there is no theme. Finally every control is
     * tinted.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.themeColor = themeColor;
        }

        // accentColor starts as themeColor so it still has a value when the toolbar theme
        // attribute is missing.
        this.accentColor = this.themeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarThemeColor = ThemeUtils.getThemedContext(this, themeResId);
            this.accentColor = ThemeUtils.getSecondaryColor(toolbarThemeColor, this.themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons are redrawn through their update methods, because their
        // tint depends on the saved mode and not only on the theme.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            updateShuffleIcon(getSavedShuffleMode());
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            updateRepeatIcon(getSavedRepeatMode());
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and cellular capability if the type is ringtone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failed
     * check shows a long toast; a ringtone request on a device without telephony gets the wifi
     * message.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    // An out-of-range index leaves item null, which leads to the
                    // could-not-get-item toast.
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * flow moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTING) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1) {
                    requestStoragePermission(pendingRequest, pendingType);
                }
            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id: play, pause and stop go to the service as intents, prev and next
     * either go to the service or move the local index, and the indicators toggle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown list to the service and starts the play action at the
                    // playlist's current index, or 0 with no playlist; without a bound service the
                    // button does nothing.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, prev and next go to the service as rewind
                // and skip. Otherwise only the local current index moves and the list is redrawn,
                // with no playback.
                boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
                if (isPlayingCurrentList) {
                    Intent intent = new Intent(
                            audioService.getRewindAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
                if (isPlayingCurrentList) {
                    Intent intent = new Intent(
                            audioService.getSkipAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field: saved SEQUENTIAL
                // turns shuffle on, anything else turns it off.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    /**
     * The menu item id carries the playlist position and the group id carries the action, matching
     * how onCreateTrackContextMenu adds entries: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info. An id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // Setting a sound needs write-settings access first, then storage permission,
                    // and only then setAsSound; each step hands over through pendingRequest and
                    // pendingType.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        AudioItem item1;
                        if (currentPlaylist != null) {
                            // Unlike setAsSound, the position is not checked with isValidIndex
                            // first; a null item shows the could-not-get-item toast.
                            item1 = currentPlaylist.getItem(position);
                            if (item1 != null) {
                                String listeningText = getListeningText(item1);
                                // With no title and no uri the share text falls back to
                                // listening_to filled with the color label.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

                // Track info only records the item and opens the wait dialog; onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            trackInfoItem = item2;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;

                // Group 11 downloads with autoplay and group 12 without. Only downloadable,
                // non-live items qualify, and the direct service call is used when the cache
                // service is bound, with a DOWNLOAD intent otherwise.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback of the chosen position.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this list and the position is its
                // current track; autoplay is switched off before the intent is sent.
                case 16:
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Restart: for the current track it seeks the service to 0 and resets the cached
                // size; for another track it only resets the cached size, which needs the bound
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            boolean updated = false;
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setSize(currentPlaylist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setSize(currentPlaylist.getUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Delete uses the bound cache service, or a DELETE intent to AudioCacheService
                // when it is not connected.
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Returning here skips setting handled, so unknown groups get exactly super's
                // answer.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires click listeners and the list, restores saved state, then picks
     * the playlist path: load through the manager service, build directly from resources, or wait
     * for a manager job already running. Ends by setting the volume stream, banner, rotation and
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218279_activity_title);

        // The controls live in a ViewStub. NO_ID as the inflated id lets the inflated root keep
        // the id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View layoutView = stub.inflate();
            if (layoutView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its size, so it
        // can skip a layout pass on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // True if a fetch was running or the info dialog was open before recreation; it
            // changes the maximum age passed to loadPlaylist below.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the last title text into the view before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;
        // Only when the playlist manager is not already loading or expanding: an expandable list
        // is loaded from file, otherwise the list is built synchronously from the resource arrays
        // and shown at once.
        if (!Audio218279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218279_track_types, R.array.Audio218279_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms equals 24*60*60*1000, one day, the same age onRestart uses; while
                // track info is open or being restored the age passed is 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // The direct build uses the same playlist id and arrays as expandPlaylist,
                // together with the saved modes, so both paths describe the same list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio218279/playlist_696646_540217_218279";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio218279_track_files,
                        R.array.Audio218279_track_titles, R.array.Audio218279_track_descriptions,
                        R.array.Audio218279_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218279_track_types, R.array.Audio218279_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets the spinner, or a request for it until the menu exists.
            if (Audio218279_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds each dialog once until removeDialog discards it. OK or cancel on the info dialog
     * clears showingTrackInfo; cancelling the wait dialog stops the running fetch and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling when no task is stored does nothing, so that wait dialog is
                        // only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Keeps the share action in the toolbar when shareInMenu is set and removes it otherwise. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareInMenu) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the running fetch, the blink timer and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when the service has a track, skipping the
     * no_track placeholder, and appends the uri for items that show it. Without a track it uses
     * the listening text of the playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent sendIntent;
        String title;
        String listeningText;
        AudioItem item2;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningText1 = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // For example, now-playing "Tune" gives listening_to formatted with "Tune"; a
                    // current item that shows its url then gets a space and its uri appended.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText1 = getString(R.string.listening_to, title);
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (listeningText1.length() > 0) {
                            listeningText1 += " ";
                        }
                        listeningText1 += item2.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        listeningText1 = getListeningText(currentPlaylist.getCurrentItem());
                    }
                }

                listeningText = listeningText1;
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, defaultColor));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only when a playlist exists; otherwise they also fall through to
            // super.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills the five rows and hides any
     * whose text is empty; for the wait dialog it starts the fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            TextView textView;
            ScrollView scrollView;
            View view;
            // Guard so a dialog restored before the info fields are valid is not filled with stale
            // text.
            if (showingTrackInfo && infoView != null) {
                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                view = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is reapplied only in the description branch, and
                        // posted so it runs after the scroll view has laid out its content.
                        scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    finalScrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Live streams are fetched by uri unless that uri already failed; other items read
            // asset metadata through a file descriptor, or stream metadata by uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        AudioLoader.ResultListener callback = new AudioLoader.ResultListener() {

                            // A null result becomes the empty marker, so showTrackInfo handles
                            // both as no metadata.
                            public void onResult(TrackMetadata metadata) {
                                if (metadata == null) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                } else {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        AudioLoader shoutcastTask = new AudioLoader(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    AudioLoader.ResultListener callback = new AudioLoader.ResultListener() {

                        public void onResult(TrackMetadata metadata) {
                            if (metadata == null) {
                                showTrackInfo(item, TrackMetadata.empty());
                            } else {
                                showTrackInfo(item, metadata);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // currentPlaylist can still be null when a restored dialog is
                            // prepared. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3"; an empty or null folder opens "a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the wait dialog is removed at once instead of spinning
                // forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the saved shuffle mode and the saved repeat mode; an
     * unlisted repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem;
        SubMenu repeatSubMenu;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                MenuItem modeItem = subMenu.findItem(savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int savedRepeatModeId;
                repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        savedRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        savedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        savedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        savedRepeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(savedRepeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, and pendingType supplies the track index. The
     * pending state is cleared for every request code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * Only expandable lists are refreshed on restart: an EXPANDED status expands again and a SAVED
     * status reloads with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus expanderStatus = Audio218279_PlaylistManager.getStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog only while it is showing; otherwise no offset
     * is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind exists or is under way, registers the three receivers
     * if they are not registered, then refreshes the seek bar from whatever service is already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before binding so that a playTrack or onStop arriving before
            // onServiceConnected sees a bind under way.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback follows even when nothing is playing.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache status task, unbinds, unregisters all three receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio218279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // updateSeekBar sets the title only while trackTitleView is null, so clearing it here
        // makes the next start show the current now-playing text; a null seekBar also ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * -1 means no toolbar color, so the controls background is left as is; the alternate color
     * goes to applyThemeColor, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int alternateColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(alternateColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Adds entries with the position as item id and the action as group id, which
     * onContextItemSelected decodes. An invalid position adds nothing, and the ringtone entry also
     * needs cellular capability.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellular()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * valueOf throws on an unknown stored name and never returns null, so the fallback chain below
     * runs only when the preferences object is null. The default stored name is OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeText = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as the repeat mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeText = prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == -1) {
                topVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, topVisibleIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both time labels are looked up once and cached; a missing view is skipped.
     */
    private void setCurrentTime(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    private void setTotalTime(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    private AudioCacheStore cacheStore;

    private AudioService audioService;

    /**
     * Below API 23 (M) the permission needs no runtime grant, so this returns true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True whenever the bound service's playlist is the same list as the shown one, whether or not
     * audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * With the menu built, the refresh item expands into its action view; before that, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request too, so a later menu build does not start a stale spinner.
     */
    private void stopRefreshing() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }

    /**
     * Each tick flips the current-time label's visibility. The timer starts on Paused and stops on
     * Playing, Preparing and Stopped, which also set the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Looks up the seek bar again on each call. It is enabled only when the service plays this
     * list: max is the duration, progress and labels come from the position, -1 shows 0 and
     * "0:00", and a one-second progress poll starts while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int progress;
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the poll: progressUpdater reposts itself every 1000 ms while the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
                            if (isPlayingCurrentList) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the position once per second and reposts itself only while playing, so the chain ends
     * when playback stops or onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives broadcasts from the audio service and ignores all of them unless the service is
     * playing this list; state changes update the buttons, the seek bar, the blink timer and the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
            if (isPlayingCurrentList) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; an unknown name makes
                    // valueOf throw IllegalArgumentException and a missing one throws
                    // NullPointerException.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Paused starts the blink timer; the next Playing, Preparing or Stopped
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so rows can show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped and a real title is
                    // shown, new text is blanked so the title stays cleared after a stop.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs no handling; ERROR puts its message, if present, in the
                    // title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded list replaces the
     * shown one, a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when a service is bound and
                // has no playlist or the same one. For example, a bound service with no playlist
                // gives true, so the new list is handed to it.
                boolean isPlayingPlaylist = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio218279_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The saved modes are applied and the list moved to the service before it is
                    // shown, and the loaded list is saved back to file.
                    reloadForNewPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylistFile();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the blink, as on service connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file: build the list from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load but without an explicit save, since the expand request
                // asked the manager to save afterwards; the spinner stops even when no playlist
                // came back.
                boolean isPlayingPlaylist = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist playlist = Audio218279_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    reloadForNewPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if (!"com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch, and their STATUS extra carries a
                // PlaylistStatus name.
                String statusMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // A status name that is not a PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusMessage);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for it.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback, and
     * returns whether any record changed; onPostExecute then redraws the list. onStop cancels it.
     */
    final class CacheStatusTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean isUpdated;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean requeue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a service item.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = currentPlaylist.size();
                    isUpdated = false;
                    int i = 0;
                    // isCancelled is checked per item so a cancel in onStop ends the loop early.
                    while (i < numItems && !isCancelled()) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // The downloaded flag is cleared when caching is disabled or the
                                // file is gone; for example, a deleted cache file with caching on
                                // leaves downloaded false.
                                if (cacheItem.downloaded && !(cachingEnabled && hasCachedFile(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    isUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued again without autoplay. Otherwise a PLAYING or STREAMING
                                // mark on a track that is not the one being played is reset to
                                // STOPPED.
                                if (requeue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isUpdated = true;
                                }
                            }
                            // The track being played gets STREAMING or PLAYING by the service's
                            // mode, or PAUSED; a stopped service leaves its mark unchanged.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        isUpdated = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        isUpdated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isUpdated = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int numItems = currentPlaylist.size();
                    isUpdated = false;
                    int i = 0;
                    while (i < numItems && !isCancelled()) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && hasCachedFile(uri))) {
                                cacheService.setDownloaded(uri, false);
                                isUpdated = true;
                            }
                        }
                        i++;
                    }
                }
            } else {
                if (currentPlaylist != null) {
                    AudioCacheService audioCacheService = cacheService;
                }
                isUpdated = false;
            }
            return new Boolean(isUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only if the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdated = (Boolean) result;
            if (!isCancelled() && isUpdated.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the current index first, then hands the list to the service with autoplay off and
     * sends the play intent for that position. Without a service or an adapter item only the index
     * changes.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached view makes updateSeekBar refresh the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // later refreshes the seek bar.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives the service a new playlist while keeping its current track. If the service's list
     * differs from currentPlaylist and is not the same list as the new one, it returns without
     * handing over. The index is searched only when the service's index is -1 or points at another
     * item than the one playing.
     */
    private void reloadForNewPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // For example, a service index of -1 with a current item whose uri is found at
                    // position 1 of the new list sets the new list's index to 1; indexOf is tried
                    // before indexOfUri.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stop logic still
     * see the latest title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Registers a freshly built list with the same id and saved modes as the manager's current
     * playlist, then asks the manager to expand it from the four resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio218279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218279/playlist_696646_540217_218279";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio218279_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218279_track_files);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218279_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218279_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218279_track_types);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218279_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * top row, 0 by default. A pending refresh starts track 0 if the service is stopped, or paused
     * on another list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio218279));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (refreshPending && currentPlaylist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The manager saves whatever list is registered as current, so currentPlaylist is registered
     * just before the SAVE request.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.SAVE", null, this,
                Audio218279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218279_playlist.json");
        Audio218279_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 for a row that has no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect it takes the cache service from the binder and loads the cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio218279.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio218279.this.cacheBound = true;
            Audio218279.this.cacheService.loadCache("Audio218279_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };


    /**
     * Stores the service, refreshes the seek bar and starts the blink if the service is paused on
     * this list. A non-empty service list that is the same list replaces currentPlaylist, so the
     * screen and the service share one object; otherwise the service gets this list. A pending
     * refresh then plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

}
