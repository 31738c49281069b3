/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService that may hold this playlist or
 * another one. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through Audio218267_PlaylistManager,
 * whose broadcasts hand the result back to PlaylistManagerReceiver. The service is bound and the
 * receivers registered in onStart, and both are released in onStop. Most controls first call
 * isServicePlaylist, so they command the service only when it holds this playlist and otherwise
 * act locally. Shuffle and repeat modes persist in shared preferences and are reapplied to each
 * playlist the activity adopts, while a per-track context menu starts info dialogs, downloads,
 * sharing and a permission flow for setting ringtones.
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

import java.io.File;
import java.io.IOException;

/**
 * Registers itself in onCreate as the click listener for the control buttons, and populateList
 * passes it to PlaylistAdapter as both the row click listener and the row context menu listener.
 */
public class Audio218267 extends MivorioActivity
							implements	View.OnClickListener,
										PlaylistAdapter.TrackClickListener,
										PlaylistAdapter.TrackContextMenuListener {

	private static boolean autoSaveEnabled = true;
	
	/**
	 * The options menu's refresh item. onCreateOptionsMenu sets it only while needRefreshAction is
	 * true and otherwise leaves it null, in which case startRefreshProgress falls back to the
	 * deferred flag.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
	 * spinner then, and the flag survives recreation through the saved instance state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True in expander mode, where the refresh item stays in the menu; when false,
	 * onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	
	// Track info
	boolean showingTrackInfo;
	
	// The playlist shown by this activity
	private Playlist playlist;

	// Connection to the cache service
	private CacheConnection cacheConnection;
	
	// Player type
	private PlayerType playerType;
	
	// Listening to section
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView trackTitleText;
	
	// Music control views
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Toast used for short messages
	private Toast toast;
	
	// Color of the music controls
	private int controlColor;
	
	// Color of the shuffle and repeat indicators
	private int indicatorColor;
	
	// Toolbar swatch
	private int toolbarSwatchColor;
	
	// Status text
	private String statusText;
	
	// Service objects
	private boolean audioServiceBound;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while the first connection is still pending.
	 */
	private boolean audioServiceBinding;
	/**
	 * Set in onServiceConnected and kept after a disconnect; only onDestroy nulls it, and nearly
	 * every caller checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it, and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Flags whether to show the sound items in the track context menu
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	
	// Whether to show the share item in the track context menu
	private boolean shareEnabled;
	
	// Whether to show the share action in the options menu
	private boolean shareActionEnabled;
	
	/**
	 * Resource id passed to ColorUtils.getLabel for the share fallback text; it stays -1 because
	 * this class assigns it nowhere else.
	 */
	private int shareLabelId;
	/**
	 * Request code of a sound request waiting for a permission answer: 1 ringtone, 2 notification
	 * sound, 3 alarm sound, or -1 when none is pending. setSoundIfPermitted and
	 * onRequestPermissionsResult map codes 1 to 3 onto sound types 1, 2 and 4.
	 */
	private int pendingRequestCode;
	/**
	 * Playlist index of the track that waits together with pendingRequestCode; -1 when nothing is
	 * pending.
	 */
	private int pendingTrackIndex;
	
	// The track info dialog view
	private View trackInfoView;
	 	
	// Helper to control the blinking current time
	private BlinkTimer blinkHelper;
	/**
	 * Current phase of the blink. The blink runnable hides the time text when this is false and
	 * shows it when true, then flips the flag.
	 */
	private boolean blinkVisible;
	
	/**
	 * Created in the constructor, so runnables posted to it run on the thread that constructed the
	 * activity. showTrackInfo and the info dialog's error paths post their dialog work through it.
	 */
	private final Handler handler;
	/**
	 * Cancelled and cleared in onStop, so a running cache scan stops before the activity is
	 * hidden.
	 */
	private Audio218267.CacheStateTask cacheStateTask;
	
	// Track info dialog scroll position
	int trackInfoScrollY;
	
	// Track info dialog content
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Track whose info is being loaded
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	
	// Display rotation at creation
	private int displayRotation;
	
	// Whether activity is being paused to retain instance
	private boolean retainingInstance;
	
	// Connection to the audio service
	private final ServiceConnection audioServiceConnection;
	
	// Connection to the cache service
	private final ServiceConnection cacheServiceConnection;
	
	// Indicates whether this playlist is expandable from the track files array
	private boolean playlistIsExpandable;
	
	/**
	 * When true, the first track starts playing once both the service and the playlist are ready.
	 * onServiceConnected and populateList check it and clear it; onCreate sets it to false.
	 */
	private boolean pendingPlay;
	
	// Seek bar refresh
	private final Runnable progressUpdater;
 	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper();
	
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	
	/**
	 * Live stream location whose last metadata lookup returned nothing. It is volatile, so a write
	 * on one thread is seen by later reads on another. It is saved and restored with the instance
	 * state, so a station that failed is not queried again after a rotation.
	 */
	volatile String lastBadLocation;
	
	/**
	 * Sets the -1 sentinels for pending requests and the share label, sets the starting control
	 * colors, and builds the two service connections, the blink runnable and the progress
	 * runnable. These all run later, and each checks its view fields for null before using them.
	 */
	public Audio218267() {
		super();
		this.shareLabelId = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		// Starting color for the controls and indicators until applyControlColors replaces it.
		// With a -1 argument and no toolbar theme, that method keeps this value.
		this.controlColor = -536870913;
		this.indicatorColor = -536870913;
		this.audioServiceBound = false;
		this.audioServiceBinding = false;
		this.ringtoneEnabled = false;
		this.notificationSoundEnabled = false;
		this.alarmSoundEnabled = false;
		this.shareEnabled = true;
		this.shareActionEnabled = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Unwraps the service instance held in the binder's serviceRef; the reference
				// stays in audioService after a disconnect.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				audioServiceBound = true;
				// Refreshes the seek bar, times, status and buttons now that the service can be
				// queried.
				updateSeekBar();
				
				// If playback of this playlist is paused, blink the current time
				if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlaylist())
					if (blinkHelper != null)
						blinkHelper.start();
				
				// If a playlist is already loaded...
				if (playlist != null) {
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// A player with no playlist receives this one without auto-play, so the
						// list and the player agree before the user presses play.
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							// No playlist has been loaded into the player
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
					 		audioService.setAutoPlay(false);
					 	} else {
					 		// When the player already holds the same playlist, the activity
					 		// switches to the player's own object and gives it to the adapter, so
					 		// index and state changes made by the service appear in the list. A
					 		// different playlist in the player is left untouched.
					 		if (playlist.isSamePlaylist(servicePlaylist)) {
					 			playlist = servicePlaylist;
					 			audioService.startIndex = 0;
					 			audioService.setAutoPlay(false);
					 			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					 			if (adapter != null)
					 				adapter.setPlaylist(servicePlaylist);
					 		}
					 	}
						// A play requested before the service connected is carried out now,
						// starting from the first track.
						if (pendingPlay) {
							playTrack(0);
							pendingPlay = false;
						}
					}
				}
				
				// The indicators follow the modes stored in preferences, which take priority over
				// the modes held by either playlist.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; onStart binds again the next time the activity starts.
				audioServiceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheServiceBound = true;
				// Points the cache service at this activity's own cache file as soon as it
				// connects.
				cacheService.selectFile("Audio218267_cache.dat");
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				cacheConnection = null;
			}
		};
		// Each tick of the blink timer toggles the visibility of the current time. Because
		// blinkVisible starts false, the first tick hides the text, the second shows it, and so
		// on. onStop and the Preparing, Stopped and Playing states stop the timer and make the
		// text visible again.
		this.blinkHelper = new BlinkTimer(new Runnable(){
			@Override
			public final void run() {
				if (timeCurrentText != null) {
					if (blinkVisible)
						timeCurrentText.setVisibility(View.VISIBLE);
					else
						timeCurrentText.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Polls the player once a second while it plays and reschedules itself through the seek
		// bar. When the player is no longer playing it stops posting, and updateSeekBar or a
		// Playing broadcast starts it again.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 means none is known and is shown as 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeCurrent(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeCurrent("0:00");
				    	}
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the share sentence for a track: the title, then artist, album and year in parentheses
	 * separated by commas with empty parts skipped, then the uri when showsUrl says so. For title
	 * Song, artist Band, year 1999 and no album, the text is Song (Band, 1999). A track without a
	 * title uses its uri alone, and a null track or one with neither title nor uri gives an empty
	 * string.
	 */
	private String getShareText(AudioItem track) {
		String title = "";
		if (track != null) {
			title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += (", " + album);
						if (hasYear)
							title += (", " + year);
					} else if (hasAlbum)	{
						title += album;
						if (hasYear)
							title += (", " + year);
					} else if (hasYear)
						title += year;
					title += ")";
				}
				// The title is non-empty on this branch, so the uri always follows a single space.
				if (track.showsUrl())
					title += (((title.length() > 0) ? " " : "") + track.uri);
			} else {
				// If item has no title, display Uri instead.
				String location = track.uri;
				if (location != null && location.length() > 0)
					title = track.uri;
				else
					title = "";
			}
		}
		// A non-empty text is wrapped in the listening_to string. An empty one stays empty.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
	
	/**
	 * Remembers the request, then either asks for storage permission or, when it is already
	 * granted, sets the sound at once. Without permission, a rationale dialog comes first if the
	 * platform asks for one; its OK button requests the permission, while Cancel or dismissal
	 * drops the pending request. The permission answer returns through onRequestPermissionsResult
	 * with the same request code.
	 */
	private void setSoundIfPermitted(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    showPermissionDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener(){
			    	@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case Dialog.BUTTON_POSITIVE:	
							ActivityCompat.requestPermissions(Audio218267.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request code 3 means alarm, which setSound and getSoundTypeName know as type 4;
			// codes 1 and 2 pass through unchanged.
			switch (requestCode)	{
			case 1:
				setSound(trackIndex, 1);
	    		break;
	    	case 2:
	    		setSound(trackIndex, 2);
	    		break;
	    	case 3:
	    		setSound(trackIndex, 4);
	    		break;
	    	default:
	    		break;
			}
			// The pending request is finished once the sound has been started.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the age limit. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED
	 * broadcast, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.LOAD", null, this, Audio218267_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218267_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		// Start load.
		startService(intent);
	}
	
	/**
	 * A null result, or the very instance returned by TrackMetadata.empty() (compared by reference),
	 * gives only the item's title and clears the server text. Album, artist and year are always
	 * cleared, and the description always comes from the item.
	 */
	private void storeTrackInfo(AudioItem track, TrackMetadata result) {
		if (result == null || result == TrackMetadata.empty()) {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		} else {
			// Lines are joined with the platform separator; for title Station and song Tune, the
			// title reads Station, then a blank line, then Tune.
			String lineBreak = System.getProperty("line.separator");
			int length = result.getSongTitle().length();
			if (length > 0)
				trackInfoTitle = track.title + lineBreak + lineBreak + result.getSongTitle();
			else
				trackInfoTitle = track.title;
			// Five lines, each filled from the metadata: online or offline, current and unique
			// listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast =	(((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak + 
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
					getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
					getString(R.string.metadata_bitrate, result.bitrate));
		}
		trackInfoAlbum = "";
		trackInfoArtist  = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	/**
	 * Receives a finished lookup's result, possibly off the main thread. It clears the task fields
	 * at once so the progress dialog's cancel listener finds nothing to cancel. It then posts the
	 * dialog work to handler: remove progress dialog 3, store the info, reset the scroll position
	 * and show info dialog 2.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					storeTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned nothing is remembered as lastBadLocation, so the
					// next info request for it skips the lookup in onPrepareDialog.
					if (track.type.isLiveStream() && (result == null || result == TrackMetadata.empty()) && isNewLocation(track.uri))
						lastBadLocation = track.uri;
				}
			});
	}
	
	/**
	 * Used by the track-info callbacks: the finished load no longer needs cancelling.
	 */
	static void clearTrackInfo(Audio218267 audio) {
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
	}

	/**
	 * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	 */
	static void prepareTrackInfoDialog(Audio218267 audio) {
		audio.trackInfoScrollY = 0;
	}
	
	/**
	 * SHUFFLE keeps whatever drawable the indicator already has and tints it with controlColor.
	 * SEQUENTIAL and any other mode restore the shuffle icon in indicatorColor, which
	 * applyControlColors sets from the theme's secondary color when a toolbar theme exists.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			switch (shuffleMode) {
			case SEQUENTIAL:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}
	
	/**
	 * Applies the mode to this activity's playlist and the service's playlist, redraws the
	 * indicator, stores the mode name under PLAYLIST_MODE, and shows message as a toast when it is
	 * non-empty. Options menu callers pass null and get no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist runtimePlaylist = null;
		if (audioService != null)
			runtimePlaylist = audioService.getPlaylist();
		if (runtimePlaylist != null) {
			runtimePlaylist.shuffleMode = shuffleMode;
	        // The service's playlist is shuffled again only when the activity has no playlist or
	        // when hasSameOrder reports that the two orders differ.
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
	        	if ((playlist != null) ? !runtimePlaylist.hasSameOrder(playlist) : true)
	        		runtimePlaylist.shuffle();
        }
		updateShuffleIndicator(shuffleMode);
        // getShuffleMode reads this stored value, so the indicator, the options menu checks and
        // later playlists all follow it.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }
        if (message != null)
	        if (message.length() > 0)
	    		showMessage(message);
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon in indicatorColor. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in controlColor. For ALL_TRACKS the
	 * second setColorFilter call replaces the first, so controlColor is the tint that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			switch (repeatMode) {
			case OFF:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		        break;
			case ONE_TRACK:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
			    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
			    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}
	
	/**
	 * Pushes the mode to the service and the activity's playlist, redraws the indicator, and
	 * stores the name under REPEAT_MODE in the same preferences file as the shuffle mode. A
	 * non-empty message becomes a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
        if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
	        }
        }
        if (message != null)	{
	        if (message.length() > 0)	{
	    		showMessage(message);
	        }
        }
	}
	
	/**
	 * Both buttons share one click listener, which tells OK from Cancel by whichButton. The cancel
	 * listener covers dismissal by the back key or a touch outside the dialog.
	 */
	private void showPermissionDialog(String message, Dialog.OnClickListener clickListener, Dialog.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}
	
	/**
	 * The pause button shows only when the player is ready and holds this activity's playlist; in
	 * every other case the play button shows. Both button views are looked up once and then
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean playerReady) {
		boolean playing = ((playerReady) && (isServicePlaylist() != false));
	    if (playButton == null)
	    	playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null)
	        if (playing)
	        	playButton.setVisibility(View.GONE);
	        else
	        	playButton.setVisibility(View.VISIBLE);
	    if (pauseButton == null)
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	        if (playing)
	        	pauseButton.setVisibility(View.VISIBLE);
	        else
	        	pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Returns false for null, and otherwise true unless the location equals lastBadLocation. While
	 * lastBadLocation is null, any non-null location counts as new.
	 */
	private boolean isNewLocation(String location) {
		if (location != null) {
			if (!location.equals(lastBadLocation))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Used when canWriteSettings is false. It remembers the request, and the dialog's OK opens the
	 * system write-settings screen for this package with request code 50. onActivityResult resumes
	 * the request if permission was given; Cancel or dismissal drops it.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app696646"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new Dialog.OnCancelListener(){
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track
	 * selected in it. If the service holds a playlist that is neither equal to the activity's
	 * playlist nor the same playlist as the loaded one, it returns without touching the service.
	 * Otherwise the loaded playlist takes over the service's current index and playback state and
	 * becomes the service's playlist.
	 */
	private void adoptPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist runtimePlaylist = audioService.getPlaylist();
			if (runtimePlaylist != null) {
				Playlist.beginTransfer();
				if (!runtimePlaylist.isEqualTo(playlist)) {
					if (!runtimePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The service playlist's own current index is kept when it still points at the
					// item the service is playing, and that index is applied to the loaded list.
					// Otherwise the item is searched for in the loaded playlist, first as an item
					// and then by uri. For example, if the service's index is 4 but its current
					// item sits at 2 in the loaded list, index 2 is chosen.
					int newIndex = runtimePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(runtimePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// Locate the correct track in the new playlist.
							newIndex = loadedPlaylist.indexOf(currentTrack);
							if (newIndex == -1)
								newIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
						} else {
							newIndex = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded list's
					// current index as it was.
					if (loadedPlaylist.isValidIndex(newIndex))
						loadedPlaylist.setCurrentIndex(newIndex);
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
            // Reached when the service had no playlist or the track search finished. startIndex
            // 0 means the next play starts from the beginning.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
		}
	}
	
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the toast on
	 * screen instead of queueing another.
	 */
	private void showMessage(String message) {
	    if (message != null)	{
	        if (message.length() > 0)	{
	        	if (toast == null)
	        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        	if (toast != null) {
			        toast.setText(message);
			        toast.show();
	        	}
	        }
        }
	}
	
	/**
	 * -1 takes the primary color from the toolbar theme. Without a toolbar theme, controlColor
	 * keeps its earlier value. The indicators are redrawn for their modes; off modes use the
	 * theme's secondary color, or controlColor when there is no theme.
	 */
	private void applyControlColors(int color) {
		// -1 means: take the color from the toolbar theme
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);	
			if (toolbarThemeResId != 0)
				controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
		} else {
			controlColor = color;
		}
		// indicatorColor starts equal to controlColor and is replaced by the theme's secondary
		// color when a toolbar theme exists.
		indicatorColor = controlColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);	
		if (toolbarThemeResId != 0)
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title); 
		if (trackTitle != null)
			trackTitle.setTextColor(controlColor);
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current); 
		if (timeCurrent != null)
			timeCurrent.setTextColor(controlColor);
		
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		// The indicators are redrawn through their update methods, so their tint follows the
		// current mode as well as the new color.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			updateShuffleIndicator(getShuffleMode());
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			updateRepeatIndicator(getRepeatMode());
		
		TextView timeTotal = (TextView)findViewById(R.id.time_total); 
		if (timeTotal != null)
			timeTotal.setTextColor(controlColor);		
	}

	/**
	 * Checks storage, playlist, index and track type before asking SetRingtoneService to install
	 * the track, and each failed check shows its own long toast instead. type is 1 for ringtone, 2
	 * for notification or 4 for alarm. The service's RINGTONE_SET or ERROR broadcast reaches
	 * SetRingtoneReceiver.
	 */
	private void setSound(int index, int type) {
	    if ("mounted".equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	        	AudioItem track = null;
	        	if (playlist.isValidIndex(index)) {
	        		track = playlist.getItem(index);
	        	}
	            if (track != null) {
	            	if (!track.type.isLiveStream()) {
	        			boolean canSetRingtone = true;
	        			// A ringtone needs a phone radio, while notification and alarm sounds are
	        			// allowed on devices without one.
	        			if (!hasTelephony() && type == 1)	{
	        				canSetRingtone = false;
	        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        			}
	        			if (canSetRingtone)	{
	                        Intent intent = new Intent(this, SetRingtoneService.class);
	                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", track);
	                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                        intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
	                        startService(intent);
	        			}
	            	} else {
	        			// A live stream has no file to install, so the toast names the sound type
	        			// that could not be set.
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
	
	private void setTimeTotal(String str) {
	    if (timeTotalText == null)
	    	timeTotalText = (TextView)findViewById(R.id.time_total);
	    if (timeTotalText != null)
	    	timeTotalText.setText(str);
	}
	
	/**
	 * index is both the playlist index and the adapter position. The track is read through the
	 * adapter, and nothing plays if that returns null. The whole playlist goes to the service
	 * without auto-play, and the play intent names the track.
	 */
	private void playTrack(int index)	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = ((adapter != null) ? (AudioItem)adapter.getItem(index) : null);
	    if (track != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.startIndex = 0;
		 		audioService.setAutoPlay(false);
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
			 	startService(intent);
	 			// Clearing the cached title view makes the next updateSeekBar refill the status
	 			// text from the service's now-playing text.
	 			trackTitleText = null;
			 	// When the service is not bound yet, the same play intent is used to bind, and
			 	// onServiceConnected then refreshes the seek bar.
			 	if (!audioServiceBound) {
				 	audioServiceBinding = true;
				 	bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
				 	updateSeekBar();
				}
	        }
	    }
	}
	
	private void setTimeCurrent(String str) {
	    if (timeCurrentText == null)
	    	timeCurrentText = (TextView)findViewById(R.id.time_current);
	    if (timeCurrentText != null)
	    	timeCurrentText.setText(str);
	}
	
	/**
	 * Maps sound type 1, 2 or 4 to its display name. Any other value throws
	 * IllegalArgumentException, so callers must keep to those three types.
	 */
	private String getSoundTypeName(int type)	{
		String name = "";
		switch (type)	{
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * statusText keeps the text for onSaveInstanceState and for the Stopped and now-playing checks
	 * in AudioServiceReceiver. The view is looked up again after onStop or playTrack has cleared
	 * it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		
	    if (trackTitleText == null)
	    	trackTitleText = (TextView)findViewById(R.id.track_title);
	    if (trackTitleText != null)
	    	trackTitleText.setText(text);
	}
	
	/**
	 * Returns audio_event.
	 */
	private static String getAnalyticsEventName() {
		 return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Starts a rebuild of the playlist from the track resource arrays. A playlist built from an
	 * expander with only the id, modes and class name set is stored as the manager's current
	 * playlist first. The EXPAND intent then carries the four array ids, the output file name and
	 * the save flag. The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218267_PlaylistManager.class);
        
        // Build expander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218267/playlist_696646_540217_218267";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        
        Audio218267_PlaylistManager.setCurrentPlaylist(expander.build());

		// Add track files.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218267_track_files);
        
		// Add track titles.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218267_track_titles);
		
		// Add track descriptions.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218267_track_descriptions);
		
		// Add track types.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218267_track_types);

		// Add output filename.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218267_playlist.json");

		// Indicate that playlist should be saved when expanded.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expansion.
		startService(intent);
		
		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as both row listeners, and afterwards
	 * only swaps its playlist. It then restores the list position that saveListState stored under
	 * listIndex, and starts a pending play when the service is stopped or paused on another
	 * playlist.
	 */
	private void populateList() {
        if (recyclerView != null)	{
        	if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218267));
	 		} else {
	 			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	 			if (adapter != null)
	 				adapter.setPlaylist(playlist);
	 		}
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
	    		// Recall listIndex
	            int listIndex = preferences.getInt("listIndex", 0);
	            if (layoutManager != null)
	            	layoutManager.scrollToPosition(listIndex);
	        }

	        // Whether or not playback starts, the pending request is used up here.
	        if (pendingPlay && playlist != null && audioService != null) {
	        	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
	        		// Start playing with the first track.
	        		playTrack(0);
				}
	        	pendingPlay = false;
	 		}
		}
	}
	
	// Get the repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences take priority over the playlist and the service. Enum valueOf never returns
		// null, so the fallbacks below run only when the preferences object is null; a stored name
		// that is not a RepeatMode constant throws IllegalArgumentException.
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (preferences != null)
	        repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)	{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	// Get the shuffle mode
	private Playlist.ShuffleMode getShuffleMode() {
		// Follows the same order as getRepeatMode, with SEQUENTIAL as both the default stored name
		// and the last fallback.
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Records the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state and current index. They go into the activity's own preferences file, which is
	 * separate from the shared mode file. Called from onPause and before a refresh; populateList
	 * reads listIndex back.
	 */
	private void saveListState() {
        if (layoutManager != null)	{
        	// Save listIndex
    		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisibleItem == -1)
    			firstVisibleItem = 0;
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
		        SharedPreferences.Editor editor = preferences.edit();
		        if (editor != null) {
		        	editor.putInt("listIndex", firstVisibleItem);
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
	 * True only when the service is known and isSamePlaylist reports its playlist as this
	 * activity's. Most control paths use it to choose between commanding the service and acting
	 * locally.
	 */
	private boolean isServicePlaylist() {
	 	return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	/**
	 * Before API 23 there is no separate write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; 
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		else
			return true;
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets the flag that
	 * makes onCreateOptionsMenu do it later.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
		    MenuItemCompat.expandActionView(refreshItem);
		    startProgressWhenActionReady = false;
	    } else {
		    startProgressWhenActionReady = true;
	    }
	}

	/**
	 * Also drops any deferred start, so a menu built afterwards shows no spinner.
	 */
	private void stopRefreshProgress() {
	    if (refreshItem != null)
	        MenuItemCompat.collapseActionView(refreshItem);
	    startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears the field. When the service
	 * holds this playlist, it enables the bar, sets its maximum to the duration, fills in
	 * position, times and status, restarts the once-a-second updater while playing, installs the
	 * touch listener and updates the buttons. Otherwise it only disables the bar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	    	if (audioService != null && isServicePlaylist()) {
			    seekBar.setEnabled(true);
			    if (audioService.hasTrack()) {
			        seekBar.setMax(audioService.getDuration());	    		    
				    // The status text is refilled only when playTrack or onStop has cleared the
				    // cached view, so text set by broadcasts is not overwritten.
				    if (trackTitleText == null)
				    	setStatusText(audioService.getNowPlayingText());
			        int position = audioService.getPosition();
			        if (position != -1) {
			            seekBar.setProgress(position);
			            setTimeCurrent(TimeFormatter.format(position));
			        } else {
			            seekBar.setProgress(0);
			            setTimeCurrent("0:00");
			        }
			        int duration = audioService.getDuration();
			        if (duration != -1) {
			            setTimeTotal(TimeFormatter.format(duration));
			        } else {
			            setTimeTotal("0:00");
			        }
			        if (audioService.isPlaying())
			            seekBar.postDelayed(progressUpdater,1000L);
			    } else {
			        seekBar.setProgress(0); 
			    }
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    	@Override
			        public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
			            // Only user drags seek the player; setProgress calls from the updater and
			            // from broadcasts arrive with fromTouch false.
			            if (fromTouch && audioService != null) {
						    if (isServicePlaylist())
				            	audioService.seekTo(progress);
			                setTimeCurrent(TimeFormatter.format(progress));
			            }
			        }
			
			    	@Override
			        public final void onStartTrackingTouch(SeekBar bar) {
			        }
			
			    	@Override
			        public final void onStopTrackingTouch(SeekBar bar) {
			        }
			    });
			    updatePlayPauseButtons(audioService.isPlaying());
	    	} else {
	    		seekBar.setEnabled(false);
	    	}
	    }
	}
	
	/**
	 * Stores the current playlist as the manager's current one, then asks the manager to write it
	 * to the playlist file. The PLAYLIST_SAVED reply is received but not acted on.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.SAVE", null, this, Audio218267_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218267_playlist.json");
        Audio218267_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// Implement TrackClickListener interface
	@Override
	public final void onTrackClick(int index) {
		// Rows report their index, and a negative one is ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each menu item carries the action in its group id and the track position in its item id, and
	 * onContextItemSelected reads both back. Info, ringtone, notification, alarm and share use
	 * groups 6, 1, 2, 3 and 4, and the ringtone item also needs a phone radio. Nothing is added
	 * for an index outside the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
	 	AudioItem track = null;
	 	if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				track = playlist.getItem(position);
				if (track != null)	{
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled == true && hasTelephony() == true)
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationSoundEnabled == true)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmSoundEnabled == true)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled == true)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() { 
		return getString(R.string.Audio218267_activity_title); 
	}

	@Override
	protected String getActivityTypeForAnalytics() { 
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { 
		return false; 
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { 
		return false; 
	}

	@Override
	protected boolean isParentReachable() { 
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() { 
		return true; 
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If the permission is now granted,
	 * the stored sound request continues through the storage permission check; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundIfPermitted(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and starts the playlist's current track, or track 0
	 * when there is no playlist. Previous and next command the service only while it holds this
	 * playlist; otherwise they move the playlist's current index locally and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int itemId = v.getId();
			if (itemId == R.id.play) {
				if (audioService != null) {
		        	audioService.setPlaylist(playlist);
		        	audioService.startIndex = 0;
	        	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
				    startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.prev) {
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null)	{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
		    			 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
	        	}
	    	} else if (itemId == R.id.next) {
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null)
					    	adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	        	}
	    	} else if (itemId == R.id.indicator_shuffle) {
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF,
	        	// ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
	        	Playlist.ShuffleMode mode = getShuffleMode();
	        	if (mode == Playlist.ShuffleMode.SEQUENTIAL)
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	else
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
 			} else if (itemId == R.id.indicator_repeat) {
	        	Playlist.RepeatMode mode = getRepeatMode();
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
	 * The item id is the track index and the group id is the action, as set in
	 * onCreateTrackContextMenu. Handled groups return true even when their guard skipped the work,
	 * and other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean b = false;
        if (trackIndex != -1) {
	        switch (item.getGroupId()) {
	        case 1:
	            // A sound request needs the write-settings permission first and then storage
	            // permission in setSoundIfPermitted, and the same request code follows it along
	            // the whole path.
	            if (ringtoneEnabled == true)	{
		        	if (canWriteSettings())
			        	setSoundIfPermitted(1, trackIndex);
		        	else
		        		requestWriteSettings(1, trackIndex);
	            }
	            b = true;
	        	break;
	        case 2:
	        	if (notificationSoundEnabled == true) {
		        	if (canWriteSettings())
			        	setSoundIfPermitted(2, trackIndex);
		        	else
		        		requestWriteSettings(2, trackIndex);
	        	}
 	        	b = true;
	        	break;
	        case 3:
	        	if (alarmSoundEnabled == true) {
		        	if (canWriteSettings())
			        	setSoundIfPermitted(3, trackIndex);
		        	else
		        		requestWriteSettings(3, trackIndex);
	        	}
	        	b = true;
	        	break;
	        case 4:
	    		if (shareEnabled == true)
	            {
	        		Intent intent = null;
	        		if (playlist != null) {
	        			AudioItem track = playlist.getItem(trackIndex);
	    				if (track != null) {
	    					String strShare = getShareText(track);
	    		            // An empty share text, from a track with neither title nor uri, is
	    		            // replaced by the label text.
	    		            if (strShare.length() == 0)
	    		            	strShare = getString(R.string.listening_to, ColorUtils.getLabel(this, shareLabelId));
	    		            intent = new Intent(Intent.ACTION_SEND);
	    		            intent.setType("text/plain");
	    		        	intent.putExtra(Intent.EXTRA_TEXT, strShare);
	    		        } else {
	        	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	    	}
	        		} else {
		    			 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        		if (intent != null)
	        			startActivity(intent);
	            }
	    		b = true;
	        	break;
	        case 12:
	        {
	        	if (playlist != null) {
	        		AudioItem track = playlist.getItem(trackIndex);	            
	        		// Group 12 downloads a file-backed track without auto-play, and group 11
	        		// downloads it with auto-play. The third downloadAudio argument mirrors the
	        		// AUTOPLAY extra of the fallback intent, which is sent when the cache service
	        		// is not bound.
	        		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
	        			if (cacheService != null)
	        				cacheService.downloadAudio(track.uri, false, false);
	        			else {
	        				Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        				intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
	        				intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
	        				startService(intent);
	        			}
	        		}
				}
	        	b = true;
	        	break;
	        }
	        case 11:
	        	if (playlist != null) {
	        		final AudioItem track = playlist.getItem(trackIndex);
	        		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		        		if (cacheService != null)
	        				cacheService.downloadAudio(track.uri, false, true);
	        			else {
	        				Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        				intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
	        				intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
	        				startService(intent);
	        			}
		        		getAnalyticsEventName();
		        		getActivityTitleForAnalytics();
	        		}
				}
	        	b = true;
	        	break;
	        case 13:
	        	// Cancelling a download needs the bound cache service and has no intent fallback.
	        	if (playlist != null && cacheService != null) {
	        		AudioItem track = playlist.getItem(trackIndex);
	        		if (track != null)
	        			cacheService.cancelDownload(track.uri);
	        	}
	        	b = true;
	        	break;
	        case 14:
	        	playTrack(trackIndex);
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        	b = true;
	        	break;
	        case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				b = true;
	        	break;
	        case 16:
	        	if (audioService != null && playlist != null) {
	        		// Pause and stop act only when the chosen row is the current track of the
	        		// playlist the service holds.
	        		boolean inRuntimePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
	        		if (inRuntimePlaylist) {
	    				audioService.startIndex = 0;
	    		 		audioService.setAutoPlay(false);
					    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					    startService(intent);
	        		}
				}
	        	b = true;
	        	break;
	        case 17:
	        	if (audioService != null && playlist != null) {
	        		boolean inRuntimePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
	        		if (inRuntimePlaylist) {
	    				audioService.startIndex = 0;
	    		 		audioService.setAutoPlay(false);
					    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					    startService(intent);
	        		}
				}
	        	b = true;
	        	break;
	        case 18:
	        	if (audioService != null && playlist != null) {
	        		boolean haltAllOthers = false;
	        		// For the current track, the player also seeks back to 0. The cache entry's
	        		// size is reset to 0 when the cache service is bound, and the rows are redrawn
	        		// after any reset.
	        		if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
	    				audioService.startIndex = 0;
	    		 		audioService.setAutoPlay(false);
	    		 		audioService.seekTo(0);
	                    if (cacheService != null)
		                    cacheService.setSize(playlist.getUri(trackIndex), 0);
	                    haltAllOthers = true;
	        		} else {
	                    if (cacheService != null) {
	    	                cacheService.setSize(playlist.getUri(trackIndex), 0);
	                        haltAllOthers = true;
	                    }
	        		}
	        		if (haltAllOthers) {
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();						
					}
	        	}
	        	b = true;
	        	break;
	        case 19:
	    		if (playlist != null)
	    		{
	    			AudioItem track = playlist.getItem(trackIndex);
	    			if (track != null)
	    			{
	    				if (cacheService != null)
	    					cacheService.deleteCachedFile(track.uri);
	    				else {
	            	        // Without a bound cache service, the deletion is requested through an
	            	        // intent instead.
	            	        Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            	        intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
	            	        startService(intent);
	    				}
	    			}
	    		}
	        	b = true;
	        	break;
	        case 6:
	    		if (playlist != null) {
	    			final AudioItem track = playlist.getItem(trackIndex);
	    			if (track != null) {
	        			// The info lookup itself starts in onPrepareDialog for progress dialog 3,
	        			// which reads trackInfoItem.
	        			trackInfoItem = track;
	    	        	showDialog(3);
	    			}
	    		}
	    		b = true;
	        	break;
	        default:
	            return super.onContextItemSelected(item);
        	}
        } else {
            return super.onContextItemSelected(item);
        }
        return b;
    }

	/**
	 * Inflates the music controls, wires their clicks and sets up the list. After recreation it
	 * restores the dialog and refresh state. It then gets the playlist in one of three ways:
	 * building it from resources, asking the manager to load it, or waiting for a load or
	 * expansion that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Set the activity's toolbar's title.
		setToolbarTitle(R.string.Audio218267_activity_title);
		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID (-1) as the inflated id, the inflated view keeps the id from its own
			// layout.
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevView = (ImageButton)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setOnClickListener(this);
		
		ImageButton nextView = (ImageButton)findViewById(R.id.next);
		if (nextView != null)
			nextView.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

        // Initialize instance variables
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        
        // The list uses a fixed size and a vertical LinearLayoutManager, and layoutManager is kept
        // for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		boolean trackInfoExpecting = false;
		// After recreation, the info dialog is expected again if it was showing or a lookup was
		// under way. The dialog texts, status text and refresh flags come back from the saved
		// keys.
		if (savedInstanceState != null) {
			
			// Current mode
			trackInfoExpecting = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadLocation = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoExpecting = ((trackInfoItem != null) || trackInfoExpecting);
			
			// Dialog
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
	        // Status text
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null)
	        	setStatusText(statusText);
	        
	        startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");					
		}

		// pendingPlay starts false, so no track plays automatically after creation.
		pendingPlay = false;
        boolean trackInfo = trackInfoExpecting;
        // While the manager is still loading or expanding, its broadcast delivers the playlist.
        // Expandability is recomputed only on a fresh start, and a spinner shows if expansion is
        // still running.
        if (!Audio218267_PlaylistManager.isLoading(this)) {
        	// Expandability is decided from the track types and track files arrays.
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio218267_track_types, R.array.Audio218267_track_files);
            if (playlistIsExpandable) {
                // Expander mode.
                needRefreshAction = true;
                
                // Load the saved playlist if it is less than a day old,
                // or whatever its age while track info is showing.
        		loadPlaylist((showingTrackInfo == false && trackInfo == false) ? 1000L * 60 * 60 * 24 : 0);
            } else {
                // Static playlist mode.
	      		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		  		// Static mode builds the playlist at once from the four track arrays and fills the
		  		// list, without any round trip through the manager.
		  		expander.playlistId = "Audio218267/playlist_696646_540217_218267";
	            expander = expander.addTracks(
	                		this,
	                		R.array.Audio218267_track_files,
                            R.array.Audio218267_track_titles,
                            R.array.Audio218267_track_descriptions,
                            R.array.Audio218267_track_types
	                       );

	            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = getRepeatMode();
	            expander.className = getClass().getName();
		        playlist = expander.build();

		        populateList();
            }
        } else {
    		if (savedInstanceState == null)	{
	        	needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio218267_track_types, R.array.Audio218267_track_files);
    		}
        	if (Audio218267_PlaylistManager.isExpanding(this))
        		startRefreshProgress();
        }
		
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once, at creation, into displayRotation.
        if (display != null)
        	displayRotation = display.getRotation();
        
		// Take the control colors from the toolbar theme
		applyControlColors(-1);
	}
	
	/**
	 * Dialog 2 shows track info from the trackInfo fields, and dialog 3 shows progress while that
	 * info loads. onPrepareDialog fills dialog 2 or starts the lookup for dialog 3 before each
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case 2:
	    {
			LayoutInflater inflater = LayoutInflater.from(this);
	        // Kept in trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState
	        // can read its scroll position.
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        final Dialog dialog = new AlertDialog.Builder(this)
					    .setCancelable(true)
					    .setView(trackInfoView)
			        	.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
			        		@Override
			        		public final void onClick(DialogInterface dlg, int whichButton) {
			        			// Closing the dialog either way ends info mode, so it is not
			        			// restored after recreation.
			        			showingTrackInfo = false;
			        		}
			        	})
			        	.setOnCancelListener(new Dialog.OnCancelListener() {
			        		@Override
			        		public final void onCancel(DialogInterface dlg) {
			        			showingTrackInfo = false;
			        		}
			        	})
			        	.create();
			return dialog;
	    }
		case 3:
			ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
		    trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
		    trackInfoProgressDialog.setIndeterminate(true);
		    trackInfoProgressDialog.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
    				@Override
        			public final void onCancel(DialogInterface dialog) {
        				// Cancelling the progress dialog stops the lookup and removes the dialog,
        				// so the next request builds a fresh one.
        				if (trackInfoTask != null) {
        					trackInfoTask.cancel(true);
        					trackInfoTask = null;
        					trackInfoItem = null;
        					removeDialog(3);
        				}
        			}
    			});
	        return trackInfoProgressDialog;
		}
		return super.onCreateDialog(dialogId);
	}
	
	/**
	 * Shows share as an action when shareActionEnabled and removes it otherwise. It keeps the
	 * refresh item only in expander mode and starts a spinner that was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
		if (shareActionEnabled) {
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
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenActionReady == true)
	    		startRefreshProgress();
	    } else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Stops any info lookup still running and drops the service reference.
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

	/**
	 * Share prefers the player's now-playing text, skipping the no_track placeholder, and appends
	 * the uri for tracks that show it. With no track in the player it uses the playlist's current
	 * track, and with nothing at all it uses the fallback label. The shuffle items do not mark the
	 * selection as handled, so they also reach the superclass; the repeat items require a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on title bar menu items
		boolean handled = false;
        switch (item.getItemId()) {
	        case R.id.share:
	        {
	        	String str = "";
	        	if (audioService != null && audioService.hasTrack()) {
	    			String text = audioService.getNowPlayingText();
	                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
	                	str = getString(R.string.listening_to, text);
                    AudioItem dynamicTrack = audioService.getCurrentItem();
                    if (dynamicTrack != null)
                    	if (dynamicTrack.showsUrl())
                    		str += (((str.length() > 0) ? " " : "") + dynamicTrack.uri);
	            } else {
	                if (playlist != null && playlist.getCurrentIndex() != -1) {
	                	AudioItem track = playlist.getCurrentItem();
	                    str = getShareText(track);
	                }
	            }
	            if (str.length() == 0)
	            	str = getString(R.string.listening_to, ColorUtils.getLabel(this, shareLabelId));
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_TEXT, str);
	            startActivity(intent);	            
	            handled = true;
	        	break;
	        } 
	        case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
	        	break;
	        case R.id.refresh:
	        {
				// The list position is saved before the rebuild, so populateList can restore it
				// when the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
	            handled = true;
	        	break;
	        }
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null)	{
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
				// This item always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	        	break;
	        default:
	            break;
        }
		return (handled || super.onOptionsItemSelected(item));
    }
	
	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Save list position and player state
        saveListState();
	    retainingInstance = false;
	}
	
	/**
	 * For dialog 2, each section's heading, line and text are shown only when its text is
	 * non-empty. storeTrackInfo always empties album, artist and year, so those sections stay
	 * hidden for info it stored. For dialog 3, the lookup for trackInfoItem is started.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog (int dialogId, Dialog dialog) {
		super.onPrepareDialog (dialogId, dialog);
		if (dialogId == 2)	{
			if (showingTrackInfo == true && trackInfoView != null) {
				
				// Set title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title falls back to the track_has_no_title text.
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				
				// Set artist
				View artistLine;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Set album
				View albumLine;
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)	{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else	{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				// Set year
				View yearLine;
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else	{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				// Set shoutcast
				View shoutcastLine;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else	{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				// Set description
				View descriptionLine;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll position is applied in a posted runnable after the view has
						// laid out its new text, so a restored dialog reopens where it was.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
				            scrollview.post(new Runnable() { 
				            	@Override
				    	        public final void run() { 
				    	        	scrollview.scrollTo(0, trackInfoScrollY);
				    	        } 
				    	    }); 
					}
				} else	{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == 3) {
			if (trackInfoItem != null) {
				final AudioItem track = trackInfoItem; 
				// For a live stream whose location equals lastBadLocation, no load is started, and
				// the title alone is shown through TrackMetadata.empty().
				if (track.type.isLiveStream() == true) {
					// Live stream
					if (isNewLocation(track.uri)) {
						trackInfoItem = track;
				        AudioLoader.ResultListener listener =
				        new AudioLoader.ResultListener() {
				        	@Override
					        public final void onResult(TrackMetadata result) {
					            showTrackInfo(track, result);
					        }
				        };
						// The loader's result, which may be null, goes to showTrackInfo, and that
						// replaces the progress dialog with the info dialog.
						AudioLoader loader = new AudioLoader(listener);
				        trackInfoTask = loader;
				        loader.execute(track.uri);
					} else {
			            showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = track;
			        AudioLoader.ResultListener listener =
			        new AudioLoader.ResultListener() {
			        	@Override
				        public final void onResult(TrackMetadata result) {
				            showTrackInfo(track, result);
				        }
			        };
					// Packaged tracks are opened from the assets, under the playlist's folder when
					// one is set: folder music and uri a.mp3 give music/a.mp3. Other tracks are
					// read from their uri by StreamInfoTask.
					if (track.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
					        String location = track.uri;
					        String folder = (playlist != null) ? playlist.folder : null;
					        AssetFileDescriptor assetFileDescriptor =
					        getAssets().openFd((folder == null || "".equals(folder)) ? location : (folder + "/" + location));
					        assetTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is abandoned and, on the
							// handler's thread, an error toast replaces the progress dialog.
							e.printStackTrace();
					        trackInfoTask = null;
					        trackInfoItem = null;
			    			if (handler != null)
			    				handler.post(new Runnable() {
			    					@Override
			    					public final void run() {
			    						Toast.makeText(Audio218267.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    						removeDialog(3);
			    					}
			    				});
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(track.uri);
					}		        
				}
			} else {
    			// Without a stored track, the progress dialog is removed with an error toast.
    			if (handler != null)
    				handler.post(new Runnable() {
    					@Override
    					public final void run() {
    						Toast.makeText(Audio218267.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    						removeDialog(3);
    					}
    				});				
			}
		}
	}

	/**
	 * Each time the menu is about to show, checks the submenu entries that match the stored
	 * shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
	    	SubMenu sub = item.getSubMenu();
	    	if (sub != null) {
	    		Playlist.ShuffleMode mode = getShuffleMode();
	           	item = sub.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	            if (item != null)
	            	item.setChecked(true); 
	    	}
	    }
	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
	    	SubMenu sub = item.getSubMenu();
	    	if (sub != null) {
	    		Playlist.RepeatMode mode = getRepeatMode();
	            switch (mode) {
	            case ALL_TRACKS:
	                item = sub.findItem(R.id.repeat_mode_all);
	            	break;
	            case ONE_TRACK:
	                item = sub.findItem(R.id.repeat_mode_single);
	            	break;
	            case OFF:
	            default:
	                item = sub.findItem(R.id.repeat_mode_off);
	            	break;
	            }
	            if (item != null)
	            	item.setChecked(true); 
	    	}
	    }
	    result = super.onPrepareOptionsMenu(menu);
		return result;
	}
	
	/**
	 * Codes 1 to 3 come from setSoundIfPermitted. A grant sets the pending track's sound as type
	 * 1, 2 or 4, and a denial does nothing. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSound(pendingTrackIndex, 1);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSound(pendingTrackIndex, 2);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSound(pendingTrackIndex, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;            
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }
	
	/**
	 * In expander mode, returning to the activity resumes ads and refreshes the playlist from the
	 * manager's stored status: EXPANDED expands again, SAVED reloads the file with the one-day
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
 
    	if (playlistIsExpandable) {
        	// The player is running in expandable mode.
        	AdManager.resume();
            PlaylistStatus status = Audio218267_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	// Reload the saved playlist if it is less than a day old.
            	loadPlaylist(1000L * 60 * 60 * 24);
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

	/**
	 * Marks that the instance is being retained across a configuration change; onPause sets the
	 * flag back to false.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes every key that onCreate reads back. The scroll position is taken from the live dialog
	 * view only while the info dialog is showing; otherwise the key is absent and onCreate reads
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A lookup in progress is saved as its track, so onCreate expects the info dialog again.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadLocation);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
	        	if (scrollview != null) {
	        		trackInfoScrollY = scrollview.getScrollY();
	        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        	}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
       	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
       	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
       	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds AudioService unless a binding exists or is pending, registers
	 * the player, ringtone and playlist manager receivers, and refreshes the seek bar. Each
	 * receiver is registered only when its field is null, which matches onStop unregistering and
	 * nulling it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService		
        if (!audioServiceBound && !audioServiceBinding) {
        	audioServiceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
		
        // Setup a receiver for player events
        if (audioServiceReceiver == null) {
	    	IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
		        registerReceiver(audioServiceReceiver, receiverFilter);
        }
		
        // Setup a receiver for the ringtone settings service
        if (setRingtoneReceiver == null) {
	    	IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
		        registerReceiver(setRingtoneReceiver, receiverFilter);
        }
      
        // Setup a receiver for the playlist manager
        if (playlistManagerReceiver == null) {
	    	IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	receiverFilter.addAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
		        registerReceiver(playlistManagerReceiver, receiverFilter);
        }

        // Listening to display
        updateSeekBar();
	}
       
    /**
     * In expander mode the playlist is saved unless the manager is already saving. Then the cache
     * scan is cancelled, the service unbound and all three receivers unregistered. The blink is
     * stopped with the time left visible, the cached views are cleared so onStart looks them up
     * again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Save the playlist in expandable mode
        if (playlistIsExpandable && !Audio218267_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
        	cacheStateTask.cancel(true);
        	cacheStateTask = null;
        }
        // Unbinding also covers a bind that is still pending, and both flags are reset so onStart
        // binds again.
        if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBinding = audioServiceBound = false;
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
		if (blinkHelper != null)
			blinkHelper.stop();
		if (timeCurrentText != null)
			timeCurrentText.setVisibility(View.VISIBLE);
		trackTitleText = null;
		seekBar = null;
		stopRefreshProgress();
    }

	/**
	 * A secondaryColor of -1 leaves the controls' background alone. primaryColor goes to
	 * applyControlColors, where -1 means take the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int secondaryColor, int primaryColor) {
		if (secondaryColor != -1) {
			toolbarSwatchColor = secondaryColor;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null)
	        	musicControls.setBackgroundColor(toolbarSwatchColor);
		}
		applyControlColors(primaryColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Gives the base class the audio_main layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
	}
	
	/**
	 * Acts on player broadcasts only while the service holds this playlist. STATE_CHANGED updates
	 * buttons, blink, time and status for the new state and redraws the rows. POSITION_CHANGED
	 * moves the bar and the time, NOW_PLAYING_TEXT_CHANGED sets the status text, and ERROR shows
	 * the error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlaylist())	{
				if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setStatusText(trackTitle);
						}
					    // Preparing counts as ready, so the pause button shows while the track
					    // loads.
					    updatePlayPauseButtons(true);
					    if (blinkHelper != null && timeCurrentText != null) {
						    blinkHelper.stop();
						    timeCurrentText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						if (seekBar == null)
	            	    	seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
					    updatePlayPauseButtons(false);
					    if (blinkHelper != null && timeCurrentText != null) {
					    	blinkHelper.stop();
					    	timeCurrentText.setVisibility(View.VISIBLE);
					    }
					    // The status is blanked unless it already reads the no_track text.
					    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					    	setStatusText("");
						break;
					case Playing:
						// updateSeekBar also restarts the once-a-second progress updater.
						updateSeekBar();
					    updatePlayPauseButtons(true);
					    if (blinkHelper != null && timeCurrentText != null) {
						    blinkHelper.stop();
						    timeCurrentText.setVisibility(View.VISIBLE);
					    }
						break;
					case Paused:
					    updatePlayPauseButtons(false);
					    // A paused player blinks the current time until another state stops the
					    // timer.
					    if (blinkHelper != null)
					    	blinkHelper.start();
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A broadcast without the extra moves the bar to 0.
						int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update track title
					String trackTitle = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
					if (trackTitle != null) {
						int trackTitleLength = trackTitle.length();
						// Empty or missing text becomes the no_track text. While the player is
						// stopped, any other text is blanked unless the status already reads
						// no_track.
						if (trackTitleLength == 0)
							trackTitle = getString(R.string.no_track);
						else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					        	trackTitle = "";
						}
					} else {
						trackTitle = getString(R.string.no_track);
					}
				 	setStatusText(trackTitle);
				} else {
					// Only the ERROR action reaches this branch's body; TRACK_CHANGED is received
					// but changes nothing.
					if (!"com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)
							&& "com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
						if (errorMessage != null)
							setStatusText(errorMessage);
					}
				}
			}
	    }
	}

	/**
	 * Walks the playlist in the background to bring the cache service's entries in line with the
	 * settings and the player, and returns whether it changed anything. onPostExecute then redraws
	 * the rows unless the task was cancelled. It works through its activity field and checks
	 * isCancelled before each track, so the cancel in onStop ends the loop early.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio218267 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
        	boolean needPendingState = false;
			if (activity.playlist != null && activity.cacheService != null) {
	        	AudioItem selectedDynamicTrack = null;
	        	// Both flags come from CacheSettings: runtimePlayerIsAttached from
	        	// isCachingEnabled and pendingDownloadWaitingForWiFi from isAutoDownloadEnabled.
	        	boolean runtimePlayerIsAttached = CacheSettings.isCachingEnabled();
	        	boolean pendingDownloadWaitingForWiFi = CacheSettings.isAutoDownloadEnabled();
	            if (activity.audioService != null) {
	            	boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	            	// When the service holds another playlist, AudioItem.empty() is compared
	            	// instead of a real item. The later checks also require samePlaylist, so no
	            	// track counts as current in that case.
	            	selectedDynamicTrack =	samePlaylist
	            	                      	? activity.audioService.getCurrentItem()
	            	                       	: AudioItem.empty();
	            	int trackCount = activity.playlist.size();
		            for (int i = 0; i < trackCount; i++) {
		            	if (!isCancelled()) {
			            	AudioItem currentItem = activity.playlist.getItem(i);
		           			if (currentItem != null) {
			            		String path = currentItem.uri;
		    				    boolean trackInDynamicPlaylist = currentItem.isSameAs(selectedDynamicTrack);
		    				    if (activity.cacheService.contains(path)) {
		    				        CacheItem cacheItem = activity.cacheService.getItem(path);
		    				        // A downloaded flag is kept only while caching is enabled and
		    				        // the cached file exists; otherwise it is cleared. For
		    				        // example, with caching enabled but the file deleted, the flag
		    				        // is cleared and the list redraws.
		    				        if (cacheItem.downloaded) {
		    				           	boolean blockDeletion = false;
		    				            if (runtimePlayerIsAttached) {
		    				                if (activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists())
		    				                    blockDeletion = true;
		    				            }
		    				            if (!blockDeletion) {
		    			               		activity.cacheService.setDownloaded(path, false);
		    			               		needPendingState = true;
		    				            }
		    				        }
		    				        CacheItem.CacheState state = cacheItem.state;
		    				       	// Queued items are retried only while CacheSettings reports
		    				       	// pending downloads. Entries left PLAYING or STREAMING for a
		    				       	// track that is not the service's current one are reset to
		    				       	// STOPPED.
		    				       	if (pendingDownloadWaitingForWiFi && state == CacheItem.CacheState.QUEUED) {
		        			       		// Try again
		                				if (currentItem.isDownloadable() && !currentItem.type.isLiveStream())
		            	        			activity.cacheService.downloadAudio(currentItem.uri, false, false);
		    				       	}
		    				       	// If this item is not in the service's playlist or
		    				       	// is not the selected track, mark it stopped.
		    				       	else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
		    			                // A PLAYING or STREAMING entry is reset to STOPPED unless
		    			                // it is the service's current track in this playlist.
		    			                if (!samePlaylist || !trackInDynamicPlaylist) {
		    				           		activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
		    			           			needPendingState = true;
		    				           	}
		    				       	}
		    				    }
		                		// The service's current track gets STREAMING, PLAYING or PAUSED to
		                		// match the player, while a stopped player leaves its entry
		                		// unchanged.
		                		if (samePlaylist && trackInDynamicPlaylist) {
			                		if (activity.audioService.isPlaying()) {
			                			if (activity.audioService.isStreaming()) {
			                				activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
				            			   	needPendingState = true;
			                			} else {
			                				activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
				            			   	needPendingState = true;
			                			}
				             		} else if (activity.audioService.isPaused()) {
	    			               		activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
				            		    needPendingState = true;
			                		}
		                		}
		           			}
		            	} else {
		            		break;
		            	}
		            }
	            } else {
	            	// Without a service, only the downloaded flags are checked.
	            	int trackCount = activity.playlist.size();
	            	for (int i = 0; i < trackCount; i++) {
	            		if (!isCancelled()) {
			        		AudioItem currentItem = activity.playlist.getItem(i);
			        		if (currentItem != null) {
				        		String path = currentItem.uri;
		    					if (activity.cacheService.contains(path)) {
		    						CacheItem cacheItem = activity.cacheService.getItem(path);
		    						if (cacheItem.downloaded) {
		    							boolean blockDeletion = false;
		    			                if (runtimePlayerIsAttached) {
		    			                    if (activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists())
		    			                        blockDeletion = true;
		    			                }
		    			                if (!blockDeletion) {
		    		                		activity.cacheService.setDownloaded(path, false);
		    		                		needPendingState = true;
		    			                }
		    						}
		    					}
			        		}
	            		} else {
	            			break;
	            		}
	            	}
	            }
			}
			return new Boolean(needPendingState);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
	        // true means at least one cache entry changed.
	        boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
    /**
     * Receives the ringtone service's success and error broadcasts, but neither branch acts on
     * them.
     */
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
     * Turns the playlist manager's replies into activity state. A loaded or expanded playlist
     * replaces the activity's, takes the stored modes, is offered to the service through
     * adoptPlaylist and fills the list. A missing playlist triggers expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	// playlistSynced is computed before the playlist field is replaced. It is false
        	// without a service, true when the service holds no playlist, and otherwise whether
        	// the service's playlist matches the activity's previous one. For example, if the
        	// service plays this list, the reloaded copy is handed to it again below.
        	if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
        		// Whether the service already has this activity's playlist.
        		boolean playlistSynced = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist workingPlaylist = Audio218267_PlaylistManager.getCurrentPlaylist();
            	if (workingPlaylist != null) {
            		playlist = workingPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		adoptPlaylist(playlist);
            		// Populate the track list.
	                populateList();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		            // The loaded playlist is written back to the file at once.
		            savePlaylist();
			        // A synced service receives the new playlist object, and its start index is
			        // reset to 0.
			        if (playlistSynced == true)	{
			        	audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
			        }
	                updateSeekBar();
				    // If playback is paused, blink the current time
	                if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
	                	if (blinkHelper != null)
	    					blinkHelper.start();
        		}
        	} else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// Generate the playlist now.
	        	expandPlaylist();
        		return;
        	} else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Whether the service already has this activity's playlist.
        		boolean playlistSynced = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
            	// Follows the same adoption as a loaded playlist but without the extra save, and
            	// the spinner is stopped whether or not the manager had a playlist.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist workingPlaylist = Audio218267_PlaylistManager.getCurrentPlaylist();
            	if (workingPlaylist != null) {
            		playlist = workingPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		adoptPlaylist(playlist);
            		// Populate the track list.
	                populateList();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
			        if (playlistSynced == true)	{
			        	audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
			        }
			    }
	        	stopRefreshProgress();
        		return;
        	} else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.ERROR".equals(action)) {
        		final String statusName = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
                	// A status name that is not a PlaylistStatus constant is ignored. Only
                	// ERROR_EXPANDING stops the spinner.
                	PlaylistStatus status;
                	try {
                		status = PlaylistStatus.valueOf(statusName);
                	} catch (IllegalArgumentException e) {
                		return;
                	}
                	switch (status) {
                	case ERROR_EXPANDING:
        	        	stopRefreshProgress();
        	        	break;
					default:
						break;
                	}
        		}
        	}
        }
    }
}
