/*
 * Shows a list of audio tracks in a RecyclerView, binds to AudioService for playback and to
 * AudioCacheService for downloads, and keeps the seek bar, time labels, title line and play/pause
 * buttons in step with the playback service. The playlist is either built directly from resource
 * arrays or loaded and expanded by Audio218304_PlaylistManager, which reports back through
 * broadcasts to PlaylistManagerReceiver; playlists delivered that way are handed to the service
 * through syncServicePlaylist. Playback state arrives as broadcasts to AudioServiceReceiver, and
 * progress between broadcasts is polled once a second. Track context menus route ringtone,
 * notification and alarm requests through a write-settings then storage permission chain, share
 * through ACTION_SEND, and open a track-info dialog filled by background loaders. Shuffle and
 * repeat modes are pushed to both the local and the service playlist and stored in
 * SharedPreferences so they survive restarts.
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

public class Audio218304 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * One helper shared by every instance; isParentReachable asks it whether the "material" parent
   * can be reached from this activity.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshIcon runs before the options menu exists, so refreshMenuItem is still
   * null; onCreateOptionsMenu reads it and expands the refresh item once found. It is saved in the
   * instance state so a rotation during expansion keeps the spinner.
   */
  private boolean startProgressWhenReady;
  /**
   * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
   * this is set and removes it from the menu otherwise.
   */
  private boolean needRefreshAction;
  /**
   * Checked in refreshPlaylistView and on service connection to start track 0; it is cleared right
   * after it is acted on, and onCreate resets it to false.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * Whether the track arrays describe a playlist that must be loaded or expanded by the playlist
   * manager; it drives saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // The playlist displayed by this activity
  private Playlist playlist;

  // Remember action when waiting for permissions
  private int pendingType = -1;
  /**
   * Both values are -1 when no ringtone, notification or alarm action waits on a permission; every
   * path that ends or refuses a request resets the two together.
   */
  private int pendingTrackIndex = -1;

  // Selected player type
  private PlayerType playbackType = PlayerType.STREAM;

  /**
   * A single Toast is reused by showToast so quick taps on the shuffle or repeat indicators
   * replace the text instead of queueing several toasts.
   */
  private Toast toast = null;

  /**
   * Starting tint only; applyThemeColors replaces both colours from the toolbar theme or from the
   * toolbar swatch before the controls are tinted.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * Resource id passed to ColorUtils.getLabel to build fallback share text when neither the
   * service nor the playlist supplies a track label.
   */
  int shareTitleRes = -1;

  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop; bindRequested
   * records a binding that was asked for but may not have connected yet.
   */
  private boolean serviceBound = false;
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Background check of cache entries against the playlist; onStop cancels it and drops the
   * reference.
   */
  private CacheStatusTask cacheStatusTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog after the description text is set.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the content of the track-info dialog so onPrepareDialog can rebuild
   * it after a rotation; empty or null entries hide their section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched for dialog 3; it is saved as a parcelable so a rotation
   * during loading restarts the fetch in onPrepareDialog.
   */
  AudioItem pendingInfoItem;
  TrackInfoTask infoLoadTask;
  /**
   * Uri of the last live stream whose metadata fetch failed; it is written from the loader's error
   * callback, and a later info request for the same uri skips the network and shows the empty
   * result.
   */
  volatile String lastBadHtml;
  /**
   * True while the track-info dialog should be open; both dialog buttons and cancel clear it, and
   * onCreate uses it to pick the playlist file age.
   */
  boolean showingTrackInfo;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheConnection pendingCacheRequest;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Title colour from the toolbar swatch, also used as the background of the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text put in the title line; it is saved and restored so the title survives a rotation,
   * and it is compared with the no-track string before the title is blanked.
   */
  private String statusText;
  private boolean cacheServiceBound;
  private boolean bindRequested = false;
  /**
   * These flags decide which context menu entries are offered and which selections are acted on;
   * as initialised here ringtone, notification and alarm are off and share is on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private boolean titleVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the main thread even when loader
   * callbacks arrive elsewhere.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  @Override
  public void onTrackClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs isNotPhone, which is true when no telephony service exists
      // or its phone type is anything other than PHONE_TYPE_NONE.
      if (ringtoneAllowed && isNotPhone()) {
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
   * Builds the "listening to" line from an item's metadata, or returns "" when there is nothing to
   * show.
   */
  private String buildTrackLabel(AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      if (text == null || text.length() <= 0) {
        // With no title, the uri stands alone and no artist, album or year is appended.
        text = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Only present fields are joined; for example title "Song", artist "A", album "B" and no
        // year gives "Song (A, B)", while only a year "Y" gives "Song (Y)".
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum)
              text += ", " + album;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.showsUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
    }
    // An empty label stays "" rather than a formatted string, so callers can test length and
    // substitute their own fallback text.
    String result = text.length() > 0 ? getString(R.string.listening_to, text) : "";
    return result;
  }

  /**
   * Marks the track current, hands the whole playlist to the service and asks it to play the given
   * index through a start-service intent.
   */
  private void playTrackAt(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    // The item is taken from the adapter so an index that the adapter cannot resolve plays
    // nothing.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter!=null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      // The service plays from startIndex 0 with autoplay off; the chosen track travels in the
      // TRACK_INDEX extra instead.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio218304.this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Dropping the cached title view makes updateSeekBar fetch it again and rewrite it from the
      // service's now-playing text.
      titleView = null;
      // The play intent doubles as the bind intent when no binding exists yet; bindRequested is
      // set first so onStop unbinds even if the connection has not arrived.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * True only when the service is bound and playing from a playlist that isSamePlaylist reports
   * equal to this screen's playlist; most controls use it to tell local from service state.
   */
  private boolean isPlaylistPlaying() {
    boolean result = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      result = playlist.isSamePlaylist(servicePlaylist);
    }
    return result;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Dispatches on the group ids set in onCreateTrackContextMenu; the item id is the track index.
    boolean handled = true;
    int pos = item.getItemId();
    // Items with id -1 carry no track index and are left to the base class.
    if (pos != -1) {
      switch (item.getGroupId()) {
        case 6: // Track info
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(pos);
            if (selectedItem != null) {
              selectedItem.type.isLiveStream();
              // The item is stored before showDialog(3) because onPrepareDialog for the progress
              // dialog reads pendingInfoItem to start the fetch.
              pendingInfoItem = selectedItem;
              showDialog(3);
            }
          }
          break;
        case 1: // Ringtone
          if (ringtoneAllowed) {
            // When the app may already write system settings the chain skips to the storage
            // permission; otherwise the write-settings screen is opened first and onActivityResult
            // resumes with the same type and index.
            if (canWriteSettings()) {
              requestStoragePermission(1, pos);
            } else {
              requestWriteSettingsPermission(1, pos);
            }
          }
          break;
        case 2: // Notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, pos);
            } else {
              requestWriteSettingsPermission(2, pos);
            }
          }
          break;
        case 3: // Alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, pos);
            } else {
              requestWriteSettingsPermission(3, pos);
            }
          }
          break;
        case 4: { // Share
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(pos);
              if (currentItem != null) {
                String shareText = buildTrackLabel(currentItem);
                // An empty label, e.g. a track with neither title nor uri, falls back to the
                // generic share text.
                if (shareText.length()==0) {
                  shareText = getString(R.string.listening_to, ColorUtils.getLabel(Audio218304.this, shareTitleRes));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(Audio218304.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio218304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;
        }
        // Downloads the track and asks for autoplay; a bound cache service is called directly,
        // otherwise the request goes to the service as a DOWNLOAD intent. Live streams and
        // non-downloadable items are skipped.
        case 11: { // Download and play
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(pos);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadAudio(trackItem.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
        // Same as case 11 but with autoplay off in both the direct call and the intent extra.
        case 12: { // Download
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(pos);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadAudio(trackItem.uri, false, false);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                startService(intent);
              }

            }
          }
          break;
        }
        case 13: // Cancel download
          // Cancelling needs a bound cache service; with none bound the request is dropped.
          if (playlist != null && cacheService != null) {
            AudioItem trackItem = playlist.getItem(pos);
            if (trackItem != null) {
              cacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        case 14: // Play
          playTrackAt(pos);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // Play from start
          playTrackAt(pos);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          // Pause and stop only reach the service when this playlist is the one playing and the
          // chosen row is its current track.
          if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17: // Stop
          if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        // Deletes the cached file directly through a bound service, or with a DELETE intent when
        // none is bound.
        case 19: { // Delete download
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(pos);
            if (trackItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(trackItem.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", trackItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        // For the playing track, seeks to 0 and zeroes the cached size; for any other track only
        // the cache entry is zeroed. The list is redrawn only when one of these ran.
        case 18: { // Rewind to start
          if (audioService != null && playlist != null) {
            boolean handled1;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setSize(playlist.getUri(pos), 0);
              }
              handled1 = true;
            }
            else if (cacheService != null) {
              cacheService.setSize(playlist.getUri(pos), 0);
              handled1 = true;
            }
            else {
              handled1 = false;
            }
            if (handled1) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        default:
          handled = super.onContextItemSelected(item);
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Caches the title view after its first lookup; statusText is updated even when the view is
   * missing so the text can still be saved.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Looks the seek bar up again on every call because onStop clears the cached reference.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar range is the track duration, so progress and position share the same units.
          seekBar.setMax(audioService.getDuration());
          // Sets the title only when the cached view was dropped, as playTrackAt does before a new
          // track.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPos = audioService.getPosition();
          // A position or duration of -1 is shown as "0:00".
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Polling starts only while playing; progressUpdater re-posts itself each second until
            // playback stops.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every call; moves not made by the user are ignored, and a
        // user drag seeks only when this playlist is the one playing, though the time label
        // follows the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying())
                audioService.seekTo(progress);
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
        // audioService is non-null here because this branch requires it.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // With no service or another playlist playing, the bar is disabled so a drag cannot seek
        // the wrong track.
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Refreshes seek bar and elapsed time from the service once a second; each run schedules the
   * next only while the service reports playing, so pausing ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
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
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Caches the elapsed-time view after the first lookup; a missing view makes the call a no-op.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Same lazy lookup as setCurrentTimeText, for the total-duration label.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Each tick flips the elapsed-time view between visible and invisible; it is started on pause
   * and stopped on play, stop, prepare and onStop, which also make the view visible again.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        // The flag flips after it is applied, so the tick after a visible one hides the view and
        // the next shows it.
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Clears the pending request and fills the track-info fields from the loaded metadata, then
   * swaps the progress dialog for the info dialog.
   */
  void showTrackInfo(AudioItem item, final TrackMetadata result) {
    infoLoadTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      final AudioItem finalItem = item;
      // Posted to the main-thread handler because loader callbacks and the asset error path may
      // arrive off the UI thread or during dialog preparation.
      handler.post(new Runnable() {
        @Override
        public void run() {
           removeDialog(3);
           // The identity check against TrackMetadata.empty() is what the error paths pass. Those
           // show only the title and hide the stream section.
           if (result != null && result!=TrackMetadata.empty()) {
             String lineSeparator = System.getProperty("line.separator");
             if (result.getSongTitle().length() > 0) {
               // A known song title is added below the item title after a blank line, e.g.
               // "Station" then "Current song".
               trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + result.getSongTitle();
             }
             else
               trackInfoTitle = finalItem.title;
             // The stream section lists on/offline status, current and unique listeners, peak and
             // max listeners and bitrate, one per line.
             trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))  + lineSeparator +
                                  getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                  getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                  getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                  getString(R.string.metadata_bitrate, result.bitrate);
           }
           else {
             trackInfoTitle = finalItem.title;
             trackInfoShoutcast = "";
           }
          // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = finalItem.description;
          // A new result starts at the top of the dialog.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(finalItem.uri);
        }
      });
    }
  }

  /**
   * Used by the track-info callbacks: the finished request no longer needs cancelling.
   */
  void cancelTrackInfoTask() {
    infoLoadTask = null;
    pendingInfoItem = null;
  }

  /**
   * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
   */
  void resetTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * True when the uri is non-null and is not the last stream whose metadata fetch failed; e.g.
   * after "s1" fails, "s1" gives false and "s2" gives true.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Records the action and track, then either runs it at once when WRITE_EXTERNAL_STORAGE is held
   * or asks for the permission; type 1, 2 or 3 is also the request code that
   * onRequestPermissionsResult maps back.
   */
  private void requestStoragePermission(final int type, int trackIndex) {
    pendingType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for a rationale, a dialog explains first and only OK sends the request;
      // Cancel or dismissal clears the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio218304.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Permission already held: types 1, 2 and 3 map to RingtoneManager ringtone, notification
      // and alarm, and the pending fields are cleared because no result callback will follow.
      switch (type) {
        case 1:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Checks storage, playlist and item, then hands the item, playlist folder and sound type to
   * SetRingtoneService; each failed check shows a toast instead.
   */
  private void setRingtoneOrSound(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item;
      if (playlist != null) {
        item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // Live streams have no file to install as a sound.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!isNotPhone() && type==RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent setRingtone = new Intent(this, SetRingtoneService.class);
            setRingtone.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
            setRingtone.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtone.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtone);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws, and callers pass only
   * the three handled here.
   */
  private String getRingtoneTypeName(int type) {
    String result;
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

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds an empty expander with the saved shuffle and repeat modes, publishes it through the
   * manager's static setter before starting the EXPAND action, and lets the manager fill it from
   * the track resource arrays and save it afterwards.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218304_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218304.this);
    expander.playlistId = "Audio218304/playlist_696646_540217_218304";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = this.getClass().getName();
    Playlist expandedPlaylist = expander.build();
    Audio218304_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218304_track_files);
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218304_track_titles);
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218304_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218304_track_types);
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218304_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshIcon();
  }

  /**
   * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
   */
  private void loadPlaylistFile(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.LOAD", null, this, Audio218304_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218304_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio218304_activity_title);
    // Inflates the music controls into the stub; a null result hides the stub.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView==null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // often; the other controls are wired once and not kept.
    if (playButton==null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton==null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Restores track-info dialog state, title text and refresh flags; the keys must match those
    // written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
    pendingPlaylistRefresh = false;
    // A load or expand already in progress in the manager is left alone, and its broadcast will
    // deliver the playlist.
    if (!Audio218304_PlaylistManager.isLoading(Audio218304.this)) {
      playlistExpandable = Playlist.isExpandable(Audio218304.this, R.array.Audio218304_track_types, R.array.Audio218304_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; while the info dialog is open or loading, 0 is passed instead.
        loadPlaylistFile((!showingTrackInfo && pendingInfoItem==null) ? 86400000L : 0L);
      }
      else {
        // A playlist that needs no expansion is built directly from the resource arrays and shown
        // at once, without the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218304.this);
        expander.playlistId = "Audio218304/playlist_696646_540217_218304";
        expander = expander.addTracks(this, R.array.Audio218304_track_files, R.array.Audio218304_track_titles, R.array.Audio218304_track_descriptions, R.array.Audio218304_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start during a running load, expandability is recomputed so the menu shows the
      // refresh item; after a rotation the saved flags are kept.
      if (savedInstanceState==null) {
        playlistExpandable = Playlist.isExpandable(Audio218304.this, R.array.Audio218304_track_types, R.array.Audio218304_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio218304_PlaylistManager.isExpanding(this)) {
        showRefreshIcon();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch.
    applyThemeColors(-1);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio218304_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A title colour of -1 means no swatch colour; the controls bar keeps its background and only
   * the button tint is updated.
   */
  @Override
  protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
    if (titleColor!=-1) {
      toolbarColor = titleColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(buttonColor);
  }

  /**
   * A swatch colour of -1 derives the active colour from the toolbar theme's foreground; the
   * inactive colour is the theme's secondary colour for it, or equals the active colour when no
   * toolbar theme is set.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor==-1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme!=0) {
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme!=0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play!=null)
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause!=null)
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView text;
    text = (TextView) findViewById(R.id.track_title);
    if (text!=null)
      text.setTextColor(activeColor);
    text = (TextView) findViewById(R.id.time_current);
    if (text!=null)
      text.setTextColor(activeColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev!=null)
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next!=null)
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat tints depend on the current mode, so they are redrawn through their
    // update methods rather than tinted directly.
    if (shuffle!=null)
      updateShuffleIcon(loadShuffleMode());
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat!=null)
      updateRepeatIcon(loadRepeatMode());
    text = (TextView) findViewById(R.id.time_total);
    if (text!=null)
      text.setTextColor(activeColor);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Publishes the current playlist through the manager's static setter before starting the SAVE
   * action, which writes it to the playlist file.
   */
  private void savePlaylist() {
    Intent audioIntent = new Intent("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.SAVE", null, this, Audio218304_PlaylistManager.class);
    audioIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218304_playlist.json");
    Audio218304_PlaylistManager.setCurrentPlaylist(playlist);
    startService(audioIntent);
  }

  // Hands the new playlist to the service, carrying over the current track when the tracks match
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.beginTransfer();
        // With callers assigning playlist before this call, this compares the service copy with
        // the new playlist; a different playlist in the service is left untouched.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // If the service's current index no longer points at the item it is playing, the item is
          // searched in the new playlist by identity and then by uri; -1 leaves the new playlist's
          // index as it was.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist inherits the service's playback state before replacing the service
        // copy.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row saved
   * by savePlaybackPosition.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218304));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index;
        index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (pendingPlaylistRefresh && playlist != null && audioService!=null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        // A pending refresh starts track 0 only when the service is stopped, or paused on a
        // different playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String status;
      boolean samePlaylist = false;
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service copy with the old
        // playlist; a service with no playlist counts as a match.
        samePlaylist = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio218304_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The saved modes override whatever the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          // Saving at once keeps the playlist file current after each successful load.
          savePlaylist();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Resumes blinking if the loaded playlist is the one the service holds paused.
          if (audioService!= null && isPlaylistPlaying() && audioService.getState()== AudioService.PlaybackState.Paused) {
            if (titleBlinker!=null) {
              titleBlinker.start();
            }
          }
        }
      }
      else
      if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else
      if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        samePlaylist = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio218304_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist!=null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Hidden even when the manager returned no playlist, so the spinner never stays up after
        // expansion ends.
        hideRefreshIcon();
      }
      else
      if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else
      if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.ERROR".equals(action)) {
        status = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
        if (status!=null) {
          PlaylistStatus pstatus;
          try {
            pstatus = PlaylistStatus.valueOf(status);
          } catch (IllegalArgumentException e) {
            // A status string that names no PlaylistStatus constant is ignored.
            return;
          }
          switch (pstatus) {
            case ERROR_EXPANDING:
              hideRefreshIcon();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reacts to service broadcasts only while this screen's playlist is the one playing, so another
   * screen's playback does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {
            // Stopped resets the bar and time, shows play, ends blinking and blanks the title
            // unless it already reads the no-track text.
            case Stopped:
              if (seekBar==null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (titleBlinker!=null && currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (titleBlinker!=null && currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows play and starts blinking the elapsed time.
            case Paused:
              updatePlayPauseButtons(false);
              if (titleBlinker!=null) {
                titleBlinker.start();
              }
              break;
            // Preparing shows the new now-playing text, shows pause and resets progress for the
            // incoming track.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (titleBlinker!=null && currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            default:
              break;
          }
          // Every state change redraws the list so row indicators follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPos = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
        }
        else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
          if (text!=null && text.length()!=0) {
            // Non-empty text is blanked while the service is stopped and the title is not already
            // the no-track text; empty or missing text becomes the no-track string.
            if (audioService!=null && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
          else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        }
        else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
          // Service error messages replace the title line; a null message changes nothing.
          String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
          if (text != null) {
            setTrackTitle(text);
          }
        }
      }
    }
  }

  /**
   * On connect, refreshes the controls and reconciles playlists: an empty service receives this
   * playlist, while a service already holding the same playlist becomes the source, replacing the
   * local object and the adapter's data.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState()== AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
        if (titleBlinker!=null) {
          titleBlinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Null or size 0 counts as empty, so the service gets this playlist without starting
        // playback.
        if (servicePlaylist==null || servicePlaylist.size()==0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else {
          boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (samePlaylist) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A start requested before the service was bound runs here, once.
        if (pendingPlaylistRefresh) {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * The pause button shows only while playing this screen's playlist; in every other case the play
   * button shows.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlaylistPlaying();
    if (playButton==null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton!=null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton==null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton!=null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Binds the cache service and points it at this screen's own cache file; disconnect also drops
   * any pending cache request.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectFile("Audio218304_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingCacheRequest = null;
    }
  };

  /**
   * Reads the saved repeat mode, defaulting to OFF when the key is absent.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // Enum valueOf throws on an unknown name instead of returning null, so the fallback below
      // runs only when preferences is null.
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as loadRepeatMode for the shuffle mode stored under "PLAYLIST_MODE", defaulting to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Expands the refresh action view when the menu exists; otherwise records the wish for
   * onCreateOptionsMenu.
   */
  private void showRefreshIcon() {
    if (refreshMenuItem!=null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view and always clears the deferred flag so a later menu creation does
   * not restart the spinner.
   */
  private void hideRefreshIcon() {
    if (refreshMenuItem!=null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 the loading spinner; their contents are filled in
   * onPrepareDialog, which runs on every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: // Track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3: { // Getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the running loader and clears the request, so no info
        // dialog follows.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (infoLoadTask != null) {
              infoLoadTask.cancel(true);
              infoLoadTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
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
    // The share item is always pinned to the action bar when sharing is enabled, and removed
    // otherwise.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is captured here so later showRefreshIcon and hideRefreshIcon calls act on
    // the live item.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshIcon();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running info loader and drops the service reference so late callbacks find no
   * service.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoLoadTask!=null) {
      infoLoadTask.cancel(true);
      infoLoadTask = null;
     }
    pendingInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = true;
    switch (id) {
      case R.id.refresh:
        // Saves the scroll position before the playlist is rebuilt by expansion.
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share: {
        String shareText = "";
        // A track in the service wins: its now-playing text (unless it is the no-track text) plus
        // the uri when the item shows its URL; otherwise the playlist's current item is labelled.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1!=null && item1.showsUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        if (shareText.length()==0) {
          shareText = getString(R.string.listening_to, ColorUtils.getLabel(Audio218304.this, shareTitleRes));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.shuffle_mode_on:
        // handled stays false so the base class also receives the shuffle selection.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Without a playlist, repeat selections are passed to the base class instead.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        handled = false;
    }
    if (!handled)
      handled = super.onOptionsItemSelected(item);
    return handled;
  }

  /**
   * Stores the scroll row and playback state whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    retainingInstance = false;
  }

  /**
   * Fills the dialogs each time they are shown: dialog 2 from the saved trackInfo fields, dialog 3
   * by starting the right loader for pendingInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: // Track info
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A missing title shows a placeholder text; every other section is hidden when its
            // field is empty.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            }
            else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          // Each section has a heading, a rule and a text view, shown or hidden together.
          View artistRule = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading!=null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistRule!=null)
              artistRule.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading!=null)
              artistHeading.setVisibility(View.GONE);
            if (artistRule!=null)
              artistRule.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumRule = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading!=null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumRule!=null)
              albumRule.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading!=null)
              albumHeading.setVisibility(View.GONE);
            if (albumRule!=null)
              albumRule.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearRule = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading!=null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearRule!=null)
              yearRule.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading!=null)
              yearHeading.setVisibility(View.GONE);
            if (yearRule!=null)
              yearRule.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading!=null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastRule!=null)
              shoutcastRule.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading!=null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastRule!=null)
              shoutcastRule.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionRule = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading!=null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionRule!=null)
              descriptionRule.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Scrolling is posted so it runs after the new text is laid out, restoring the
                // offset saved across rotation.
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
            if (descriptionHeading!=null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionRule!=null)
              descriptionRule.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: // Getting track info
        // Live streams fetch stream metadata, assets are read through a file descriptor and other
        // files through StreamInfoTask; each result or error ends in showTrackInfo.
        final AudioItem finalItem = pendingInfoItem;
        if (finalItem != null) {
          if (finalItem.type.isLiveStream()) {
            // A stream that failed before goes straight to the empty result without another
            // network request.
            if (isNewBadHtml(finalItem.uri)) {
              pendingInfoItem = finalItem;
              AudioLoader.ResultListener streamListener = new AudioLoader.ResultListener() {
                @Override
                public void onResult(TrackMetadata result) {
                  showTrackInfo(finalItem, result);
                }

                @Override
                public void onError(String message, int code) {
                  // The failing uri is remembered before the empty result is shown, so the next
                  // request for it is skipped.
                  lastBadHtml = finalItem.uri;
                  showTrackInfo(finalItem, TrackMetadata.empty());
                }
              };
              AudioLoader shoutcastTask = new AudioLoader(streamListener);
              infoLoadTask = shoutcastTask;
              shoutcastTask.execute(new String[] {finalItem.uri});
            }
            else {
              showTrackInfo(finalItem, TrackMetadata.empty());
            }
          }
          else {
            pendingInfoItem = finalItem;
            AudioLoader.ResultListener fileListener = new AudioLoader.ResultListener() {
              @Override
              public void onResult(TrackMetadata result) {
                showTrackInfo(finalItem, result);
              }

              @Override
              public void onError(String message, int code) {
                showTrackInfo(finalItem, TrackMetadata.empty());
              }
            };
            if (finalItem.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
              infoLoadTask = assetTask;
              try {
                String path = finalItem.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // Assets live under the playlist folder when one is set; e.g. folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[] {descriptor});
              }
              catch (IOException e) {
                // Failed to get asset file descriptor (probably doesn't exist)
                e.printStackTrace();
                // A missing asset clears the request and shows title-only info; the post delays it
                // past the current dialog preparation.
                infoLoadTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(finalItem, TrackMetadata.empty());
                    }
                  });
                }
              }
            }
            else {
              StreamInfoTask streamTask = new StreamInfoTask(fileListener);
              infoLoadTask = streamTask;
              streamTask.execute(new String[] {finalItem.uri});
            }
          }
        }
        else {
          // With nothing to load, the spinner is removed on the next main-thread turn.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes; an unexpected repeat
   * mode checks OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem subItem = null;
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          subItem = subMenu.findItem(R.id.shuffle_mode_off);
        else
          subItem = subMenu.findItem(R.id.shuffle_mode_on);
        if (subItem != null)
          subItem.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem subItem = null;
        Playlist.RepeatMode mode = loadRepeatMode();
        int subItemId;
        switch (mode) {
          case OFF:
            subItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            subItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subItemId = R.id.repeat_mode_all;
            break;
          default:
            subItemId = R.id.repeat_mode_off;
            break;
        }
        subItem = subMenu.findItem(subItemId);
        if (subItem != null)
          subItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (android.os.Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Stores the pending action, then explains and opens the system write-settings screen for this
   * package; request code 50 brings the user back to onActivityResult.
   */
  private void requestWriteSettingsPermission(final int type, int trackIndex) {
    pendingType = type;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * On return from the write-settings screen, a grant resumes the stored action at the
   * storage-permission step; a refusal clears it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: // Write settings permission
        if (canWriteSettings()) {
          // Permission granted, so initiate pending action
          if (pendingType!=-1 && pendingTrackIndex!=-1) {
            requestStoragePermission(pendingType, pendingTrackIndex);
          }
        }
        else {
          pendingType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True when there is no telephony service or it reports a phone type other than PHONE_TYPE_NONE.
   */
  private boolean isNotPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Request codes 1, 2 and 3 are the action types used by requestStoragePermission; the stored
   * track index is applied only when the first result is a grant.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Runs for every request code, so the pending action never outlives one result.
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Walks the playlist in the background, reconciling cache entries with files on disk and with
   * the service's current track, and returns whether the list should redraw.
   */
  final class CacheStatusTask extends AsyncTask<Object, Integer, Boolean> {
    Audio218304 activity;

    @Override
    protected final Boolean doInBackground(Object[] params) {
      boolean refresh = false;
      // Nothing is checked without a playlist and a bound cache service.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoDlete = CacheSettings.isCachingEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        // The empty item stands for "no current track" when the service plays another playlist, so
        // isSameAs matches no row.
        AudioItem currentItem = AudioItem.empty();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (samePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              // The cache service is first checked by uri; the comparison with the current item
              // applies to every row.
              boolean isCurrentTrack = item.isSameAs(currentItem);
              if (activity.cacheService.contains(url)) {
                // Verify downloaded files still exist
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  boolean exists = false;
                  // Existence is tested only while caching is enabled; in every other case exists
                  // stays false, so a downloaded entry is marked not downloaded.
                  if (autoDlete && activity.cacheService != null && url != null && url.length() > 0) {
                    String path = activity.cacheService.getFilePath(url);
                    exists = new File(path).exists();
                  }
                  if (!exists) {
                    activity.cacheService.setDownloaded(url, false);
                    refresh = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued entries that are downloadable and not live are
                // started here.
                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadAudio(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // Entries marked playing or streaming that are not the service's current track
                  // are set back to STOPPED.
                  if (!samePlaylist || !isCurrentTrack) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    refresh = true;
                  }
                }
              }
              // The current track's entry takes STREAMING, PLAYING or PAUSED from the service;
              // other states leave it alone.
              if (samePlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    refresh = true;
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    refresh = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  refresh = true;
                }
              }
            }
          }
        }
        else {
          // Verify downloaded files still exist
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  boolean exists = false;
                  if (autoDlete && activity.cacheService != null && url != null && url.length() > 0) {
                    String path = activity.cacheService.getFilePath(url);
                    exists = new File(path).exists();
                  }
                  if (!exists) {
                    activity.cacheService.setDownloaded(url, false);
                    refresh = true;
                  }
                }
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }
      return Boolean.valueOf(refresh);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean refresh) {
      // The adapter is redrawn only when the task ran to completion and changed something.
      if (!isCancelled() && refresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter!=null) {
          adapter.notifyDataSetChanged();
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
   * Saves the first fully visible row, or 0 when none is, along with the playlist's playback state
   * name and current index.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int index;
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            int playerIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", playerIndex);
          }
          // commit writes synchronously, so the values are on disk before the activity goes
          // further into the background.
          editor.commit();
        }
      }
    }
  }

  ///////////////////////////////////////////////////////
  ///////             Service start and stop        /////
  ///////////////////////////////////////////////////////
  @Override
  protected void onStart() {
    // Reads the player type, binds the playback service and registers the three receivers once
    // each; the null checks stop double registration when onStart runs again before onStop.
    super.onStart();
    playbackType = PodcastPreferences.getPlayerType(this);
    // bindRequested guards against binding twice while a connection is still pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (serviceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null)
        registerReceiver(serviceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }
    // Refreshes controls at once in case the service is already bound.
    updateSeekBar();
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
   * Handles the transport and mode buttons; play and pause are routed through service intents.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio218304.this, audioService.getClass());
          // Plays the playlist's current index, or 0 when there is no playlist.
          playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, Audio218304.this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio218304.this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // Prev and next drive the service only when this playlist is playing; otherwise they move
        // the local current index and redraw the list.
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getRewindAction(), null, Audio218304.this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter!=null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(Audio218304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getSkipAction(), null, Audio218304.this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter!=null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(Audio218304.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Tapping the indicator toggles between sequential and shuffle.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = loadRepeatMode();
        // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (mode) {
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
   * Local and service playlists are shuffled separately. The service copy is reshuffled only when
   * hasSameOrder reports it differs from the activity playlist, which avoids a second reorder of
   * the same content. The mode is saved under "PLAYLIST_MODE".
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // With no local playlist there is nothing to compare, so the service copy is always
        // reshuffled.
        boolean sameContent = playlist!=null ? servicePlaylist.hasSameOrder(playlist) : false;
        if (!sameContent) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sequential and unknown modes show the plain icon in the inactive colour; shuffle only switches
   * the tint to the active colour and keeps the current drawable.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, redraws the indicator and saves it
   * under "REPEAT_MODE" for loadRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK uses the
   * single-track icon and ALL_TRACKS the plain icon, both in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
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
          // setColorFilter replaces any earlier filter, so the tint left on the icon is
          // activeColor.
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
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
   * Empty messages are skipped; otherwise the shared toast's text is replaced and shown again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast==null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast!=null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * On return to a stopped screen with an expandable playlist, an EXPANDED status rebuilds the
   * playlist and a SAVED one reloads a file up to 24 hours old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio218304_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }

  /**
   * Saves the dialog state, refresh flags and title text read back in onCreate; the keys must
   * match there, including "LastBad7Html".
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is kept.
    if (showingTrackInfo && trackInfoView!=null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView!=null) {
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

  /**
   * Releases everything onStart took: the bind, the three receivers and the cache check task, and
   * saves the playlist unless the manager is already saving.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio218304_PlaylistManager.isSaving(Audio218304.this)) {
      savePlaylist();
    }
    if (cacheStatusTask!=null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    // Unbinds when a bind was requested even if it never connected, matching the bindService call
    // in onStart or playTrackAt.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (serviceReceiver != null) {
      unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver!=null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (titleBlinker!=null) {
      titleBlinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // Dropping the cached views makes updateSeekBar and setTrackTitle look them up again after a
    // restart.
    titleView = null;
    seekBar = null;
    hideRefreshIcon();
  }

  /**
   * Parent activity class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

}
