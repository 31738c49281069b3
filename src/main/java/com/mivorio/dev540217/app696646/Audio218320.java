/*
 * Runs a music-player screen. It shows a playlist of tracks, binds to a playback service, and
 * drives the transport buttons, the seek bar, the shuffle and repeat indicators, a track-info
 * dialog, and setting a track as ringtone, notification or alarm sound. The playlist is either
 * built straight from resource arrays or loaded and expanded by a playlist manager service, which
 * reports back by broadcast; PlaylistManagerReceiver then swaps the list in and syncs it with the
 * playback service. Binding and the three broadcast receivers are set up in onStart and torn down
 * in onStop. Most UI updates are gated on isPlayingOurPlaylist, because the service can hold
 * another screen's playlist. Setting a ringtone is a chain of callbacks (write-settings screen,
 * then storage permission, then SetRingtoneService), and pendingRequestCode and pendingMediaType
 * carry the request across those steps.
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
 * Implements a music player.
 */
public class Audio218320 extends MivorioActivity
   implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
   private static boolean sDefaultEnabled = true;

   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
    * under the "material" key.
    */
   private static MivorioActivity.ActivityHelper sParentNavigator = new MivorioActivity.ActivityHelper();

   /**
    * Toolbar background colour from onToolbarSwatchReady, which also paints the music controls bar
    * with it.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
    * instance state, and compared with the no_track string to decide whether a stop or now-playing
    * update should blank the title.
    */
   private String statusText;
   /**
    * Set when the playback service connects and cleared only in onDestroy; onServiceDisconnected
    * resets serviceBound but leaves this reference in place.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * When non-null, cache actions such as downloads and deletions call it directly; otherwise they
    * start AudioCacheService with an intent.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Background cache reconciliation task; onStop cancels it and drops the reference.
    */
   private CacheStatusTask cacheStatusTask;
   /**
    * Root view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
    * onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info description. It is reset to 0 for each newly shown track,
    * saved in onSaveInstanceState and re-applied when the dialog is prepared.
    */
   int trackInfoScrollY;
   /**
    * Text for the track-info dialog sections. onPrepareDialog hides any section whose text is null
    * or empty. These values survive recreation through instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info lookup has been requested but not yet shown. Group 6 of the context menu
    * sets it, and onPrepareDialog for dialog 3 reads it to start the lookup. It is saved as a
    * Parcelable so a lookup in progress restarts after recreation.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running info lookup. Cancelling the progress dialog or destroying the activity cancels it
    * with interruption.
    */
   TrackInfoTask trackInfoTaskRef;
   /**
    * Uri of the last live stream whose lookup returned no metadata. isNewHtml compares against it
    * so the same stream is not queried again and empty info is shown at once. Volatile because it
    * may be read or written outside the main thread.
    */
   volatile String lastBadHtml;
   /**
    * Whether the track arrays describe a playlist that must be expanded by the playlist manager
    * service rather than built directly.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or adapter refresh starts track 0 and then clears the
    * flag.
    */
   private boolean pendingPlaylistRefresh;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show the refresh spinner made before the options menu existed, so
    * onCreateOptionsMenu can show it once the menu item is created.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is true only for expandable playlists and
    * is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is meant to be open. Its OK and cancel handlers clear it,
    * and it is saved so the dialog content can be restored.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheStore cacheRequestTracker;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Passed to ColorUtils.getLabel to build fallback share text when no track text is available.
    */
   int selectedIndex = -1;
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
    * step; -1 means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingMediaType = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Initial tint colours, replaced by applyToolbarColors, which onCreate calls and
    * onToolbarSwatchReady calls again.
    */
   private int primaryColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBound is true while connected. serviceBinding is set as soon as bindService is called,
    * so onStart does not bind twice while a connection is pending. onStop unbinds when either flag
    * is set and then clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   /**
    * Current phase of the paused-time blink; the blink runnable flips it on each tick.
    */
   private boolean blinkOn = false;
   /**
    * Posts dialog work back to the thread that created the activity, so lookup callbacks can
    * update dialogs safely.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Connection to the playback service. On connect it reconciles the service's playlist with the
    * activity's own and refreshes the controls.
    */
   private ServiceConnection playerServiceConnection =
      new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder binder)
         {
            // The binder carries the service in serviceRef; the cast assumes the bound service
            // returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar and the title could not be filled before the service was known, so they
            // are refreshed now.
            updateProgressBar();
            // A track of this playlist that was already paused before binding makes the current
            // time blink right away.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingOurPlaylist())
            {
               startBlinking();
            }

            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's instance so both share one list and its current index. If the
            // service has no list, or an empty one, it is given ours. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
               Playlist serviceList = audioService.getPlaylist();
               if (serviceList != null && serviceList.size() != 0)
               {
                  if (playlist.isSamePlaylist(serviceList))
                  {
                     playlist = serviceList;
                     // startIndex 0 and autoplay off are set on each hand-over, so giving the
                     // playlist to the service does not itself start playback.
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(serviceList);
                     }
                  }
               }
               else
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               // A refresh requested before the service connected starts playback from the first
               // track here.
               if (pendingPlaylistRefresh)
               {
                  playTrackAt(0);
                  pendingPlaylistRefresh = false;
               }
            }
            updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName)
         {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
         }
      };

   private ServiceConnection cacheServiceConnection =
      new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName componentName, IBinder binder)
         {
            // The cache service must have its data file selected before it is used, so that is
            // done on connect.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("Audio218320_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName componentName)
         {
            cacheServiceBound = false;
            // Disconnecting the cache service also drops cacheRequestTracker.
            cacheRequestTracker = null;
         }
      };

   // Toggles the visibility of the current time text while paused.
   private BlinkTimer blinkTimer =
      new BlinkTimer(
         new Runnable()
         {
            // Runs on each tick of the blink timer that startBlinking starts while playback is
            // paused.
            @Override
            public final void run()
            {
               if (currentTimeView != null)
               {
                  // With blinkOn true the label is shown and with false it is hidden; flipping
                  // afterwards makes successive ticks alternate between the two.
                  if (blinkOn)
                  {
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  else
                  {
                     currentTimeView.setVisibility(View.INVISIBLE);
                  }
                  blinkOn = !blinkOn;
               }
            }
         });

   /**
    * Polls the service position once a second and writes it to the seek bar and the time label. It
    * reschedules itself only while the service reports playing, so pausing or stopping ends the
    * loop; updateProgressBar starts it again.
    */
   private Runnable progressRunnable =
      new Runnable()
      {
         @Override
         public final void run()
         {
            if (audioService != null)
            {
               if (seekBar != null)
               {
                  int currentTime = audioService.getPosition();
                  // A position of -1 means the service has no position, and the label then shows
                  // "0:00".
                  if (currentTime != -1)
                  {
                     seekBar.setProgress(currentTime);
                     setCurrentTimeText(TimeFormatter.format(currentTime));
                  }
                  else
                  {
                     seekBar.setProgress(currentTime);
                     setCurrentTimeText("0:00");
                  }
                  if (audioService.isPlaying())
                  {
                     // Posting on the seek bar ties the callback to that view's message queue; a
                     // one-second delay matches the label's whole-second format.
                     seekBar.postDelayed(progressRunnable, 1000L);
                  }
               }
            }
         }
      };

   /**
    * Builds the share text for one item. Details are joined in the order artist, album, year with
    * commas, and empty ones are skipped. For example, title Song, artist Band and year 1999 give
    * "Song (Band, 1999)". A link item then adds a space and its uri. With no title only the uri is
    * used; with neither, or for a null item, the text is empty. A non-empty result is wrapped in
    * the listening_to string.
    */
   private String buildListeningToText(AudioItem audioItem)
   {
      String text;
      if (audioItem != null)
      {
         text = audioItem.title;
         if (text != null && text.length() > 0)
         {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (artist != null && artist.length() > 0)
            {
               hasArtist = true;
            }
            else
            {
               hasArtist = false;
            }

            if (album != null && album.length() > 0)
            {
               hasAlbum = true;
            }
            else
            {
               hasAlbum = false;
            }

            if (year != null && year.length() > 0)
            {
               hasYear = true;
            }
            else
            {
               hasYear = false;
            }

            // Details are added only when at least one of artist, album or year is present, so a
            // bare title gets no empty brackets.
            if (hasArtist || hasAlbum || hasYear)
            {
               String details = text + " (";
               if (hasArtist)
               {
                  details += artist;
                  if (hasAlbum)
                  {
                     details += ", " + album;
                  }
                  if (hasYear)
                  {
                     details += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  details += album;
                  if (hasYear)
                  {
                     details += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  details += year;
               }
               text = details + ")";
            }
            // Only link items get their uri appended after the title text.
            if (audioItem.showsUrl())
            {
               if (text.length() > 0)
               {
                  text += " ";
               }
               text += audioItem.uri;
            }
         }
         else
         {
            // With no title the uri is used alone, whether or not the item is a link item.
            String audioItemUri = audioItem.uri;
            if (audioItemUri != null && audioItemUri.length() > 0)
            {
               text = audioItem.uri;
            }
            else
            {
               text = "";
            }
         }
      }
      else
      {
         text = "";
      }
      // The listening_to format string wraps the text; an empty text stays empty so callers can
      // fall back to other share text.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Second step of the ringtone chain, after write-settings access is confirmed. mediaType holds
    * the playlist index chosen in the context menu, not a media type. Both values are stored first
    * so the dialog or permission callbacks can pick them up later. With storage permission already
    * granted, request codes 1, 2 and 3 map to the ringtone, notification and alarm types, and the
    * pending values are then cleared.
    */
   private void setMediaWithPermission(int requestCode, int mediaType)
   {
      pendingRequestCode = requestCode;
      pendingMediaType = mediaType;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED)
      {
         // Android asks for a rationale after an earlier denial. In that case the request is sent
         // only after the user confirms the explanation dialog.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener okListener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // showConfirmDialog uses this one listener for both buttons, so the button id
                     // decides between requesting the permission and giving up.
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The request code sent here is 1, 2 or 3, so
                           // onRequestPermissionsResult can tell which sound type to set.
                           ActivityCompat.requestPermissions(Audio218320.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        }
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingMediaType = -1;
                           break;
                        }
                     }
                  }
               };
            // Dismissing with back or by touching outside also abandons the pending request.
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingMediaType = -1;
                  }
               };
            showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
         }
         else
         {
            // Without a rationale the permission is requested directly, and
            // onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode);
         }
      }
      else
      {
         switch (requestCode)
         {
            case 1:
            {
               setRingtoneFromItem(mediaType, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2:
            {
               setRingtoneFromItem(mediaType, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3:
            {
               setRingtoneFromItem(mediaType, RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
               break;
         }
         // Cleared after handling so that a later permission or settings result cannot replay this
         // request.
         pendingRequestCode = -1;
         pendingMediaType = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist from its JSON file, passing the
    * given maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * to PlaylistManagerReceiver; a not-loaded result triggers expansion.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent =
         new Intent("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.LOAD",
            null, this, Audio218320_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218320_playlist.json");
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Turns a lookup result into the dialog fields. The comparison with TrackMetadata.empty() is by
    * identity, so only that shared empty value or null counts as "no metadata". Artist, album and
    * year are always reset to empty, which hides those three sections; the description comes from
    * the item itself.
    */
   private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
   {
      if (metadata != null && metadata != TrackMetadata.empty())
      {
         String eol = System.getProperty("line.separator");
         // A stream title is appended after a blank line: an item titled "Radio X" with song
         // "Tune" gives "Radio X", two line separators, then "Tune".
         if (metadata.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }
         // An online value of 0 reads as offline and any other value as online. The listener counts
         // and the bitrate each go on their own line.
         trackInfoShoutcast =
            (metadata.online != 0 ?
               getString(R.string.metadata_status_online) :
               getString(R.string.metadata_status_offline)) +
               eol +
               getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
               eol +
               getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
               eol +
               getString(R.string.metadata_max_listeners, metadata.maxListeners) +
               eol +
               getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Completion point of every info lookup. The task references are cleared first so cancelling
    * the progress dialog no longer cancels a finished task. The UI work is posted to the handler
    * so it runs on the activity's thread whatever thread the callback came from.
    */
   void showTrackInfo(
      final AudioItem item,
      final TrackMetadata metadata)
   {
      trackInfoTaskRef = null;
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(
            new Runnable()
            {
               @Override
               public final void run()
               {
                  // The progress dialog is removed, not just dismissed, so the next request
                  // creates and prepares it afresh and starts a new lookup.
                  removeDialog(3);
                  fillTrackInfo(item, metadata);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  // A live stream that returned no metadata is remembered, so asking again for the
                  // same stream shows empty info without another network query.
                  if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                     && isNewHtml(item.uri))
                  {
                     lastBadHtml = item.uri;
                  }
               }
            });
      }
   }

   /**
    * Used by the track-info callbacks: the finished lookup no longer needs cancelling.
    */
   static void clearTrackInfo(Audio218320 activity)
   {
      activity.trackInfoTaskRef = null;
      activity.pendingTrackInfoItem = null;
   }

   /**
    * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
    */
   static void updateTrackInfoViews(Audio218320 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Tints the shuffle button for a mode. Sequential mode, and any unknown mode, resets the icon
    * and uses the accent colour. Shuffle keeps the current icon and only switches to the primary
    * colour, so shuffle-on is shown by colour alone.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
   {
      ImageButton imageView =
         (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         switch (shuffle)
         {
            case SEQUENTIAL:
            {
               imageView.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE:
            {
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               imageView.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies a shuffle mode to the activity's list and then to the service's list, updates the
    * indicator, persists the mode and optionally shows a toast. Shuffling reorders a list. The
    * service's list is reshuffled only when the activity has no list or the two orders differ, so
    * a shared or already-matching list is not shuffled twice.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffle, String status)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffle;
         if (shuffle == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist serviceList;
      if (audioService != null)
      {
         serviceList = audioService.getPlaylist();
      }
      else
      {
         serviceList = null;
      }
      if (serviceList != null)
      {
         serviceList.shuffleMode = shuffle;
         if (shuffle == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist == null || !serviceList.hasSameOrder(playlist))
            {
               serviceList.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffle);

      // Stored under PLAYLIST_MODE in a shared preferences file, which getShuffleMode reads back;
      // commit writes synchronously before the next read.
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffle.name());
            editor.commit();
         }
      }

      // Menu callers pass null, so only the on-screen button shows a toast.
      if (status != null && status.length() > 0)
      {
         showToast(status);
      }
   }

   /**
    * Repeat off and any unknown mode show the plain repeat icon in the accent colour. One-track
    * repeat shows the repeat-one icon and all-tracks repeat the plain icon, both in the primary
    * colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeat)
   {
      ImageView imageView =
         (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (repeat)
         {
            case OFF:
            {
               imageView.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               imageView.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS:
            {
               imageView.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(
                  ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               imageView.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the repeat mode to the service and the activity's playlist, updates the indicator,
    * persists it under REPEAT_MODE for getRepeatMode, and toasts a non-empty status.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String status)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeat);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeat;
      }
      updateRepeatIndicator(repeat);

      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      if (status != null && status.length() > 0)
      {
         showToast(status);
      }
   }

   /**
    * Both the OK and Cancel buttons go to the same listener, so callers must switch on the button
    * id; a separate cancel listener covers dismissal without a button.
    */
   private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okListener)
         .setNegativeButton(android.R.string.cancel, okListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Exactly one of play and pause is visible: pause only when the service is playing and holds
    * this screen's playlist, and play otherwise. Both buttons are found lazily because onCreate
    * may run before the controls stub is inflated.
    */
   private void updatePlayPauseVisibility(boolean playing)
   {
      boolean showPause;
      if (playing && isPlayingOurPlaylist())
      {
         showPause = true;
      }
      else
      {
         showPause = false;
      }
      {
         if (playButton == null)
         {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null)
         {
            if (showPause)
            {
               playButton.setVisibility(View.GONE);
            }
            else
            {
               playButton.setVisibility(View.VISIBLE);
            }
         }
      }
      {
         if (pauseButton == null)
         {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            if (showPause)
            {
               pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
               pauseButton.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * True only with a bound cache service, a non-empty name and an existing file at the path the
    * cache service gives for that name. CacheStatusTask calls it from its background loop.
    */
   private boolean isCachedFileAvailable(String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0
         && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * A null uri is never "new", and neither is the uri of the stream whose last lookup came back
    * empty.
    */
   private boolean isNewHtml(String trackInfoHtml)
   {
      return trackInfoHtml != null && !trackInfoHtml.equals(lastBadHtml);
   }

   /**
    * First step of the ringtone chain when the app may not yet change system settings. Confirming
    * opens the system write-settings screen for this package with request code 50.
    * onActivityResult then re-checks access and continues with setMediaWithPermission using the
    * stored values, while declining or dismissing clears them.
    */
   private void requestWriteSettingsPermission(int requestCode, int mediaType)
   {
      pendingRequestCode = requestCode;
      pendingMediaType = mediaType;
      DialogInterface.OnClickListener okListener =
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // Request permission.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  default:
                  {
                     pendingRequestCode = -1;
                     pendingMediaType = -1;
                     break;
                  }
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingMediaType = -1;
            }
         };
      showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
   }

   // Hands the freshly loaded playlist to the service, keeping the current track position.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing is handed over until both the service and a new list exist.
      if (audioService != null && newPlaylist != null)
      {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null)
         {
            Playlist.beginTransfer();
            // When the service's list differs from the new one but is the same playlist, the
            // service's position is carried over. A different playlist in the service makes the
            // method return early, leaving the service untouched.
            if (!currentPlaylist.isEqualTo(playlist))
            {
               if (!currentPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // The service's own index is kept when the item there is the one it is playing.
               // Otherwise the playing item is searched for in the new list, first as an item and
               // then by uri. For example, with index -1 and a playing uri "b.mp3" found only by
               // uri at position 5, the new list's index becomes 5.
               int index = currentPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     index = newPlaylist.indexOf(current);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state, so the list reflects whether
            // playback is running or paused.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * One Toast is created lazily and reused, so rapid status changes replace its text instead of
    * queueing several toasts. Null or empty text shows nothing.
    */
   private void showToast(String status)
   {
      if (status != null && status.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(status);
            toast.show();
         }
      }
   }

   /**
    * Recomputes the primary and accent colours and tints the controls with them. A textColor of -1
    * means none was supplied; the primary colour then comes from the toolbar theme's foreground if
    * that theme attribute is set, and otherwise keeps its previous value. The accent colour starts
    * as the primary colour and is replaced by the theme's secondary colour when the theme exists.
    */
   private void applyToolbarColors(
      int textColor)
   {
      if (textColor == -1)
      {
         int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      }
      else
      {
         primaryColor = textColor;
      }

      // The accent color is derived from the toolbar theme when available.
      accentColor = primaryColor;
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
      }

      {
         // Adjust the play button color.
         ImageView imageView =
            (ImageView) findViewById(R.id.play);
         if (imageView != null)
         {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
         }
      }
      {
         // Adjust the pause button color.
         ImageView imageView =
            (ImageView) findViewById(R.id.pause);
         if (imageView != null)
         {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
         }
      }
      {
         // Adjust the track title color.
         TextView titleView =
            (TextView) findViewById(R.id.track_title);
         if (titleView != null)
         {
            titleView.setTextColor(primaryColor);
         }
      }
      {
         // Adjust the time text color.
         TextView titleView =
            (TextView) findViewById(R.id.time_current);
         if (titleView != null)
         {
            titleView.setTextColor(primaryColor);
         }
      }
      {
         // Adjust the prev button color.
         ImageView imageView =
            (ImageView) findViewById(R.id.prev);
         if (imageView != null)
         {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
         }
      }
      {
         // Adjust the next button color.
         ImageView imageView =
            (ImageView) findViewById(R.id.next);
         if (imageView != null)
         {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
         }
      }
      {
         // Adjust the shuffle indicator color.
         ImageView imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);
         // The indicators are redrawn through their update methods because the colour they use
         // depends on the current mode.
         if (imageView != null)
         {
            updateShuffleIndicator(getShuffleMode());
         }
      }
      {
         // Adjust the repeat indicator color.
         ImageView imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
         if (imageView != null)
         {
            updateRepeatIndicator(getRepeatMode());
         }
      }
      {
         // Adjust the time text color.
         TextView titleView =
            (TextView) findViewById(R.id.time_total);
         if (titleView != null)
         {
            titleView.setTextColor(primaryColor);
         }
      }
   }

   /**
    * Third step of the ringtone chain; index is a playlist position. It requires mounted external
    * storage, a playlist, a valid index and an item. Live streams are refused, and the ringtone
    * type is refused on devices without a phone radio. Otherwise the item, the playlist folder and
    * the type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver. Each
    * failure is reported with a long toast.
    */
   private void setRingtoneFromItem(int index, int ringType)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem audioItem;
            // Do we have something at that index?
            if (playlist.isValidIndex(index))
            {
               audioItem = playlist.getItem(index);
            }
            else
            {
               audioItem = null;
            }
            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!isPhoneAvailable() && ringType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)),
            Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * Makes index current in the activity's list and, when the adapter has an item there and the
    * service is known, gives the service the list and sends a play request with TRACK_INDEX.
    * Without a service, or with no item at that index, only the selection changes.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
         startService(intent);

         // Dropping the cached title view makes updateProgressBar re-read the now-playing text,
         // because it sets the title only when this view is null.
         trackTitleView = null;

         // If not yet bound, binding with the same play intent lets the connect callback refresh
         // the controls; otherwise they are refreshed at once.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateProgressBar();
         }
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Yields "audio_event"; the default-locale lowercasing of "Audio" gives that text.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to display names. Any other value throws
    * IllegalArgumentException, so callers must pass one of those three.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      String typeName;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return typeName;
   }

   /**
    * statusText is updated even when the title view cannot be found, so saved state and the stop
    * checks still see the latest title.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Builds an empty playlist descriptor from the persisted shuffle and repeat modes and publishes
    * it through the manager's static setter before starting the EXPAND request, since the service
    * reads it from there. The request carries the resource-array ids and file name and asks for a
    * save after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * status arrives.
    */
   private void expandPlaylist()
   {
      Intent intent =
         new Intent("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio218320_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio218320/playlist_696646_540217_218320";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio218320_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio218320_track_files);
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio218320_track_titles);
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio218320_track_descriptions);
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio218320_track_types);
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218320_playlist.json");
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * Creates the adapter once, with this activity as context, click listener and context-menu
    * listener; later calls only swap in the current playlist. The scroll position saved by
    * savePlaybackPosition is then restored.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(
               new PlaylistAdapter(
                  this,
                  this,
                  this,
                  playlist,
                  R.layout.audio_list_row_audio218320));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         // Because && binds tighter than ||, a pending refresh starts track 0 when the service is
         // stopped, or when it is paused on a different playlist; playback of the same list is
         // left alone.
         if (pendingPlaylistRefresh && playlist != null && audioService != null)
         {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !same)
            {
               playTrackAt(0);
            }
            pendingPlaylistRefresh = false;
         }
      }
   }

   /**
    * The persisted name wins, with OFF as the default when nothing is stored, so the playlist and
    * service fallbacks run only if the preferences object is null. A stored name that is not a
    * RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeat = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeat == null)
      {
         if (playlist != null)
         {
            repeat = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeat = audioService.getRepeatMode();
         }
         else
         {
            repeat = Playlist.RepeatMode.OFF;
         }
      }
      return repeat;
   }

   /**
    * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffle = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffle == null)
      {
         if (playlist != null)
         {
            shuffle = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffle = audioService.getShuffleMode();
         }
         else
         {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }

   /**
    * Saves the first fully visible row, or 0 when no row is fully visible, for
    * refreshPlaylistAdapter to scroll back to. With a playlist it also saves the playback state
    * name and the current index. Activity-private preferences are used, separate from the file
    * holding the modes.
    */
   private void savePlaybackPosition()
   {
      if (layoutManager != null)
      {
         int listIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when both the service and a playlist exist and the service holds the same playlist
    * as this screen.
    */
   private boolean isPlayingOurPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Settings.System.canWrite exists only from Android 6.0 (API 23), so earlier versions are
    * treated as already allowed.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * After stopping the timer the label is forced visible, because the last tick may have left it
    * hidden.
    */
   private void stopBlinking()
   {
      if (blinkTimer != null)
      {
         blinkTimer.stop();
      }
      if (currentTimeView != null)
      {
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing TelephonyManager is treated as having a phone; otherwise only PHONE_TYPE_NONE
    * counts as no phone. setRingtoneFromItem and the context menu use this to refuse ringtones on
    * such devices.
    */
   private boolean isPhoneAvailable()
   {
      TelephonyManager telephonyManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null ||
         telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * With no menu item yet, the request is remembered in startProgressWhenReady and
    * onCreateOptionsMenu replays it.
    */
   private void showRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Also clears the remembered request, so a later menu creation does not start the spinner
    * again.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   private void resetProgress()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * The seek bar is looked up again on each call, because onStop clears the field. It is enabled
    * only when the service plays this screen's playlist; its maximum is the track duration, on the
    * same scale as getPosition. The listener seeks the service only for user drags while our
    * playlist is still playing, and the label follows the drag. When another playlist is playing,
    * the bar is disabled and its listener is left unchanged.
    */
   private void updateProgressBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingOurPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               // The max is the track duration, on the same scale as getPosition, so the
               // progress and the label agree.
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               {
                  int currentTime = audioService.getPosition();
                  if (currentTime != -1)
                  {
                     seekBar.setProgress(currentTime);
                     setCurrentTimeText(TimeFormatter.format(currentTime));
                  }
                  else
                  {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
               {
                  int totalTime = audioService.getDuration();
                  // A duration of -1 means unknown and is shown as "0:00".
                  if (totalTime != -1)
                  {
                     setTotalTimeText(TimeFormatter.format(totalTime));
                  }
                  else
                  {
                     setTotalTimeText("0:00");
                  }
               }
               // Starts the one-second polling loop; progressRunnable stops it when playback
               // stops.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                  {
                     if (fromUser && audioService != null)
                     {
                        if (isPlayingOurPlaylist())
                        {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar sb)
                  {
                  }

                  @Override
                  public final void onStopTrackingTouch(SeekBar sb)
                  {
                  }
               });

            updatePlayPauseVisibility(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * The manager's static current playlist is set before the SAVE intent is sent, because the
    * service saves whatever it finds there.
    */
   private void savePlaylist()
   {
      Intent intent =
         new Intent("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.SAVE",
            null, this, Audio218320_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218320_playlist.json");
      Audio218320_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinkTimer != null)
      {
         blinkTimer.start();
      }
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Negative indexes from the adapter are ignored.
    */
   @Override
   public final void onTrackClick(int index)
   {
      if (index >= 0)
      {
         playTrackAt(index);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the long-press menu for one row. The group id picks the action (6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share) and the item id carries the row position, which
    * onContextItemSelected reads back as the playlist index. The ringtone entry also requires a
    * phone radio. An invalid position leaves the menu empty.
    */
   @Override
   public final void onCreateTrackContextMenu(
      ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && isPhoneAvailable())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio218320_activity_title);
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
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(
         R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return sParentNavigator.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Request 50 comes back from the write-settings screen. The result code is ignored and access
    * is checked again. If access is now granted and a request is still pending, the
    * storage-permission step runs; if not, the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingMediaType != -1)
            {
               setMediaWithPermission(pendingRequestCode, pendingMediaType);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingMediaType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play gives the service this playlist and asks it to start at the current index (0 with no
    * playlist). Prev and next go through the service when it plays our list; otherwise only the
    * local selection moves and the rows are redrawn. The shuffle button toggles between sequential
    * and shuffle based on the persisted mode. The repeat button cycles off, then one track, then
    * all tracks, then off.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         switch (view.getId())
         {
            case R.id.play:
            {
               if (audioService != null)
               {
                  // Start the playlist at the current selected track.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;

                  Intent intent =
                     new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  int i = playlist != null ? playlist.getCurrentIndex() : 0;
                  intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", i);
                  intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            }
            case R.id.pause:
            {
               if (audioService != null)
               {
                  Intent intent =
                     new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case R.id.stop:
            {
               if (audioService != null)
               {
                  Intent intent =
                     new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case R.id.prev:
            {
               if (isPlayingOurPlaylist())
               {
                  Intent intent =
                     new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            }
            case R.id.next:
            {
               if (isPlayingOurPlaylist())
               {
                  Intent intent =
                     new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            }
            case R.id.indicator_shuffle:
            {
               Playlist.ShuffleMode shuffle = getShuffleMode();
               if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
               {
                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            }
            case R.id.indicator_repeat:
            {
               Playlist.RepeatMode repeat = getRepeatMode();
               switch (repeat)
               {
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
            }
         }
      }
   }

   /**
    * The item id is the row position set in onCreateTrackContextMenu; -1 goes straight to the
    * superclass. Groups 1 to 3 start the ringtone chain with the group id as the request code.
    * Group 4 shares, group 6 shows info, groups 11 and 12 download with or without autoplay, 13
    * cancels a download, 14 and 15 play, 16 and 17 pause or stop the current track, 18 restarts
    * it, and 19 deletes the cached file. An unknown group is handed to the superclass; a handled
    * one returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      boolean result;
      if (index != -1)
      {
         switch (item.getGroupId())
         {
            case 1:
            {
               if (ringtoneEnabled)
               {
                  // Without write-settings access, the user is sent to the system screen first,
                  // and onActivityResult resumes the chain.
                  if (canWriteSettings())
                  {
                     setMediaWithPermission(1, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               break;
            }
            case 2:
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     setMediaWithPermission(2, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               break;
            }
            case 3:
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     setMediaWithPermission(3, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               break;
            }
            case 4:
            {
               if (shareEnabled)
               {
                  Intent intent;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        String text = buildListeningToText(audioItem);
                        // An empty description falls back to a label from ColorUtils for
                        // selectedIndex, so the share text is never empty.
                        if (text.length() == 0)
                        {
                           text = getString(R.string.listening_to, ColorUtils.getLabel(this, selectedIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
            }
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // Showing dialog 3 makes onPrepareDialog start the lookup for this pending
                     // item.
                     pendingTrackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  // Only downloadable, non-live items are cached. The bound service is called
                  // directly; otherwise an intent with AUTOPLAY set starts the download.
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.downloadAudio(audioItem.uri, false, true);
                     }
                     else
                     {
                        Intent serviceIntent =
                           new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                        startService(serviceIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.downloadAudio(audioItem.uri, false, false);
                     }
                     else
                     {
                        Intent serviceIntent =
                           new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                     }
                  }
               }
               break;
            }
            case 13:
            {
               // Cancelling needs the bound cache service; with none this group does nothing.
               if (playlist != null && cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }
            case 14:
            {
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case 15:
            {
               playTrackAt(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            // Pause only if the selected track is the one playing from our playlist.
            case 16:
            {
               // Pause only if the selected track is the one playing from our playlist.
               if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent serviceIntent =
                     new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;
            }
            case 17:
            {
               // Stop only if the selected track is the one playing from our playlist.
               if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent serviceIntent =
                     new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;
            }
            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean notify;
                  // Is the selected track the one playing from our playlist?
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     // Remove the offset.
                     if (cacheService != null)
                     {
                        cacheService.setSize(playlist.getUri(index), 0);
                     }
                     notify = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setSize(playlist.getUri(index), 0);
                     notify = true;
                  }
                  else
                  {
                     notify = false;
                  }
                  if (notify)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        Intent serviceIntent =
                           new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                     }
                  }
               }
               break;
            }
            default:
               return super.onContextItemSelected(item);
         }
         result = true;
      }
      else
      {
         result = super.onContextItemSelected(item);
      }
      return result;
   }

   /**
    * Sets up the controls and the list, restores dialog and title state, and then gets the
    * playlist. If the manager service is idle, an expandable playlist is loaded from its saved
    * file, while a plain one is built at once from the track arrays. If the manager is busy, its
    * broadcasts deliver the result later and only the flags are set. Volume keys are bound to the
    * music stream and the toolbar colours are applied last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio218320_activity_title);

      ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
      if (vs != null)
      {
         vs.setLayoutResource(R.layout.music_controls);
         // -1 equals View.NO_ID, so the inflated controls keep the id given in their own layout.
         vs.setInflatedId(-1);
         if (vs.inflate() == null)
         {
            vs.setVisibility(View.GONE);
         }
      }

      // Hook up the listeners for the transport controls.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean loading;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending lookup or an open info dialog counts as restoring state; loadPlaylist then
         // gets a maximum age of 0 instead of a day.
         loading = pendingTrackInfoItem != null ? true : showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         loading = false;
      }

      pendingPlaylistRefresh = false;

      // While the manager is loading or expanding, a second request is not sent;
      // PlaylistManagerReceiver handles the result when it arrives.
      if (!Audio218320_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio218320_track_types,
            R.array.Audio218320_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !loading ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio218320/playlist_696646_540217_218320";
            Playlist.PlaylistExpander loaded = expander.addTracks(this,
               R.array.Audio218320_track_files,
               R.array.Audio218320_track_titles,
               R.array.Audio218320_track_descriptions,
               R.array.Audio218320_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.className = getClass().getName();
            playlist = loaded.build();
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // After recreation the saved flags are kept; only a fresh start recomputes them from the
         // resource arrays.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio218320_track_types,
               R.array.Audio218320_track_files);
         }

         if (Audio218320_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      applyToolbarColors(-1);
   }

   /**
    * Id 2 is the track-info dialog and id 3 the indeterminate "getting track info" progress
    * dialog; other ids go to the superclass. Closing dialog 2 clears showingTrackInfo so it is not
    * treated as open after recreation. Cancelling dialog 3 cancels the running lookup and removes
    * the dialog, so the next request builds a new one; this happens only when a task exists.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 2:
         {
            trackInfoView = LayoutInflater.from(this)
               .inflate(R.layout.audio_track_info, null);
            dialog =
               new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(
                        DialogInterface dialogInterface,
                        int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(
                        DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }
         case 3:
         {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(
                  DialogInterface dialogInterface)
               {
                  if (trackInfoTaskRef != null)
                  {
                     trackInfoTaskRef.cancel(true);
                     trackInfoTaskRef = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * Share is pinned as an always-visible action with its icon, or removed when share is off. The
    * refresh item is kept only when needRefreshAction is set, and a spinner request made before
    * the menu existed is replayed here.
    */
   @Override
   public boolean onCreateOptionsMenu(
      Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Cancels any lookup so its callback does not post into a destroyed activity, and drops the
    * service reference.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      if (trackInfoTaskRef != null)
      {
         trackInfoTaskRef.cancel(true);
         trackInfoTaskRef = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
   }

   /**
    * Share prefers the service's now-playing text, unless it is the no_track placeholder, and adds
    * the uri for link items. Otherwise it uses the current playlist item, and finally a ColorUtils
    * label. Refresh saves the scroll and re-expands. The shuffle items return false, and repeat
    * items do so without a playlist; the final expression then also passes them to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed;
      switch (item.getItemId())
      {
         case R.id.share:
         {
            String listeningToPreferred = "";
            if (audioService != null && audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 &&
                  !trackTitle.equals(getString(R.string.no_track)))
               {
                  listeningToPreferred = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentTrack = audioService.getCurrentItem();
               if (currentTrack != null && currentTrack.showsUrl())
               {
                  if (listeningToPreferred.length() > 0)
                  {
                     listeningToPreferred += " ";
                  }
                  listeningToPreferred += currentTrack.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               listeningToPreferred = buildListeningToText(playlist.getCurrentItem());
            }
            String text = listeningToPreferred;
            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, ColorUtils.getLabel(this, selectedIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            processed = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            processed = true;
            break;
         }
         case R.id.refresh:
         {
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            else
            {
               processed = false;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            else
            {
               processed = false;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            else
            {
               processed = false;
            }
            break;
         }
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
         }
         default:
         {
            processed = false;
            break;
         }
      }
      return processed || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list scroll and playback index every time the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackPosition();
      retainingInstance = false;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields: each section is hidden when its text is empty,
    * and the title falls back to track_has_no_title. Dialog 3 starts the lookup for
    * pendingTrackInfoItem each time it is prepared, which also restarts a lookup restored after
    * recreation. With no pending item, dialog 3 is removed by a posted call, which runs after this
    * callback returns.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            {
               TextView textView =
                  (TextView) trackInfoView
                     .findViewById(R.id.title_text);
               if (textView != null)
               {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     textView.setText(trackInfoTitle);
                  }
                  else
                  {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }
            }
            {
               View artistHeading =
                  trackInfoView.findViewById(R.id.artist_heading);
               View artistLine =
                  trackInfoView.findViewById(R.id.artist_line);
               TextView artistText =
                  (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null)
                  {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null)
                  {
                     artistText.setVisibility(View.GONE);
                  }
               }
            }
            {
               View albumHeading =
                  trackInfoView.findViewById(R.id.album_heading);
               View albumLine =
                  trackInfoView.findViewById(R.id.album_line);
               TextView albumText =
                  (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null)
                  {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null)
                  {
                     albumText.setVisibility(View.GONE);
                  }
               }
            }
            {
               View yearHeading =
                  trackInfoView.findViewById(R.id.year_heading);
               View yearLine =
                  trackInfoView.findViewById(R.id.year_line);
               TextView yearText =
                  (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null)
                  {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null)
                  {
                     yearText.setVisibility(View.GONE);
                  }
               }
            }
            {
               View shoutcastHeading =
                  trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine =
                  trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText =
                  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null)
                  {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }
            }
            {
               View descriptionHeading =
                  trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine =
                  trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText =
                  (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null)
                  {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     // The scroll is posted so it runs after layout, when the description has a
                     // height to scroll; only this section restores the saved offset.
                     final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        scrollView.post(
                           new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           }
                        );
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null)
                  {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem item = pendingTrackInfoItem;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               // A stream whose last lookup came back empty is not queried again; empty info is
               // shown at once instead.
               if (isNewHtml(item.uri))
               {
                  pendingTrackInfoItem = item;
                  AudioLoader.ResultListener receiver =
                     new AudioLoader.ResultListener()
                     {
                        @Override
                        public void onResult(
                           TrackMetadata metadata)
                        {
                           showTrackInfo(item, metadata);
                        }
                     };
                  AudioLoader task = new AudioLoader(receiver);
                  trackInfoTaskRef = task;
                  task.execute(new String[]{item.uri});
               }
               else
               {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else
            {
               pendingTrackInfoItem = item;
               AudioLoader.ResultListener receiver =
                  new AudioLoader.ResultListener()
                  {
                     @Override
                     public void onResult(
                        TrackMetadata metadata)
                     {
                        showTrackInfo(item, metadata);
                     }
                  };
               // Asset tracks are read from the app's assets under the playlist folder: folder
               // "audio" with uri "a.mp3" opens "audio/a.mp3", and a null or empty folder uses the
               // uri alone. A failure to open shows empty info through the handler.
               if (item.isAsset())
               {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                  trackInfoTaskRef = task;
                  try
                  {
                     String trackUri = item.uri;
                     String audioFolder = playlist != null ? playlist.folder : null;
                     String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + trackUri : trackUri;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     trackInfoTaskRef = null;
                     pendingTrackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(
                           new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 showTrackInfo(item, TrackMetadata.empty());
                              }
                           });
                     }
                  }
               }
               else
               {
                  // Any other non-live track has its info read from its uri by a StreamInfoTask.
                  StreamInfoTask task = new StreamInfoTask(receiver);
                  trackInfoTaskRef = task;
                  task.execute(new String[]{item.uri});
               }
            }
         }
         else if (handler != null)
         {
            handler.post(
               new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
         }
      }
   }

   /**
    * Checks the submenu entries that match the persisted shuffle and repeat modes; an unknown
    * repeat mode checks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(
      Menu menu)
   {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null)
         {
            MenuItem itemToCheck = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on);
            if (itemToCheck != null)
            {
               itemToCheck.setChecked(true);
            }
         }
      }
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeat = getRepeatMode();
            int use;
            switch (repeat)
            {
               case OFF:
                  use = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  use = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  use = R.id.repeat_mode_all;
                  break;
               default:
                  use = R.id.repeat_mode_off;
                  break;
            }
            MenuItem itemToCheck = subMenu.findItem(use);
            if (itemToCheck != null)
            {
               itemToCheck.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from setMediaWithPermission. When granted, pendingMediaType, which
    * holds the stored playlist index, is used as the track to set; a denial does nothing further.
    * The pending values are cleared for every code, including ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults)
   {
      boolean granted;
      switch (requestCode)
      {
         case 1:
         {
            granted = grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted)
            {
               setRingtoneFromItem(pendingMediaType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2:
         {
            granted = grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted)
            {
               setRingtoneFromItem(pendingMediaType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3:
         {
            granted = grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted)
            {
               setRingtoneFromItem(pendingMediaType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestCode = -1;
      pendingMediaType = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only expandable playlists are refreshed on return. An EXPANDED status triggers expansion
      // again and SAVED reloads with a one-day maximum age; any other status leaves the list as it
      // is.
      if (playlistExpandable)
      {
         AdManager.resume();
         PlaylistStatus status = Audio218320_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys here must match the ones onCreate reads, including "LastBad7Html". The scroll offset
    * is read from the view only while the info dialog is showing; otherwise the stored field is
    * not written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null)
         {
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

   /**
    * Binds the playback service unless already bound or binding, and registers the service,
    * ringtone and playlist receivers; the null checks keep each receiver from being registered
    * twice. updateProgressBar runs before the connection completes and disables the seek bar until
    * the connect callback refreshes it.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent intent =
            new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
         bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter =
            new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter =
            new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      if (playlistReceiver == null)
      {
         IntentFilter intentFilter =
            new IntentFilter("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }

      updateProgressBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. It then
    * cancels the cache task, unbinds, unregisters every receiver and stops the blink. The cached
    * title and seek-bar views are dropped so the next start looks them up again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio218320_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      if (cacheStatusTask != null)
      {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }
      if (serviceBound || serviceBinding)
      {
         unbindService(playerServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      stopBlinking();

      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   /**
    * A background of -1 means the swatch gave none, and the controls bar keeps its colour; the
    * text colour, also possibly -1, is always passed on to applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int bgColor, int textColor)
   {
      if (bgColor != -1)
      {
         toolbarColor = bgColor;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null)
         {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Applies the results of playlist manager requests: loaded or expanded lists replace the
    * current one, a missing saved list triggers expansion, and an expansion error hides the
    * refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Checked before the field is replaced, because the comparison must use the list shown
            // until now. A service holding no playlist counts as playing ours.
            boolean playingOurPlaylist = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            {
               playingOurPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The loaded list is read from the manager's static slot and given the persisted modes
            // before the service and adapter see it.
            Playlist savedPlaylist = Audio218320_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null)
            {
               playlist = savedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               // The loaded list is saved again straight away.
               savePlaylist();
               if (playingOurPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateProgressBar();

               // Start blinking if we already have a track loaded and we're paused.
               if (audioService != null && isPlayingOurPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list was usable, so the playlist is rebuilt from the track arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playingOurPlaylist = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
            {
               playingOurPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist savedPlaylist = Audio218320_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null)
            {
               playlist = savedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Unlike a load, nothing is saved here, because the expand request already asked
               // the manager to save afterwards.
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               if (playingOurPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner is hidden even when the manager had no playlist to deliver.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString =
               intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // A STATUS extra that names no PlaylistStatus constant is ignored. Only
               // ERROR_EXPANDING has an effect.
               PlaylistStatus status;
               try
               {
                  status = PlaylistStatus.valueOf(statusString);
               }
               catch (IllegalArgumentException e)
               {
                  return;
               }
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshAction();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Every broadcast is ignored unless the service is playing this screen's playlist, so other
    * screens' playback does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (isPlayingOurPlaylist())
         {
            if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action))
            {
               String stateString =
                  intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
               intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
               // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
               // or unknown name. Preparing and Playing show the pause button and stop the blink.
               // Stopped resets the progress and blanks a real title. Paused shows play and starts
               // blinking the time.
               switch (AudioService.PlaybackState.valueOf(stateString))
               {
                  case Preparing:
                  {
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseVisibility(true);
                     stopBlinking();
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  }
                  case Stopped:
                  {
                     resetProgress();
                     updatePlayPauseVisibility(false);
                     stopBlinking();
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                     break;
                  }
                  case Playing:
                  {
                     updateProgressBar();
                     updatePlayPauseVisibility(true);
                     stopBlinking();
                     break;
                  }
                  case Paused:
                  {
                     updatePlayPauseVisibility(false);
                     startBlinking();
                     break;
                  }
                  default:
                     break;
               }
               // Rows are redrawn after each state change because they show the playing track's
               // state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  int seekPosition =
                     intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            }
            else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String trackName =
                  intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
               // An empty text becomes the no_track placeholder. A real text arriving while
               // playback is stopped and a real title is shown blanks the title instead: stopped,
               // showing "Song A", receiving "Song B" gives "".
               if (trackName != null && trackName.length() != 0)
               {
                  if (audioService != null
                     && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track)))
                  {
                     trackName = "";
                  }
               }
               else
               {
                  trackName = getString(R.string.no_track);
               }
               setTrackTitle(trackName);
            }
            else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action))
            {
               String errorMessage =
                  intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
               // Errors replace the title line; a broadcast without a message changes nothing.
               if (errorMessage != null)
               {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Background check that brings the cache service's per-track records in line with the playlist
    * and the current playback. The activity field must be set before execute, since the task has
    * no constructor and dereferences it at once. Cancelling ends the loop early and suppresses the
    * redraw.
    */
   final class CacheStatusTask extends AsyncTask
   {
      Audio218320 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed;
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean cacheEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               boolean isPlayingOurPlaylist =
                  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, the comparison item is AudioItem.empty(), and
               // the PLAYING or STREAMING test below sends every such entry to STOPPED.
               AudioItem currentItem = isPlayingOurPlaylist
                  ? activity.audioService.getCurrentItem()
                  : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for (int index = 0; index < count && !isCancelled(); index++)
               {
                  AudioItem audioItem = activity.playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String fileName = audioItem.uri;
                     boolean thisItem = audioItem.isSameAs(currentItem);
                     if (activity.cacheService.contains(fileName))
                     {
                        CacheItem item = activity.cacheService.getItem(fileName);
                        // A record marked downloaded is unmarked when caching is off or its file
                        // is gone.
                        if (item.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(fileName)))
                        {
                           activity.cacheService.setDownloaded(fileName, false);
                           changed = true;
                        }
                        CacheItem.CacheState newState = item.state;
                        // With auto-download on, queued downloadable non-live items start
                        // downloading; this check comes first, so a queued item never reaches the
                        // playing-state test.
                        if (autoDownload && newState == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                           {
                              activity.cacheService.downloadAudio(audioItem.uri, false, false);
                           }
                        }
                        else if ((newState == CacheItem.CacheState.PLAYING ||
                           newState == CacheItem.CacheState.STREAMING)
                           && (!isPlayingOurPlaylist || !thisItem))
                        {
                           activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's record is set to STREAMING or PLAYING while playback
                     // runs, or to PAUSED when paused; a stopped service leaves it as it is.
                     if (isPlayingOurPlaylist && thisItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a playback service only the downloaded flags are reconciled.
               int count = activity.playlist.size();
               changed = false;
               for (int index = 0; index < count && !isCancelled(); index++)
               {
                  AudioItem audioItem = activity.playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String fileName = audioItem.uri;
                     if (activity.cacheService.contains(fileName)
                        && activity.cacheService.getItem(fileName).downloaded
                        && !(cacheEnabled && activity.isCachedFileAvailable(fileName)))
                     {
                        activity.cacheService.setDownloaded(fileName, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else
         {
            changed = false;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs after the background pass and redraws the list only when that pass changed a record
       * and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
