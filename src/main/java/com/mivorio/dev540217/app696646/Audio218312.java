/*
 * Shows a fixed list of audio tracks with playback controls and drives a separately bound playback
 * service through explicit intents, updating its own views from the service's broadcasts. The list
 * is either built in memory from resource arrays or, when the arrays mark it as expandable, loaded
 * from a JSON file or expanded by a playlist manager service. The manager's broadcasts replace the
 * activity's list and hand it on to the playback service. Shuffle and repeat modes are kept in
 * shared preferences and copied onto the local list, the service's list and the toolbar
 * indicators. Long-pressing a track can open a track-info dialog, filled by async metadata tasks
 * behind a progress dialog, or share the track; ringtone-style settings go through write-settings
 * and storage permission steps first. Binding and broadcast receivers are set up in onStart and
 * undone in onStop.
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

import com.mivorio.dev540217.app696646.AudioService.PlaybackState;
import com.mivorio.dev540217.app696646.CacheItem.CacheState;
import com.mivorio.dev540217.app696646.Playlist.AdvanceReason;
import com.mivorio.dev540217.app696646.Playlist.ExpandMode;
import com.mivorio.dev540217.app696646.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app696646.Playlist.RepeatMode;
import com.mivorio.dev540217.app696646.Playlist.ShuffleMode;
import com.mivorio.dev540217.app696646.PlaylistAdapter.TrackClickListener;
import com.mivorio.dev540217.app696646.PlaylistAdapter.TrackContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks; refreshAdapter
 * passes this activity to the PlaylistAdapter for all three roles, so row taps and long presses
 * arrive at onTrackClick and onCreateTrackContextMenu.
 */
public class Audio218312 extends MivorioActivity
                             implements View.OnClickListener, TrackClickListener, TrackContextMenuListener {

    // Name of the analytics event for this activity type.
    private static String getEventName() {
        // Worked example: "Audio" lower-cased is "audio", and the suffix makes "audio_event".
        String name = "Audio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218312_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Holds the last text passed to setTitleText. It is saved and restored with the instance
     * state, and the service receiver compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Filled in by onServiceConnected from the binder and set to null in onDestroy. It is null
     * until the bind completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives. serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean needsProgressRefresh;

    private static boolean initialized = true;

    /**
     * Created with no looper argument while the activity is being constructed, so it posts to the
     * main thread. The track-info callbacks use it to update dialogs from async results.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onStart only when its field is null, and is
     * unregistered and nulled in onStop. This pairing keeps each one registered at most once per
     * start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True only when the service and the local list both exist and the service holds the same
     * playlist by isSamePlaylist. The service receiver uses it to ignore broadcasts for other
     * lists, and prev/next use it to choose between service actions and local cursor moves.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Kept from onToolbarSwatchReady when the swatch is not -1 and used as the background of the
     * music controls.
     */
    private int toolbarSwatchColor;

    /**
     * Passed to ColorUtils.getLabel to build the share text when no track description is
     * available.
     */
    int fallbackColor = -1;
    /**
     * Read from the default display's rotation in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * URI of the last live stream whose metadata fetch came back empty. A later request for the
     * same URI skips the fetch and shows the dialog without listener statistics. It is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch. Cancelling the progress dialog or destroying the activity
     * cancels it, and each result path sets it back to null.
     */
    TrackInfoTask metadataTask;

    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its views and
     * onSaveInstanceState can read the description scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings feed the info dialog. onPrepareDialog hides the heading, divider and
     * text of any null or empty field. They are saved with the instance state so an open dialog
     * comes back with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog's scroll view. It is saved while the dialog is showing and
     * reapplied when the dialog is prepared again; each newly fetched track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is filled until its OK button or a cancel clears it.
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it when the progress dialog is
     * shown, and it is saved as a parcelable so a fetch can be retried after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Static, so a single helper is shared by every instance of this activity.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    /**
     * Views looked up lazily by the text setters. onStop and playTrack clear trackTitleView, and
     * updateSeekBar uses that null value as its cue to reload the now-playing title from the
     * service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * True when the resource arrays mark the playlist as expandable. It decides whether onCreate
     * loads or builds the list, whether onStop saves it and whether onRestart reloads it, and it
     * survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists or when
     * refresh is removed, and in that case showRefreshMenu only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Each flag gates both adding its context-menu entry and acting on that entry when it is
     * selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareMenuShown = true;
    /**
     * Remembers a showRefreshMenu call made before the refresh item existed; onCreateOptionsMenu
     * replays it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /// Whether the parent activity is reachable
    /// @return true if the parent activity is reachable, false otherwise
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * The activity's list. Manager broadcasts replace it wholesale, and onServiceConnected swaps
     * in the service's object when both are the same playlist. It is null until it is built or
     * loaded, so callers check it.
     */
    private Playlist playlist;

    /**
     * Ringtone type values sent to SetRingtoneService as the RINGTONE_TYPE extra and mapped to
     * display names by getRingtoneTypeName; any other value makes that method throw.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Used both as permission request codes and to remember which ringtone type is waiting;
     * requestStoragePermission and onRequestPermissionsResult map them to the TYPE values.
     */
    private static final int REQ_RINGTONE = 1;
    private static final int REQ_NOTIFICATION = 2;
    private static final int REQ_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to pick up the
     * permission chain where it left off.
     */
    private static final int REQ_CHANGE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_SET_ALARM = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_RESUME = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RESTART = 18;
    private static final int MENU_CONTEXT_DELETE = 19;

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)", followed by a space and the URI when showsUrl. Without a title only
     * the URI is used. A non-empty result goes through listening_to; an empty one stays empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                description = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The part in brackets joins whichever of artist, album and year are present, with
                // artist first and commas between them. For example, album "B" and year "2001"
                // with no artist give " (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Since a title was present, the text is already non-empty here, so the URI always
                // follows a space.
                if (track.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else {
                // Without a title a null or empty URI leaves the text empty, and the share callers
                // then use their colour-label fallback.
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = track.uri;
                }
            }
        }
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";

        return description;
     }

    /**
     * The request code and playlist index waiting for the permission dialogs and the system
     * prompt; -1 in both means nothing is pending. Every grant, denial, No or cancel path resets
     * both, so a stale index is never applied later.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Starts or finishes the storage permission step of the ringtone flow. If the permission is
     * already granted it applies the ringtone at once; otherwise it shows a rationale dialog or
     * requests the permission directly, and onRequestPermissionsResult completes the work with the
     * stored pair.
     */
    private void requestStoragePermission(final int requestType, int requestResult) {
        pendingPermissionRequest = requestType;
        pendingPermissionResult = requestResult;
        boolean granted = ContextCompat.checkSelfPermission(Audio218312.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Android returns true here after an earlier refusal, so the rationale dialog explains
            // the request before the system prompt appears again.
            boolean showPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showPermission) {
                DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener: OK issues the request, while Cancel
                        // and any other button drop the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:  // Yes button clicked
                                // Uses the stored field as the request code, so the index kept in
                                // pendingPermissionResult is the one applied when the result
                                // arrives.
                                ActivityCompat.requestPermissions(Audio218312.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // No button clicked
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a tap outside counts the same as Cancel.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onYes, onCancel);
            } else {
                // With no rationale to show, the system prompt appears directly and its result
                // arrives with requestType as the code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Already granted: each REQ code maps to its TYPE, for example REQ_ALARM (3) gives
            // TYPE_ALARM (4). An unknown code does nothing.
            switch (requestType) {
                case REQ_RINGTONE:
                    setRingtoneOf(requestResult, TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION:
                    setRingtoneOf(requestResult, TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM:
                    setRingtoneOf(requestResult, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The work has already run, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Android may deliver an empty grantResults when the request is interrupted, hence the
        // length test before index 0. Only a grant applies the stored index; codes not made here
        // go to the base class.
        switch (requestCode) {
            case REQ_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOf(pendingPermissionResult, TYPE_RINGTONE);
                }
                break;
            }
            case REQ_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOf(pendingPermissionResult, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOf(pendingPermissionResult, TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, including a denial, so a later grant can never reuse this
        // index.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge in
     * milliseconds. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts the list,
     * and PLAYLIST_NOT_LOADED falls back to expanding from the resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.action.LOAD",
                null, Audio218312.this, Audio218312_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218312_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Called with a stream's fetched metadata, or with the empty instance when the fetch is
     * skipped. It clears the fetch bookkeeping at once, then posts the dialog work to the handler,
     * which dismisses the progress dialog, fills the track-info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_STREAM_INFO);
                    String lineEnding = System.getProperty("line.separator");
                    // A null value or the TrackMetadata.empty() instance, compared by reference,
                    // means there is nothing to show beyond the item's own title and description.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, item title "Radio X" and song title "Tune" give "Radio
                            // X", a blank line, then "Tune", using the platform line separator.
                            trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status (any non-zero online counts
                        // as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineEnding
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineEnding
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A live stream carries no artist, album or year here, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown track starts with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call builds the dialog in onCreateDialog; onPrepareDialog then
                    // fills its views from the fields set just above.
                    showDialog(DIALOG_STREAM_INFO);
                    // Remembering a failed stream URI makes the next info request for it skip the
                    // network fetch.
                    if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))
                            && isDifferentFromLastBad(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the notification text if there is any.
     */
    private void setShuffleMode(ShuffleMode newMode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = newMode;

            if (newMode == ShuffleMode.SHUFFLE) {
                // When the service holds the same object, or a list already in the local list's
                // new order, a second shuffle would reorder it again. Without a local list the
                // service copy is always shuffled.
                boolean shuffleServiceCopy = (playlist != null) ? !audioServiceList.hasSameOrder(playlist) : true;
                if (shuffleServiceCopy) {
                    audioServiceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        // The same preferences file is read by loadShuffleMode and loadRepeatMode and written by
        // setRepeatMode. commit writes synchronously before the toast is shown.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // The menu paths pass null, so those changes produce no toast; an empty string is skipped
        // as well.
        if (notificationText != null) {
            if (notificationText.length() > 0) {
                showToast(notificationText);
            }
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active colour; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode currentMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (currentMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the active colour; ALL_TRACKS uses the
     * plain repeat drawable in the active colour; OFF and any other mode use the plain drawable in
     * the inactive colour.
     */
    private void updateRepeatIndicator(RepeatMode currentMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (currentMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service's mode is set through its setter and the local list's through its field. The
     * indicator and the REPEAT_MODE preference follow, so the button cycle and the menu checks
     * read the new value back.
     */
    private void setRepeatMode(RepeatMode newMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (notificationText != null) {
            if (notificationText.length() > 0) {
                showToast(notificationText);
            }
        }
    }

   /**
    * The same listener is attached to both buttons and tells them apart by the which argument. The
    * cancel listener covers dismissals that press neither button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onYes)
            .setNegativeButton(android.R.string.cancel, onYes)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * From API 23 on, writing system settings needs an explicit user grant that
     * Settings.System.canWrite reports; older versions need none, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult then continues into the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(final int requestType, int requestResult) {
        pendingPermissionRequest = requestType;
        pendingPermissionResult = requestResult;
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:  // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName = "com.mivorio.dev540217.app696646";
                        // The settings screen is pointed at one app with a "package:" URI built
                        // from the package name.
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, REQ_CHANGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // No button clicked
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onYes, onCancel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen's resultCode is not read. The grant is checked again directly,
        // and on success the chain continues with the stored request and index; otherwise the
        // pending pair is dropped.
        switch (requestCode) {
            case REQ_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1)) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
            default:
                break;
        }
        // The base class gets every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A single Toast instance is reused; each showToast call replaces its text and shows it again.
     */
    private Toast toast = null;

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
     * Returns true when there is no TelephonyManager or when the reported phone type is anything
     * other than PHONE_TYPE_NONE; it is false only for a device that reports no phone radio. Both
     * the ringtone menu entry and TYPE_RINGTONE requests depend on it.
     */
    private boolean isNotCellular() {
        TelephonyManager tm = ((TelephonyManager) Audio218312.this.getSystemService(Context.TELEPHONY_SERVICE));
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for TYPE_RINGTONE only, that isNotCellular
     * holds. It then starts SetRingtoneService with the item, the playlist folder and the type.
     * Each failed check shows a long toast instead.
     */
    private void setRingtoneOf(int audioIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                // An invalid index leaves track null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(audioIndex)) {
                    track = playlist.getItem(audioIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast toast = Toast.makeText(Audio218312.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isNotCellular() && (ringtoneType == TYPE_RINGTONE)) {
                        Toast.makeText(Audio218312.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio218312.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio218312.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio218312.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Also used for the message text, so an unknown type throws from getRingtoneTypeName
            // before any toast.
            String mediaType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three TYPE constants to localized names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * On connection it takes the service reference, refreshes the seek bar, restarts blinking if
     * this playlist is paused, and reconciles the two lists. A service with no list or an empty
     * one receives the local list. A service holding the same playlist gives its object to the
     * activity, so both share one list. A service playing a different non-empty list is left
     * untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service that is running in
            // our own process we can cast its IBinder to a concrete class and
            // directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Update the progress bar, etc.
            updateSeekBar();
            if ((audioService.getState() == PlaybackState.Paused) && isPlayingThisPlaylist()) {
                if (blinkTicker != null) {
                    blinkTicker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service list takes this activity's playlist, with autoplay
                // turned off and the start index cleared.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A different playlist on the service keeps playing. The activity keeps its
                    // own list, so isPlayingThisPlaylist stays false and prev/next move only the
                    // local cursor.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's object so the rows show the
                        // state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starting playback is deferred to this point when it had been requested before
                // the service was available.
                if (needsProgressRefresh) {
                    playTrack(0);
                    needsProgressRefresh = false;
                }
            }

            // Make sure the shuffle and repeat indicators are updated
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when cacheServiceConnection connects. While it is null, the download and delete menu
     * actions start the cache service with an intent, and restart and cancel-download do nothing.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service that is running in
            // our own process we can cast its IBinder to a concrete class and
            // directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            // Right after connecting, the service is pointed at this activity's cache data file,
            // before any other call uses it.
            audioCacheService.selectFile("Audio218312_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the pending cache target when the cache service goes away.
            pendingCacheTarget = null;
        }
    };

    private AudioCacheStore pendingCacheTarget;
    private boolean cacheServiceBound;

    // Toggles the visibility of the current time text while paused
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies the stored visibility and then flips it, so the time text alternates on
                // each tick. Every path that stops the ticker also forces the view VISIBLE,
                // because the last tick may have left it hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the bar still gets -1 and the
                    // time text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The updater posts itself again only while the service is playing, so it
                    // stops by itself after a pause or stop; updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both colours start equal; applyThemeColors replaces them in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int activeColor = (0xDFFFFFFF);
    private int inactiveColor = (0xDFFFFFFF);

    /**
     * -1 takes the active colour from the toolbar theme, and if there is no such theme the
     * previous activeColor stays. The inactive colour is derived from the active one, or equals it
     * when there is no toolbar theme. Shuffle and repeat are tinted by their stored modes.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
             int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }
        // The inactive colour is derived from the toolbar theme, with the active colour as input.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev and next are tinted and the title, current time and total time text
        // are coloured with the active colour. The two mode indicators go through their update
        // methods so they pick active or inactive by the stored mode.
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators read their modes from preferences rather than from the playlist, which
        // may not exist yet during onCreate.
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            updateShuffleIndicator(loadShuffleMode());
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            updateRepeatIndicator(loadRepeatMode());
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218312_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking
                // the stub's id.
                stub.setInflatedId(-1);  // View.NO_ID
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached for updatePlayPauseButtons; each listener is wired only when its
        // view exists in the inflated controls.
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
        // No null check: the layout is expected to contain the recycler, and the next line would
        // throw without it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads back every key written in onSaveInstanceState, so an open info dialog, a pending
        // fetch, the status text and the refresh-menu flags survive recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsProgressRefresh = false;
        // Decides afresh only when the manager is idle. An expandable list needs the refresh
        // action and is loaded from the saved file; any other list is built in memory straight
        // from the resource arrays.
        if (!Audio218312_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218312_track_types, R.array.Audio218312_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. When an info dialog is showing or a fetch is pending, 0
                // is passed instead.
                long maxAge = (!this.showingTrackInfo) && (pendingTrackInfoItem == null) ? 86400000L : 0;
                loadPlaylist(maxAge);
            } else {
                // The in-memory build takes files, titles, descriptions and types from four
                // parallel resource arrays, with shuffle and repeat from preferences, and the
                // adapter gets the list at once.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.playlistId = "Audio218312/playlist_696646_540217_218312";
                builder = builder.addTracks(this, R.array.Audio218312_track_files, R.array.Audio218312_track_titles, R.array.Audio218312_track_descriptions, R.array.Audio218312_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy: a fresh start still works out expandability from the arrays,
            // while a recreated activity keeps the saved values. If it is expanding, the refresh
            // progress is shown now or deferred until the menu exists.
            if (savedInstanceState == null) {
                // Playlist is loading or expanding, but we should get expandable status from the resource arrays
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218312_track_types, R.array.Audio218312_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio218312_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
         }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Binds the physical Volume Control buttons (typically on the side of the phone) to the media volume

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Without a display the rotation stays at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private static final int DIALOG_STREAM_INFO = 2;
    private static final int DIALOG_GET_STREAM_INFO = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch(id) {
            case DIALOG_STREAM_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case DIALOG_GET_STREAM_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; a cancel after the result arrived
                        // leaves the dialog alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_STREAM_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_STREAM_INFO) {
            // After recreation the restored strings feed these views, so the dialog reappears with
            // the same content.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the new description text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_STREAM_INFO) {
            // Captured in a final local so the async callbacks below refer to the item that was
            // requested.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // It's a stream
                    String itemURL = item.uri;
                    // A stream whose URI matches lastBadHtml skips the fetch and goes straight to
                    // showTrackInfo with empty metadata.
                    if (isDifferentFromLastBad(itemURL)) {
                        pendingTrackInfoItem = item;
                        // The loader reports the stream's metadata to showTrackInfo, which posts
                        // the dialog work to the handler.
                        final AudioLoader.ResultListener callbacks = new AudioLoader.ResultListener() {
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        metadataTask = new AudioLoader(callbacks);
                        ((AudioLoader) metadataTask).execute(new String[]{itemURL});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // On disk file
                    final String fileName = item.uri;
                    pendingTrackInfoItem = item;

                    // A null info goes down the error path with no token or message.
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                onMetadataRetrieved(null, info);
                            } else {
                                onMetadataError(null, null);
                            }
                        }

                        // Fills the dialog fields directly, without the handler. Null album,
                        // artist or year become "" so their sections are hidden, and the item's
                        // own description is used.
                        public void onMetadataRetrieved(Object token, TrackInfo info) {
                            removeDialog(DIALOG_GET_STREAM_INFO);
                            showingTrackInfo = true;
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = info.title;
                            trackInfoAlbum = (info.album != null) ? info.album : "";
                            trackInfoArtist = (info.artist != null) ? info.artist : "";
                            trackInfoYear = (info.year != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            trackInfoDescription = item.description;
                            showDialog(DIALOG_STREAM_INFO);
                        }

                        // Clears the fetch state at once; the dismissal and the short error toast
                        // run on the handler.
                        public void onMetadataError(Object token, String errorMessage) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                               handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_STREAM_INFO);
                                        String s = getString(R.string.error_getting_track_info);
                                        Toast toast = Toast.makeText(Audio218312.this, s, Toast.LENGTH_SHORT);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as descriptors, with the playlist folder prepended when it
                    // is non-empty. For example, folder "music" and file "a.mp3" give
                    // "music/a.mp3". openFd throws IOException when the path can't be opened that
                    // way, and then the error toast follows.
                    if (item.isAsset()) {
                        metadataTask = new AssetTrackInfoTask(callbacks);
                        boolean gotTrackInfo = false;
                        try {
                            String fullPath = fileName;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                fullPath = folder + "/" + fullPath;
                            }
                            AssetFileDescriptor assetFd = this.getAssets().openFd(fullPath);
                            ((AssetTrackInfoTask)metadataTask).execute(new AssetFileDescriptor[]{assetFd});
                            gotTrackInfo = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The task never started, so the fetch state is cleared and the progress
                        // dialog is replaced by the error toast.
                        if (!gotTrackInfo) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_STREAM_INFO);
                                        String s = getString(R.string.error_getting_track_info);
                                        Toast toast = Toast.makeText(Audio218312.this, s, Toast.LENGTH_SHORT);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Files that are not assets go to StreamInfoTask by their URI string.
                        metadataTask = new StreamInfoTask(callbacks);
                        ((StreamInfoTask)metadataTask).execute(new String[]{fileName});
                    }
                }
            } else {
                // With no pending item nothing can be fetched, so the progress dialog is dismissed
                // with the error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_STREAM_INFO);
                            String s = getString(R.string.error_getting_track_info);
                            Toast toast = Toast.makeText(Audio218312.this, s, Toast.LENGTH_SHORT);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again; onStop unbinds when either flag is set.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, Audio218312.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Covers the playback service's state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts for
            // this playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

            }
        }

    /**
     * Ignores every broadcast while the service plays another list. State changes switch the
     * play/pause buttons, the blinking and the seek bar, then refresh the rows. Position changes
     * move the bar and the time text, now-playing changes set the title, and errors replace the
     * title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and the time, shows play and stops blinking. The
                        // title is blanked unless it is the no_track placeholder; for example, an
                        // error message left in the title is cleared.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTicker != null) && (currentTimeView != null)) {
                                blinkTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTitleText("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // while the position starts from zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTicker != null) && (currentTimeView != null)) {
                                blinkTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the whole seek bar, which also restarts the one-second
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTicker != null) && (currentTimeView != null)) {
                                blinkTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTicker != null) {
                                blinkTicker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. If the service is stopped
                    // and the title shows something other than that placeholder, the title is
                    // blanked instead; for example, statusText "Song A" with new text "Song B"
                    // while stopped gives "".
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }

                    setTitleText(nowPlaying);
                } else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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
     * Adopts a loaded or expanded list from the manager, hands it to the playback service, redraws
     * the rows and indicators, and ends the refresh progress after an expansion. A list that is
     * not loaded triggers an expansion from the resources, and an expansion error ends the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before it is replaced. A service with no list
                // counts as playing it, and without a service it stays false, so the audioService
                // calls below run only when a service exists.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }
                // Modes stored in preferences override any modes kept in the loaded file.
                RepeatMode repeatFromPrefs = loadRepeatMode();
                ShuffleMode shuffleFromPrefs = loadShuffleMode();

                Playlist newList = Audio218312_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatFromPrefs;
                    playlist.shuffleMode = shuffleFromPrefs;

                    updatePlaylistOnService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back through the manager. The expanded branch
                    // below does not do this, because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        // The service was playing this playlist, so give it the loaded one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes if the service is paused on this list.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTicker != null) {
                                blinkTicker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from the resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was just expanded. Now we need to get it loaded into the list.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }
                RepeatMode repeatFromPrefs = loadRepeatMode();
                ShuffleMode shuffleFromPrefs = loadShuffleMode();

                Playlist newList = Audio218312_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatFromPrefs;
                    playlist.shuffleMode = shuffleFromPrefs;

                    updatePlaylistOnService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        // The service was playing this playlist, so give it the expanded one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the progress never stays on.
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                // A missing or unknown status name is skipped.
                PlaylistStatus status;
                try {
                    // valueOf throws for an unknown name; that case is caught and the broadcast is
                    // dropped.
                    status = (statusName != null) ? PlaylistStatus.valueOf(statusName) : null;
                } catch (IllegalArgumentException e) {
                    return;
                }
                if (status != null) {
                    switch (status) {
                        // Only an expansion error ends the refresh progress; other statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track the service is on
    private void updatePlaylistOnService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                // Both callers set the playlist field to newPlaylist just before this call, so
                // this test compares the service's list with the new one. When isEqualTo holds,
                // the service's current index is left alone and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist on the service ends the method here: the service keeps
                    // its list and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the service's current
                    // item; otherwise that item is found in the new list by identity and then by
                    // URI. For example, if the current item moved from index 3 to 5, index becomes
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows match what is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every path that reaches here hands over the new list and clears the start index. A
            // service with no list at all always gets it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio218312_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A list built without addTracks, carrying the id, modes and activity class, is set on the
     * manager before the service starts. The service gets the resource array ids to expand from.
     * SAVE_AFTER_EXPANDING writes the result to the same JSON file loadPlaylist reads. The outcome
     * returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218312_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.playlistId = "Audio218312/playlist_696646_540217_218312";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Playlist copy = builder.build();
        Audio218312_PlaylistManager.setCurrentPlaylist(copy);

        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218312_track_files);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218312_track_titles);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218312_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218312_track_types);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218312_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The refresh progress stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it, or
        // until onStop does.
        showRefreshMenu();
    }

    /**
     * The list travels through the manager's static current playlist rather than through the
     * intent, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218312.PlaylistManager.action.SAVE", null, this, Audio218312_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218312_playlist.json");

        Audio218312_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's own
     * preferences, together with the playback state name and the current index. onPause and the
     * refresh action call it, and refreshAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        // Save the current list scroll position
        if (layoutManager != null) {
            int topListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topListItem == RecyclerView.NO_POSITION) {
                topListItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topListItem);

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
     * Creates the adapter once and later only gives it the new list. It then scrolls to the saved
     * top row and, if a start was requested, plays track 0 when the service is stopped or is
     * paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(Audio218312.this, Audio218312.this, Audio218312.this, playlist, R.layout.audio_list_row_audio218312);
                recyclerView.setAdapter(adapter);
            }
            else {
                // Already have an adapter, so just pass the new Playlist to it
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int topItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            if (needsProgressRefresh && (playlist != null) && (audioService != null)) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(0);
                }
                needsProgressRefresh = false;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored. valueOf throws for an
     * unknown stored name. The playlist and service fallbacks are reached only when no preferences
     * object is returned.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(name);
        }
        if (result == null) {
            // Is there a Playlist?
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Same as loadShuffleMode for REPEAT_MODE, with OFF as the stored default and the final
     * fallback.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(name);
        }
        if (result == null) {
            // Is there a Playlist?
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                }
                else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * False when the cache service is not bound or the URI is null or empty; otherwise it asks the
     * service for the file path and checks that the file exists.
     */
    private boolean isCachedFilePresent(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles the cache records with the playlist off the main thread. It clears downloaded
     * flags, starts queued downloads, marks stale playing or streaming entries stopped and stamps
     * the current item's state. It returns whether anything changed, and onPostExecute redraws the
     * rows only then and only if not cancelled. The activity field must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio218312 activity;

        @Override
        protected void onPostExecute(Object results) {
            Boolean needUpdate = (Boolean) results;
            if ((!isCancelled()) && (needUpdate) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean retVal = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean useAutoCleanup = CacheSettings.isCachingEnabled();
                boolean useQueuedCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylistIsThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem serviceCurrentItem = servicePlaylistIsThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();

                    for (int index = 0; (index < numTracks) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceCurrentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is cleared unless auto cleanup is on and the
                                // file is present. With cleanup off, every entry marked downloaded
                                // is reset.
                                if (cacheItem.downloaded && !(useAutoCleanup && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    retVal = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued entries start a download only when auto download is on
                                // and the item is downloadable and not a live stream.
                                if (useQueuedCaching && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                    // If it's playing and it's not this one, then mark it stopped
                                    if (!servicePlaylistIsThis || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        retVal = true;
                                    }
                                 }
                            }
                            // The current item's entry is stamped STREAMING or PLAYING while
                            // playing and PAUSED while paused; any other service state leaves it
                            // as it is.
                            if (servicePlaylistIsThis && isCurrentItem) {
                                // Current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        retVal = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        retVal = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled.
                    int numTracks = activity.playlist.size();
                    for (int index = 0; (index < numTracks) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(useAutoCleanup && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                retVal = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {

                    }
                }
                // Without a playlist or cache service nothing is checked, and the result is false.
                retVal = false;
            }

            return new Boolean(retVal);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, so it restores as null otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so refreshAdapter can restore it.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio218312_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection is undone too, since serviceBindRequested alone
        // is enough.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Blinking starts again from onServiceConnected when the service is still paused.
        if (blinkTicker != null) {
            blinkTicker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The next setTitleText and updateSeekBar calls look these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the start index is 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // The service is on another list, so only the local cursor moves and the rows
                    // are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218312.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218312.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode currentShuffleMode = loadShuffleMode();  // The new one will be the opposite of this...
                if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode currentRepeatMode = loadRepeatMode();  // The new one is the next one

                switch (currentRepeatMode) {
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared either way, so a deferred request is never replayed after the progress
     * has ended.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode currentMode = loadShuffleMode();
                int id = (currentMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = false;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshAdapter can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.share:
                String trackTitle = "";
                // With a service track, the text is the now-playing string through listening_to,
                // unless that string is the no_track placeholder, followed by the URI when the
                // item shows URLs. For example, "Song" and URI "u" give listening_to("Song"), a
                // space, then "u".
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showsUrl())) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                // An empty text falls back to a colour label so the share never sends an empty
                // message.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                // Start the activity
                startActivity(shareIntent);
                retVal = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retVal = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio218312.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return (retVal);
    }

    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor, then, when the adapter has an item at that index and the service
     * exists, hands the list to the service with autoplay off and starts the play action with
     * TRACK_INDEX. Without a bound service the same intent is also used to bind; otherwise the
     * seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes updateSeekBar reload the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(MENU_CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry also needs isNotCellular, matching the refusal in
                    // setRingtoneOf.
                    if (isNotCellular()) {
                        menu.add(MENU_CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(MENU_CONTEXT_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_CONTEXT_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // As set up in onCreateTrackContextMenu, the item id carries the playlist index and the group
        // id the action. -1 marks an item not made here, which goes to the base class.
        int index = item.getItemId();
        boolean retVal = true;
        if (index == -1) {
                retVal = super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_CONTEXT_SET_RINGTONE:
                    // The ringtone, notification and alarm entries go through write settings first
                    // when that grant is missing, then through the storage permission, and only
                    // then reach setRingtoneOf with this index.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_CONTEXT_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQ_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_CONTEXT_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQ_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQ_ALARM, index);
                        }
                    }
                    break;

                // Shares describeTrack's text for the pressed row, or the colour-label fallback,
                // and shows a toast when there is no list or item.
                case MENU_CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String trackTitle = describeTrack(track);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                            } else {
                                Toast.makeText(Audio218312.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio218312.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            // Start the activity
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_CONTEXT_PLAY:
                case MENU_CONTEXT_RESUME:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_CONTEXT_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this list and the pressed
                        // row is its current track.
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_STOP:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_RESTART:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean restarted = false;
                            // On the current track the service seeks back to 0. In both branches
                            // the cache's recorded size for the URI is reset to 0 when the cache
                            // service is bound, and the rows are redrawn only if something was
                            // done.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getUri(index), 0);
                                }
                                restarted = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                                restarted = true;
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Setting the pending item before showDialog matters, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GET_STREAM_INFO);
                        }

                    }
                    break;

                case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads are offered only for downloadable tracks that are not live
                        // streams. Without a bound cache service the request goes out as an
                        // intent, with the AUTOPLAY extra true here and false in the plain
                        // download case.
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false, true);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false, false);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case MENU_CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return retVal;
    }

    private void setTitleText(String text) {
        // The status text is stored even when the view is missing, so saved state and the
        // receiver's comparisons still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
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
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * list: its maximum becomes the duration, the position and times are written, the one-second
     * updater starts if playing and a fresh listener is attached. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentPlaylist = (audioService != null) && isPlayingThisPlaylist();
            if (isCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only when the cached view was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 shows as 0 and "0:00"; a duration of -1 shows as "0:00"
                        // too.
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
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one each time this branch runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from the updater and the
                        // receiver report fromUser false and so never seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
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

                // audioService is non-null here because isCurrentPlaylist required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause is shown only while playing this list; in every other case play is shown, so exactly
     * one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used by the track-info callbacks: the finished request no longer needs cancelling.
     */
    static void dismissTrackProgress(Audio218312 activity) {
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void prepareTrackInfo(Audio218312 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * A null URI gives false, so it is never fetched; when lastBadHtml is null, any non-null URI
     * counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean result = ((html != null) && (!html.equals(lastBadHtml)));
        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }
}
