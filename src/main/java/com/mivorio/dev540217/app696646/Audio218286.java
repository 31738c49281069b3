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
 * Gets its own button clicks and also row clicks and context-menu creation from PlaylistAdapter,
 * which refreshList constructs with this activity as both listeners.
 */
public class Audio218286 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * It is also saved in the instance state and restored in onCreate, and the Stopped handling
	 * compares it with the no_track string before blanking the title.
	 */
	private String statusText; // Last text shown as the track title
	/**
	 * Passed to ColorUtils.getLabel to build the fallback share text when a track yields no
	 * description; the shown code never changes it from -1.
	 */
	int defaultColor = -1;
	/**
	 * Text for the track info dialog. showTrackInfo writes it on the main thread, onPrepareDialog
	 * reads it for dialog 2, and it is saved and restored across recreation. showTrackInfo sets
	 * artist, album and year to empty strings, so their rows stay hidden unless restored state
	 * holds text for them.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog applies it after layout, and showTrackInfo and updateTrackInfoDialog reset
	 * it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3),
	 * onPrepareDialog(3) reads it to start the lookup, and it is cleared when the lookup finishes
	 * or is cancelled. It is saved as a parcelable, and onCreate treats a restored value as a sign
	 * that info was being fetched.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task that is running, or null. It is cancelled with interrupt in onDestroy and
	 * when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a live stream whose lookup returned no metadata. hasNewHtml compares against it so
	 * the same stream is not queried again. It is volatile, so a write from one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be open. showTrackInfo sets it, and the OK button and
	 * cancel clear it. onPrepareDialog fills the dialog only when it is true, and onCreate uses it
	 * to pass a max age of 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView; // List to display and handle track info
	protected LinearLayoutManager layoutManager; // Layout manager to position list items. (For example, can scroll to a position in the list)
	private View trackInfoView; // Custom view for track info dialog
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio218286.CacheStatusTask cacheStatusTask; // Cache status checking task
	/**
	 * -1 means no request is pending. The request methods set both values, and dialog cancels,
	 * onActivityResult and onRequestPermissionsResult clear them, because the later callbacks
	 * carry only a request code and not the track index.
	 */
	private int pendingPermissionType = -1, pendingRequestCode = -1; // Pending type and item index for a permission request
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM; // Type of player to use

	// Context menu options that are enabled
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;

	// Is sharing allowed and is the share menu item visible
	private boolean shareAllowed = true, shareMenuVisible = true;

	// Should the progress spinner be displayed when the refresh action button is ready?
	private boolean progressWhenReady;

	// Has a refresh been requested?
	private boolean refreshNeeded;

	// Is this a refreshable playlist?
	private boolean playlistExpandable;

	// Refresh menu item
	private MenuItem refreshItem;

	// Current playlist
	private Playlist playlist;

	// Audio service to handle playback
	private AudioService audioService;

	// Is the audio service bound?
	private boolean serviceBound = false;

	// Is the audio service in the process of binding?
	private boolean serviceBinding = false;

	// Receivers for audio service, ringtone and playlist manager broadcasts
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Each receiver is null while unregistered. onStart creates and registers one only when the
	 * field is null, and onStop unregisters it and sets it back to null, so none is registered
	 * twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Service connection for binding to the audio service
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Runs on the main thread once a bindService call from onStart or playTrack completes.
			// It records the service, refreshes the controls and blinker, then reconciles the
			// service's playlist with the activity's playlist.
			final ServiceBinder playbackBinder = (ServiceBinder)service;
			audioService = (AudioService)playbackBinder.serviceRef.get();
			serviceBound = true;
			updateProgress();
			// While the service is paused on this playlist, the current time blinks, the same as
			// after a Paused broadcast.
			if(audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
				if(progressBlinker != null)
					progressBlinker.start();

			// Synchronize activity playlist with audio service playlist
			if(playlist != null && audioService != null)
			{
				// Compare audio service and activity playlists
				final Playlist audioPlaylist = audioService.getPlaylist();

				// If audio service playlist is missing or empty, give it the activity playlist
				if(audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// An idle service gets this playlist without starting playback: startIndex is
					// 0 and auto-play is off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// If the audio service playlist matches, use the service's playlist
				else if(playlist.isSamePlaylist(audioPlaylist))
				{
					// The activity adopts the service's own Playlist object, so current-index
					// moves made by either side are seen by both, and the adapter is pointed at
					// that same object.
					playlist = audioPlaylist;
					audioService.startIndex = 0; // Don't play on change
					audioService.setAutoPlay(false);

					// Refresh the recycler list in case anything has changed
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// restoreProgress is consumed here or in refreshList, whichever first finds the
				// playlist and the service ready, and it is cleared so the first track starts only
				// once.
				if(restoreProgress)
				{
					playTrack(0);
					restoreProgress = false;
				}
			}

			// Both icons read their modes from preferences, so they show the stored choice even
			// after the service's playlist has been adopted.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; the audioService reference is still held.
			serviceBound = false;
		}
	};

	// Cache service to handle offline playback
	private AudioCacheService cacheService;

	// Is the cache service bound?
	private boolean cacheBound;

	// Service connection for binding to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder cacheBinder = (ServiceBinder)service;
			// The binder's serviceRef is dereferenced to reach the cache service, which is then
			// pointed at this activity's cache data file by name.
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("Audio218286_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropping infoRequest keeps the cache store from outliving the connection it came
			// from.
			infoRequest = null;
		}
	};

	/**
	 * showToast creates this toast once and reuses it, so a new message replaces the text of the
	 * toast already shown instead of queueing a second one.
	 */
	private Toast toast = null; // One and only toast for the activity

	/**
	 * applyTheme recomputes both colors. Play, pause, prev, next, title and times use activeColor,
	 * and the shuffle and repeat indicators switch between the two by mode.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF; // Active and inactive colors for indicators
	private boolean restoreProgress; // Should the activity start playing the first item of the list when playback UI components are ready

	// Cache store; cleared when the cache service disconnects
	private AudioCacheStore infoRequest;

	// Controls playback and displays progress
	private SeekBar seekBar;

	// Shows current time of audio track
	private TextView currentTimeView;

	// Shows total time of audio track
	private TextView totalTimeView;

	// Shows title of audio track
	private TextView titleView;

	// Is a configuration change retaining this instance?
	private boolean retainingInstance;

	// Play and pause buttons.
	private ImageButton playButton, pauseButton;

	// Blinks the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips visibility: when blinkOn is true the time is shown, then the flag
		// inverts, so successive ticks alternate between visible and invisible. Every caller that
		// stops the blinker then forces the view visible, because it may stop during the invisible
		// phase.
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Chooses the control colors. -1 means use the toolbar theme's foreground color, and any other
	 * value is used as given. inactiveColor starts equal to activeColor and is replaced by the
	 * theme's secondary color, derived from activeColor, when the theme attribute resolves.
	 */
	private void applyTheme(int albumWashColor)
	{
		if(albumWashColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// If the theme attribute does not resolve, activeColor keeps its previous value, which
			// is the field default on the first call.
			if(themeId != 0)
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			activeColor = albumWashColor;

		// The indicators are colored by mode through updateShuffleIcon and updateRepeatIcon.
		inactiveColor = activeColor;
		int inactiveColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(inactiveColorId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, inactiveColorId), activeColor);

		ImageView icon = (ImageView)findViewById(R.id.play);
		if(icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.pause);
		if(icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(activeColor);
		icon = (ImageView)findViewById(R.id.prev);
		if(icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.next);
		if(icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Only the presence of the view is checked here; the update methods look the view up again
		// and choose its color from the current mode.
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if(icon != null)
			updateShuffleIcon(getPlaylistMode());
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if(icon != null)
			updateRepeatIcon(getRepeatMode());
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(activeColor);
	}

	private boolean blinkOn = false; // Visibility state of the blinking current time

	/**
	 * Created while the activity is constructed on the main thread, so work posted to it, such as
	 * showing the info dialog from lookup callbacks, runs on the main thread.
	 */
	private final Handler handler = new Handler();

	// Current position of the list
	private static final String PREF_LIST_INDEX = "listIndex";

	// Current state of the player
	private static final String PREF_PLAYER_STATE = "playerState";

	// Current track position
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	// Playlist mode (see ShuffleMode)
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// Repeat mode (see RepeatMode)
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	static private boolean firstLaunch = true;
	/**
	 * The shuffle and repeat modes live in this named file, while the list position, player state
	 * and current track go to getPreferences(0), the activity's own file; each value must be read
	 * from the file it was written to.
	 */
	private static final String PREF_FILE_NAME = "com.mivorio.dev540217.app696646.AudioActivity"; // Name of preference file

	/**
	 * Static, so every instance of this activity shares it; isParentReachable is the only user
	 * shown.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// Last screen rotation
	private int lastRotation = -1;

	/**
	 * Set from the album wash color in onToolbarSwatchReady and used as the music controls
	 * background.
	 */
	private int toolbarColor;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when no row is fully visible (for
	 * example one row taller than the list), together with the playlist's playback state name and
	 * current index. commit writes synchronously, so the values are stored before onPause returns,
	 * and refreshList reads the row back to restore scrolling.
	 */
	private void savePosition()
	{
		if(layoutManager == null)
			return;

		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(currentPosition == RecyclerView.NO_POSITION)
			currentPosition = 0;
		final SharedPreferences preferences = getPreferences(0);
		if(preferences == null)
			return;
		final SharedPreferences.Editor prefEditor = preferences.edit();
		if(prefEditor == null)
			return;
		prefEditor.putInt(PREF_LIST_INDEX, currentPosition);
		if (playlist != null)
		{
			prefEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
			prefEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
		}
		prefEditor.commit();
	}

	// Request an expand of the playlist
	private void expandPlaylist()
	{
		// Builds an empty expander that carries this playlist's id, the stored modes and this
		// activity's class name, and hands it to the manager as the current playlist before the
		// expand request starts. The extras name the resource arrays for files, titles,
		// descriptions and types, and the JSON file to save to after expanding. The reply is a
		// PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner started here.
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218286_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio218286/playlist_696646_540217_218286";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio218286_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218286_track_files);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218286_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218286_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218286_track_types);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218286_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save after expanding
		startService(intent);
		startRefreshSpinner();
	}

	// Request a load of the playlist
	private void loadPlaylist(long millisOutOfDate)
	{
		// Try to load playlist from a previous save
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.LOAD", null, this, Audio218286_PlaylistManager.class);
		// millisOutOfDate is passed as the maximum age of the saved copy. onCreate passes 0 when a
		// track info dialog is shown or being fetched, and otherwise 86400000 ms, which is 24
		// hours. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
		// triggers expandPlaylist.
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218286_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", millisOutOfDate);
		startService(intent);
	}

	// Request a save of the playlist
	private void savePlaylist()
	{
		// The manager saves whatever it holds as the current playlist, so the activity's playlist
		// is handed over just before the request starts.
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.SAVE", null, this, Audio218286_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218286_playlist.json");
		Audio218286_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// True if the given text differs from the last bad HTML
	private boolean hasNewHtml(String html)
	{
		// A null URI returns false and counts as already known. Otherwise the result is true
		// unless the URI equals lastBadHtml. Example: after a lookup of stream X yields no
		// metadata, lastBadHtml becomes X, hasNewHtml(X) is false, and the next info request opens
		// the dialog with empty metadata without a new query.
		if(html == null)
			return false;
		return !html.equals(lastBadHtml);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and switches on which one was pressed. The
		// cancel listener covers back presses and touches outside the dialog, which fire no
		// button.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okCancelListener)
			.setNegativeButton(android.R.string.cancel, okCancelListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * These values serve both as the pending permission type and as the request code given to
	 * requestPermissions, so onRequestPermissionsResult can map the code back to a RingtoneManager
	 * sound type. The track index travels separately in pendingRequestCode.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1; // Set ringtone
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2; // Set notification
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3; // Set alarm

	// Request storage permission, then set the sound
	private void requestStoragePermission(int type, final int requestCode)
	{
		// Stored before anything else, because both the permission result and the settings-screen
		// result arrive later through callbacks that carry only a request code.
		pendingPermissionType = type;
		pendingRequestCode = requestCode;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user sees the explanation
			// first and the request is made only on OK. Cancel, back or any other button clears
			// the pending state.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						// Permission required
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// Check which button was pressed
							switch(whichButton)
							{
								// OK button was pressed
								case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Audio218286.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType); break;

								// Cancel button pressed/back button pressed
								case DialogInterface.BUTTON_NEGATIVE:
								default: pendingPermissionType = -1; pendingRequestCode = -1; break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						// On cancel, clear stored permission data
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1; pendingRequestCode = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			// Permission enabled, call setAsSound with appropriate type for pending type
			switch(type)
			{
				// Permission is already granted, so the sound is set at once and the pending state
				// is cleared, since no result callback will follow.
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: setAsSound(requestCode, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: setAsSound(requestCode, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: setAsSound(requestCode, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingPermissionType = -1; pendingRequestCode = -1;
		}
	}

	/**
	 * Kept distinct from codes 1 to 3 so onActivityResult can tell the write-settings screen apart
	 * from other results.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;

	private boolean canWriteSettings()
	{
		// Before API 23 there is no write-settings permission to check, so the answer is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Ask the user to allow writing system settings
	private void requestSettingsPermission(int type, final int requestCode)
	{
		// On OK, opens the system screen that lets this package write system settings, using
		// startActivityForResult. onActivityResult then checks the permission again and continues
		// into the storage permission with the remembered type and index.
		pendingPermissionType = type;
		pendingRequestCode = requestCode;
		showPermissionDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				// Permission required
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					// Check which button was pressed
					switch(whichButton)
					{
						// OK button was pressed
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
							startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
							break;
						}

						// Cancel button pressed/back button pressed
						case DialogInterface.BUTTON_NEGATIVE:
						default: pendingPermissionType = -1; pendingRequestCode = -1; break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				// On cancel, clear stored permission data
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1; pendingRequestCode = -1;
				}
			}
		);
	}

	// Update seek bar, times and play controls from the audio service
	private void updateProgress()
	{
		// Update play controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call because onStop drops the cached reference.
		// Layouts without it skip the whole update.
		if(seekBar == null)
			return;

		// See if we can update the progress
		if(audioService == null || !isPlayingCurrentPlaylist())
		{
			// While the service is unbound or playing another playlist the bar is disabled, so
			// dragging it cannot seek a track that belongs to a different list.
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);

		// If a track is loaded, update timer and duration
		if(audioService.hasTrack())
		{
			// The bar's max is the track duration, and positions from getPosition share its units.
			// After the times are set, progressUpdater is posted with a one-second delay if the
			// service is playing, and it then re-posts itself.
			seekBar.setMax(audioService.getDuration());

			// Restore title
			if(titleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int currentPosition = audioService.getPosition();
			// -1 means the position is unknown, so the bar and the label show zero.
			if(currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalDuration = audioService.getDuration();
			if(totalDuration != -1)
				setTotalTime(TimeFormatter.format(totalDuration));
			else
				setTotalTime("0:00");

			// If currently playing, start up the timer to update the seek bar
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A new listener replaces the previous one on every call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user pass this check. Progress set from code reports fromUser
				// false, so updates from the service never loop back into seekTo.
				if(fromUser && audioService != null)
				{
					// Update playback position, only if the player and seek bar are referencing the same playlist
					if(isPlayingCurrentPlaylist())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		updatePlayControls(audioService.isPlaying());
	}

	// Update status text
	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the saved instance state still
		// carries the latest title.
		statusText = text;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(text);
	}

	// Stop the refresh item's progress spinner.
	private void stopRefreshSpinner()
	{
		// Also clears progressWhenReady so that a later onCreateOptionsMenu does not start the
		// spinner again.
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	private void startRefreshSpinner()
	{
		// If the menu has not been created yet, the request is remembered in progressWhenReady,
		// and onCreateOptionsMenu starts the spinner once refreshItem exists.
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	// Update total time
	private void setTotalTime(String text)
	{
		// The view is looked up once and then reused; without it the text is dropped.
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	// Update the current time
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Handler to update the current track time. Triggered once per second.
	private Runnable progressUpdater = new Runnable()
	{
		// The loop ends on its own: it re-posts only while the service reports playing, and it
		// stops once audioService or seekBar is null, which onDestroy and onStop cause.
		@Override
		public final void run()
		{
			if(audioService == null)
				return;

			if(seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if(currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Is the audio service playing this activity's playlist?
	private boolean isPlayingCurrentPlaylist()
	{
		// Gates the receiver, seeking, prev and next, and the play/pause display. The comparison
		// itself belongs to Playlist.isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Does the device have telephony?
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service, so the ringtone option is not
		// hidden when the lookup fails. PHONE_TYPE_NONE, as on devices without a radio, gives
		// false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Does the cached file for the URL exist?
	private boolean cachedFileExists(String url)
	{
		// Needs a bound cache service and a non-empty URL, then checks whether the path the cache
		// service maps that URL to exists on disk.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	// Bring the current track and state of the audio service's playlist over to the new playlist and hand it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Carries the service's place onto a freshly loaded or expanded playlist, then hands that
		// playlist to the service with startIndex 0. Nothing happens without a service or a new
		// playlist.
		if(audioService == null || newPlaylist == null)
			return;

		final Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			Playlist.beginTransfer();
			if(!servicePlaylist.isEqualTo((Object)playlist))
			{
				// When the service is playing some other playlist, the method returns without
				// touching the service.
				if(!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				int index = servicePlaylist.getCurrentIndex();
				// The service playlist's index is trusted only if it points at the service's
				// current item. Example: the service list says index 3, but the current item is
				// now at position 5 of the new list; indexOf finds 5, or indexOfUri matches by
				// URI. If both fail, index stays -1, isValidIndex rejects it, and the new list
				// keeps its own index.
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					final AudioItem current = audioService.getCurrentItem();
					if(current != null)
					{
						index = newPlaylist.indexOf(current);
						if(index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
						index = -1;
				}
				if(newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Runs whenever the service has a playlist, even when that playlist equals the
			// activity's, so the new list always takes the service's playback state.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Handles the manager's replies to load, expand and save requests. Registered in onStart and
	 * unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. It is true only when the service
				// exists and its playlist is null or the same as the activity's old one; a null
				// service gives false, so the later audioService call never sees null.
				boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Playlist loaded, keep the saved modes
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				// The modes come from preferences first, so the user's stored choice overrides
				// whatever modes the loaded file carried.
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Audio218286_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode; // Restore loop setting
					playlist.shuffleMode = oldShuffleMode; // Restore shuffle setting
					syncServicePlaylist(playlist);

					// Update UI
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager after being adopted.
					savePlaylist();
					// When the service was on this list or had none, it gets the new playlist
					// again after syncServicePlaylist, still with startIndex 0.
					if(sameList)
					{
						// Hand the playlist to the audio service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateProgress();
					// Restarts the blinking time if the service is paused on the newly adopted
					// list.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						if(progressBlinker != null)
							progressBlinker.start();
				}
			}
			else if("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start up playlist expansion if the playlist isn't loaded
				expandPlaylist();
			}
			else if("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED except that no save is requested, since
				// expandPlaylist already asked the manager to save after expanding, and the
				// progress and blinker are not refreshed. The spinner stops whether or not a
				// playlist came back.
				boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// Playlist expanded, keep the saved modes
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Audio218286_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode; // Restore loop setting
					playlist.shuffleMode = oldShuffleMode; // Restore shuffle setting
					syncServicePlaylist(playlist);

					// Update UI
					refreshList();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if(sameList)
					{
						// Hand the playlist to the audio service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
			else if("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must hold a PlaylistStatus constant name. Of the statuses, only
				// ERROR_EXPANDING has an effect, and it stops the refresh spinner.
				final String statusCode = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
				if(statusCode != null)
				{
					// A status string that is not a PlaylistStatus constant name is ignored.
					PlaylistStatus status;
					try
					{
						status = PlaylistStatus.valueOf(statusCode);
					}
					catch(IllegalArgumentException e)
					{
						return;
					}
					switch(status)
					{
						case ERROR_EXPANDING: stopRefreshSpinner(); break;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * onReceive takes no action, and the shown code never registers this receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the action strings are compared; no state changes and nothing is shown.
			final String action = intent.getAction();
			if(!"com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action);
		}
	}

	// Broadcast receiver to update the display when the player state (playing, paused) changes, or the position changes.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored while the service plays another playlist, so this
			// screen's controls follow only its own list.
			final String action = intent.getAction();
			if(!isPlayingCurrentPlaylist())
				return;

			// Sync with any status change
			if("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name, because Enum.valueOf
				// throws for any other string.
				switch(AudioService.PlaybackState.valueOf(playerState))
				{
					// Set track title, show player controls, stop the time blinker
					case Preparing:
						// Set track title
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());

						// Show player controls
						updatePlayControls(true);

						// The blinker may stop during its invisible phase, so the time is forced
						// visible afterwards; the same pattern appears under Stopped and Playing.
						if(progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// Set stopped state
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayControls(false);

						// Stop blinker
						if(progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stop blanks the title unless it already shows the no_track
						// placeholder, which is kept.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Set playing state and turn off the time blinker
					case Playing:
						updateProgress();
						updatePlayControls(true);

						if(progressBlinker != null && currentTimeView != null)
						{
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Set paused state
					case Paused:
						// Paused shows the play button and starts blinking the time; Playing or
						// Preparing stops the blinking again.
						updatePlayControls(false);
						if(progressBlinker != null) progressBlinker.start();
						break;

					default: break;
				}

				// Every state change redraws all rows so each one reflects the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing title becomes the no_track text. If the service is stopped
				// and the title currently shows real text, the title is blanked instead, matching
				// what the Stopped state does.
				String title = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
				if(title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					title = "";
				setTrackTitle(title);
			}
			else if("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) { }
			else if("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
				if(message != null)
				{
					// Error messages reuse the title slot. A missing message leaves the title
					// unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	// Analytics event name
	static private String getEventName()
	{
		// Lowercases the type word, which gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Set the track at the position as ringtone, notification or alarm sound
	private void setAsSound(int position, int type)
	{
		// Checks in order that external storage is mounted, that a playlist exists, that the index
		// is valid, that the item is not a live stream, and, for ringtones only, that the device
		// has telephony. Each failure shows a long toast. On success SetRingtoneService receives
		// the item, the playlist folder and the RingtoneManager type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				// An index outside the playlist gives null and the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(audioItem != null)
				{
					// NOTE: set ringtone not available on devices without telephony
					if(audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored, so no blank toast appears.
		if(message == null || message.length() == 0) return;

		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	// Play a selected track
	private void playTrack(int index)
	{
		// The playlist's current index moves first, even if the adapter has no item at that index,
		// in which case nothing is sent to the service.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item == null)
			return;
		if (audioService != null)
		{
			// The service gets this playlist before the play intent, so TRACK_INDEX refers to this
			// list, and auto-play is off so the change of playlist alone does not start anything.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateProgress read the title from the service
			// again.
			titleView = null;

			// Bind the service if not bound yet
			if(!serviceBound)
			{
				// The play intent doubles as the bind intent when no binding exists;
				// onServiceConnected then runs updateProgress, which is why the else branch calls
				// it only when already bound.
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				// Service is already bound, just update the progress display
				updateProgress();
		}
	}

	// Name of a sound type for a ringtone/alarm/etc.
	private String getSoundTypeName(int type)
	{
		// Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
		// other; the shown callers pass only those three.
		String description = "";
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE: description = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: description = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: description = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return description;
	}

	// Synchronizes cache item states with the playlist and player. Updates list icons.
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * The task reads the activity's fields through this reference on a background thread, so
		 * it must be set before execute. doInBackground returns a Boolean that tells whether any
		 * cache entry changed, and only then does onPostExecute redraw the list.
		 */
		Audio218286 activity;

		@Override
		protected final Boolean doInBackground(Object[] objects)
		{
			// Without a playlist or a bound cache service there is nothing to compare, so the
			// result is false.
			if(activity.playlist == null || activity.cacheService == null)
				return new Boolean(false);

			// Check whether downloaded files still exist
			final boolean checkFile = CacheSettings.isCachingEnabled();

			// Resume queued downloads?
			final boolean continueDownload = CacheSettings.isAutoDownloadEnabled();

			boolean changed = false;
			// With a service, downloaded flags, queued downloads and playing states are all
			// synchronised. Without one, only the downloaded flags are checked, in the else
			// branch.
			if(activity.audioService != null)
			{
				// Only update playing state if playlist is playing
				final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

				// Get current item from audio service. If running on different playlists, an empty item is used.
				final AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				// Compare each item in the playlist with all items in the cache.
				final int count = activity.playlist.size();
				// isCancelled is checked before each item, so the cancel(true) in onStop ends the
				// loop after the current item.
				for(int i = 0; i < count && !isCancelled(); i++)
				{
					final AudioItem item = activity.playlist.getItem(i);
					if(item == null) continue;

					final String url = item.uri;
					// When another playlist is playing, current is AudioItem.empty(), so no item
					// in this list counts as current.
					boolean isCurrent = item.isSameAs(current);
					if(activity.cacheService.contains(url))
					{
						final CacheItem cacheItem = activity.cacheService.getItem(url);
						// With caching enabled, a downloaded entry whose file is gone is marked
						// not downloaded. With caching disabled the bracket is false, so every
						// downloaded entry is marked not downloaded.
						if(cacheItem.downloaded && !(checkFile && activity.cachedFileExists(url)))
						{
							activity.cacheService.setDownloaded(url, false);
							changed = true;
						}

						final CacheItem.CacheState state = cacheItem.state;
						// Queued entries start downloading only when auto-download is on and the
						// item is downloadable and not a live stream.
						if(continueDownload && state == CacheItem.CacheState.QUEUED)
						{
							// Start the item downloading
							if(item.isDownloadable() && !item.type.isLiveStream())
								activity.cacheService.downloadAudio(item.uri, false, false);
						}
						else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent))
						{
							// An entry still marked PLAYING or STREAMING that is not the service's
							// current item on this playlist is reset to STOPPED.
							activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current item takes STREAMING, PLAYING or PAUSED from the service.
					// changed is set even if the entry already had that status, so the list is
					// redrawn anyway.
					if(isPlaying && isCurrent)
					{
						if(activity.audioService.isPlaying())
						{
							if(activity.audioService.isStreaming())
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								changed = true;
							}
							else
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						}
						else if(activity.audioService.isPaused())
						{
							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				final int count = activity.playlist.size();
				for(int i = 0; i < count && !isCancelled(); i++)
				{
					final AudioItem item = activity.playlist.getItem(i);
					if(item == null) continue;

					final String url = item.uri;
					if(activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(checkFile && activity.cachedFileExists(url)))
					{
						activity.cacheService.setDownloaded(url, false);
						changed = true;
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn only for a finished task that changed something and while the list
			// view exists.
			boolean changed = ((Boolean)result).booleanValue();
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode set the shuffle drawable in inactiveColor. SHUFFLE only sets
	 * activeColor and keeps whatever drawable the button already has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on reshuffles the activity's list, then reshuffles the service's list only
	 * if there is no activity list or the two orders differ. When both fields hold the same
	 * object, adopted in onServiceConnected, hasSameOrder is true and the list is not shuffled
	 * twice. Turning it off only changes the mode. The mode is then saved with commit and the
	 * toast is shown if given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		final Playlist instance = playlist;
		if(instance != null)
		{
			instance.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				instance.shuffle();
		}
		final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if(instance == null || audioServicePlaylist.hasSameOrder(instance) == false)
					audioServicePlaylist.shuffle(); // Shuffle the list if different playlists
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE); // private mode
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF uses the repeat drawable in inactiveColor, ONE_TRACK the repeat-one drawable in
	 * activeColor, and ALL_TRACKS the repeat drawable. In that case the second setColorFilter
	 * replaces the first, so the icon ends in activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if(image != null)
		{
			switch(repeatMode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(Audio218286.this, R.attr.colorPrimary));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service, the activity's playlist, the icon and the stored preference in that
	 * order. A missing service or playlist is skipped, and the preference is still written.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		AudioService instance = audioService;
		if(instance != null)
			instance.setRepeatMode(repeatMode);
		Playlist playlistInstance = playlist;
		if(playlistInstance != null)
			playlistInstance.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE); // private mode
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Button presses:
	// Play/pause/stop = control the audio service
	// Previous/forwards = prev/next button
	// Top indicators = shuffle or repeat button
	@Override
	public void onClick(View view)
	{
		// The buttons and indicators set up in onCreate all route here by view id.
		if(view == null) return;

		final int id = view.getId();
		if(id == R.id.play)
		{
			// Play selected
			if(audioService != null)
			{
				// Play hands the activity's playlist to the service and asks it to play the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(id == R.id.prev)
		{
			// While the service plays this list, prev and next are forwarded as rewind and skip
			// actions. Otherwise only the list's current index moves and the rows are redrawn,
			// with no playback.
			if(isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes, each with a toast.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode)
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

				default: break;
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as the click and context-menu listener
	 * and with the row layout; later calls only swap in the current playlist. The stored row from
	 * PREF_LIST_INDEX (0 if none) is scrolled to. Does nothing without the list view.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218286));
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) adapter.setPlaylist(playlist);
			}
			final SharedPreferences preferences = getPreferences(0);
			if(preferences != null)
			{
				int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

				// Restore position
				if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			if(restoreProgress && playlist != null && audioService != null)
			{
				// Example: the service is paused on another activity's list, so sameList is false
				// and the first track here starts. A service paused on this same list is left
				// paused.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play the first track while the service is idle or if a paused track isn't from the current playlist.
				if(audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);

				restoreProgress = false;
			}
		}
	}

	// Get currently saved repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// The preference holds the mode's name and defaults to OFF's name, and valueOf requires a
		// valid constant name. The fallback chain, playlist then service then OFF, runs only when
		// no preferences object comes back.
		Playlist.RepeatMode value = null;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
			value = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if(value == null)
		{
			// Use playlist mode before using audio service mode
			Playlist instance = playlist;
			if(instance != null)
				value = instance.repeatMode;
			else
			{
				AudioService instance2 = audioService;
				if (instance2 != null)
					value = instance2.getRepeatMode();
				else
					value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}

	// Get currently saved shuffle mode
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the final
		// fallback.
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE); // private mode;
		if(prefs != null)
			value = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(value == null) // Use playlist mode before using audio service mode
		{
			Playlist instance = playlist;
			if (instance != null)
				value = instance.shuffleMode;
			else
			{
				AudioService instance2 = audioService;
				if (instance2 != null)
					value = instance2.getShuffleMode();
				else
					value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	// Show play or pause button.
	private void updatePlayControls(boolean isPlaying)
	{
		// The playing look is shown only when the service plays this list. Exactly one of play and
		// pause is visible at a time.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Toggle play/pause
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onTrackClick(final int index)
	{
		// Negative indices, such as a row without a position, are ignored.
		if(index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Create context menu for a selected item if the playlist is valid
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The group id encodes the action and the item id encodes the track index;
		// onContextItemSelected reads both back. Group 6, track info, is added only for a non-null
		// item, and each sound option only when its flag allows it.
		if(playlist == null)
			return;

		if(playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Don't show ringtone option on devices without telephony
			if(ringtoneAllowed && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the write-settings screen returns, a granted permission continues into the storage
		// permission with the remembered type and index, and a refusal clears the pending state.
		// super is called in every case.
		switch(requestCode)
		{
			case REQUEST_SETTINGS_PERMISSION:
			{
				if(canWriteSettings())
				{
					if(pendingPermissionType != -1 && pendingRequestCode != -1)
						requestStoragePermission(pendingPermissionType, pendingRequestCode);
				}
				else
					pendingPermissionType = pendingRequestCode = -1;
				break;
			}
			default: break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type, and the track index comes from pendingRequestCode.
		// An empty grantResults, as from an interrupted request, counts as a denial. The pending
		// state is cleared after any result.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				break;

			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = pendingRequestCode = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track index from onCreateTrackContextMenu, and -1 goes straight to
		// super.
		boolean handled = true;
		final int index = item.getItemId();
		if (index != -1)
			switch(item.getGroupId())
			{
				// Set ringtone type to selected track
				case 1:
					// Sound options need write-settings permission first; once that is held the
					// flow moves on to the storage permission.
					if(ringtoneAllowed)
						if(canWriteSettings())
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						else
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					break;

				// Set notification type to selected track
				case 2:
					if(notificationAllowed)
						if(canWriteSettings())
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						else
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					break;

				// Set alarm type to selected track
				case 3:
					if(alarmAllowed)
						if(canWriteSettings())
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
						else
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					break;

				// Shares describeItem's text, or the listening_to fallback built from
				// defaultColor's label when the item yields no text.
				case 4:
					if(shareAllowed)
					{
						Intent intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								String shareText = describeItem(audioItem);
								if(shareText.length() == 0)
									shareText = getString(R.string.listening_to, ColorUtils.getLabel(Audio218286.this, defaultColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if(intent != null)
							startActivity(intent);
					}
					break;

				// Show info dialog about the selected track
				case 6:
					// Only records the item and shows the progress dialog; onPrepareDialog(3)
					// starts the lookup.
					if(playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if(audioItem == null)
						break;
					audioItem.type.isLiveStream();

					pendingItem = audioItem;
					showDialog(3);
					break;

				// Downloads that play once finished go straight to the bound cache service, or
				// through a DOWNLOAD intent with AUTOPLAY true when it is not bound.
				// Non-downloadable items and live streams are skipped.
				case 11:
					if(playlist == null)
						break;

					AudioItem downloadAudioItem = playlist.getItem(index);
					if(downloadAudioItem == null || !downloadAudioItem.isDownloadable() || downloadAudioItem.type.isLiveStream())
						break;

					// Start the service with the download item
					if(cacheService != null)
						cacheService.downloadAudio(downloadAudioItem.uri, false, true);
					else
					{
						Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", downloadAudioItem.uri);
						intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true); // Start playing when downloaded
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Same as group 11, but the download does not play when finished.
				case 12:
					if(playlist == null)
						break;

					AudioItem downloadsElsewhereAudioItem = playlist.getItem(index);
					if(downloadsElsewhereAudioItem != null && downloadsElsewhereAudioItem.isDownloadable() && !downloadsElsewhereAudioItem.type.isLiveStream())
						if(cacheService != null)
							cacheService.downloadAudio(downloadsElsewhereAudioItem.uri, false, false);
						else
						{
							Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", downloadsElsewhereAudioItem.uri);
							intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
							startService(intent);
						}
					break;

				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					if(playlist == null)
						break;

					if(cacheService != null)
					{
						AudioItem cancelDownloadItem = playlist.getItem(index);
						if(cancelDownloadItem != null)
							cacheService.cancelDownload(cancelDownloadItem.uri);
					}
					break;

				// Play selected track
				case 14:
					// Groups 14 and 15 both play the chosen track.
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Play selected track
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause selected (if it's the same playlist)
				case 16:
					// Pause and stop act only when the service plays this list and the chosen
					// index is the current one, so a menu on another row does nothing.
					if(audioService == null || playlist == null)
						break;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0; // Don't play on change
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				// Stop selected (if it's the same playlist)
				case 17:
					if(audioService == null || playlist == null)
						break;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0; // Don't play on change
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// Seek selected to 0 (if it's the same playlist)
				case 18:
					// For the current track of the playing list, the service seeks to 0 and the
					// cached size is reset. For any other track only the cached size is reset, if
					// the cache service is bound. Rows are redrawn when something was done.
					if(audioService == null || playlist == null)
						break;

					boolean seekTo = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0; // Don't play on change
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
							cacheService.setSize(playlist.getUri(index), 0);
						seekTo = true;
					}
					else if(cacheService != null)
					{
						cacheService.setSize(playlist.getUri(index), 0);
						seekTo = true;
					}

					if(seekTo)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					break;

				// Delete the file from the cache
				case 19:
					// Deletes the cached file through the bound cache service, or through a DELETE
					// intent when it is not bound.
					if(playlist == null)
						break;

					AudioItem deleteCacheItem = playlist.getItem(index);
					if(deleteCacheItem != null)
						if(cacheService != null)
							cacheService.deleteCachedFile(deleteCacheItem.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", deleteCacheItem.uri);
							startService(intent);
						}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	// Build the share text for a track
	private String describeItem(AudioItem audioItem)
	{
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and " "
		// plus the URI is appended when the item shows its URL. Without a title, the URI alone is
		// used, and with neither the result is "". A non-empty result is wrapped in the
		// listening_to format.
		String description = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear)
				{
					String trackInfo = title + " (";
					if(hasArtist)
					{
						trackInfo += artist;
						if(hasAlbum)
							trackInfo += ", " + album;
						if(hasYear)
							trackInfo += ", " + year;
					}
					else if(hasAlbum)
					{
						trackInfo += album;
						if(hasYear)
							trackInfo += ", " + year;
					}
					else if(hasYear)
						trackInfo += year;
					trackInfo += ")";
					description = trackInfo;
				}
				else
					description += title;
				if(audioItem.showsUrl())
				{
					if(description.length() > 0)
						description += " ";
					description += audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;
				if(url != null && url.length() > 0)
					description += audioItem.uri;
				else
					description = "";
			}
		}
		// A non-empty description is wrapped in the listening_to format. An empty one stays empty.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	// Fill the track info fields from the item and its metadata and show the track info dialog
	void showTrackInfo(final AudioItem item, final TrackMetadata meta)
	{
		// Clears the task and pending item at once, then posts the dialog work to the main-thread
		// handler, so it runs on the main thread whichever thread the callback came from.
		trackInfoTask = null;
		pendingItem = null;
		if(handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				// The progress dialog is removed before the info dialog is shown.
				removeDialog(3);
				// Only metadata that is non-null and not the empty() value fills the title suffix
				// and the stream section; anything else leaves the stream section empty and
				// hidden.
				if(meta != null && meta != TrackMetadata.empty())
				{
					String separator = System.getProperty("line.separator");
					// Example: an item titled "Station" whose metadata song title is "Now" gives
					// "Station", two line separators, then "Now".
					if(meta.getSongTitle().length() > 0)
						trackInfoTitle = item.title + separator + separator + meta.getSongTitle();
					else
						trackInfoTitle = item.title;
					// One line each for online or offline, current and unique listeners, peak
					// listeners, max listeners and bitrate, joined by the system line separator.
					trackInfoShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator + getString(R.string.metadata_max_listeners, meta.maxListeners) + separator + getString(R.string.metadata_bitrate, meta.bitrate);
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
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				// A live stream that returned no metadata is remembered, so the next info request
				// for it opens immediately with empty metadata.
				if(item.type.isLiveStream() && (meta == null || meta == TrackMetadata.empty())
						&& hasNewHtml(item.uri))
					lastBadHtml = item.uri;
			}
		});
	}

	// Used by the track-info callbacks: the finished lookup no longer needs cancelling.
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	// Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	void updateTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	// Sets up the music controls, the playlist view and the playlist.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the control views must exist before listeners are attached, and the list
		// must have its layout manager before refreshList can restore scrolling.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218286_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			// The music controls layout is inflated into the stub; with NO_ID the inflated view
			// keeps the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) stub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev); if(prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next); if(next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle); if(shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat); if(repeat != null) repeat.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip some
		// layout passes.
		recyclerView.setHasFixedSize(true);

		// Prepare the layout manager once.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore saved state
		boolean knownShowing = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means info was being fetched when the state was saved.
			if(pendingItem != null)
				knownShowing = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// restoreProgress is cleared here, so neither refreshList nor onServiceConnected starts a
		// track automatically on creation.
		restoreProgress = false;

		// When the manager is idle, an expandable playlist is requested through loadPlaylist, and
		// a plain one is built from the resource arrays right away.
		if(!Audio218286_PlaylistManager.isLoadingOrExpanding(this))
		{
			final int typesId = R.array.Audio218286_track_types;
			final int filesId = R.array.Audio218286_track_files;
			playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// A shown or pending track info dialog passes a max age of 0; otherwise a saved
				// copy up to 86400000 ms (24 hours) old is accepted.
				loadPlaylist(showingTrackInfo || knownShowing ? 0L : 86400000L);
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio218286/playlist_696646_540217_218286";
				final Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio218286_track_files, R.array.Audio218286_track_titles, R.array.Audio218286_track_descriptions, R.array.Audio218286_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// The playlist is being loaded or expanded in the background
			if(savedInstanceState == null)
			{
				// The manager is busy, so the activity waits for its broadcasts. Expandability is
				// recomputed only on a fresh start, because restored state already carries it.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218286_track_types, R.array.Audio218286_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner shows only for an expand in progress, not for a load.
			if(Audio218286_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = ((LinearLayout)findViewById(R.id.contentAdLayout));
		AdManager.showBanner(this, adLayout);

		// The rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();

		// The theme colors are used until onToolbarSwatchReady supplies a color.
		applyTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar or removed, depending on shareMenuVisible.
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle items leave handled false, so super also sees them. The repeat items are
		// consumed only when a playlist exists.
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.shuffle_mode_on: setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); break;
			case R.id.shuffle_mode_off: setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
			case R.id.repeat_mode_off: if(playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; } break;
			case R.id.repeat_mode_single: if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; } break;
			case R.id.repeat_mode_all: if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; } break;

			case R.id.share:
			{
				String shareText = "";
				// With a loaded track in the service, the share text is its now-playing text,
				// unless that is the no_track placeholder, plus the URL when the item shows it.
				// Otherwise the playlist's current item is described, and an empty result falls
				// back to the color label.
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);
					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.showsUrl())
					{
						if(shareText.length() > 0)
							shareText += " ";
						shareText += current.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					shareText = describeItem(playlist.getCurrentItem());
				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, ColorUtils.getLabel(Audio218286.this, defaultColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh:
				// The list position is saved before the expand so the refreshed list can scroll
				// back to it.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Only a toast is shown for this item.
			case R.id.goto_current_track: Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); handled = true; break;
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				final MenuItem selectedItem = shuffleMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if(selectedItem != null) selectedItem.setChecked(true);
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than the three listed checks the off entry.
				switch(repeatMode)
				{
					case OFF: menuItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					default: menuItemId = R.id.repeat_mode_off; break;
				}

				final MenuItem selectedItem = repeatMenu.findItem(menuItemId);
				if(selectedItem != null) selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Cancel the track info task
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The running lookup is cancelled with interrupt so it does not call back into a destroyed
		// activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 builds the info dialog around a freshly inflated view kept in trackInfoView for
		// onPrepareDialog. Id 3 is an indeterminate progress dialog whose cancel stops the lookup
		// and removes the dialog. Other ids go to super.
		Dialog dialog;
		switch(id)
		{
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time showDialog shows a dialog, so the info fields and the lookup are
		// refreshed on every show, not only on creation.
		super.onPrepareDialog(id, dialog);

		// Fill the track info dialog
		if(id == 2)
		{
			// Each section shows its heading, line and text when its text is non-empty, and hides
			// all three with GONE otherwise. A missing title shows the track_has_no_title text.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out; before layout
						// the scroll view has no range to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// A live stream is queried through AudioLoader unless its URI equals lastBadHtml, in
			// which case the info dialog opens at once with empty metadata. An asset goes through
			// AssetTrackInfoTask with a file descriptor, and any other item through StreamInfoTask
			// with its URI. With no pending item the progress dialog is simply removed.
			final AudioItem item = pendingItem;
			if(item != null)
			{
				// Live streams are queried through AudioLoader, unless the URL equals
				// lastBadHtml; in that case the info dialog opens at once with empty metadata.
				if(item.type.isLiveStream())
				{
					if(hasNewHtml(item.uri))
					{
						pendingItem = item;
						final AudioLoader.ResultListener listener = new AudioLoader.ResultListener()
						{
							@Override
							public void onResult(TrackMetadata meta)
							{
								showTrackInfo(item, meta);
							}
						};
						final AudioLoader shoutcastTask = new AudioLoader(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, TrackMetadata.empty());
				}
				else
				{
					pendingItem = item;
					final AudioLoader.ResultListener listener = new AudioLoader.ResultListener()
					{
						@Override
						public void onResult(TrackMetadata meta)
						{
							showTrackInfo(item, meta);
						}
					};
					if(item.isAsset())
					{
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							// Build asset path inside the playlist folder
							String path = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or empty folder
							// uses the URI as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the task and pending item are cleared
							// and the info dialog is posted with empty metadata, so the progress
							// dialog does not hang.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						final StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
				}
			}
			else if(handler != null)
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// The keys match those read in onCreate. The scroll offset is captured only while the info
		// dialog is shown and its view exists; otherwise no offset is saved and onCreate reads 0.
		super.onSaveInstanceState(bundle);
		if(pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollContent = trackInfoView.findViewById(R.id.scrollview);
			if(scrollContent != null)
			{
				trackInfoScrollY = scrollContent.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		// All restoring is done in onCreate.
		super.onRestoreInstanceState(bundle);
	}

	// Save the list position.
	@Override
	protected void onPause()
	{
		// The list position is saved each time the activity leaves the foreground.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while a configuration change retains this instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Reload or re-expand an expandable playlist.
	@Override
	protected void onRestart()
	{
		// For expandable playlists, ads resume and the manager's status decides the next step:
		// EXPANDED asks for a fresh expand, SAVED loads with a 24-hour max age, and any other
		// status does nothing.
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio218286_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Bind to the audio service and register the broadcast receivers.
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so that a bind already in progress is not started again.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The service is bound with its START action and player type 0; onServiceConnected
			// finishes the setup.
			Intent bindIntent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(serviceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to all three filters.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		// The controls are refreshed with whatever service reference is held; the bind callback
		// refreshes them again once connected.
		updateProgress();
	}

	@Override
	protected void onStop()
	{
		// The playlist is saved only if it is expandable and the manager is not already saving or
		// expanding it.
		super.onStop();

		// Save an expandable playlist unless the manager is already saving or expanding it
		if(playlistExpandable && !Audio218286_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the audio service
		if(serviceBound || serviceBinding)
		{
			// Unbinds also while a bind is still pending, because bindService has already been
			// called in that case.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// onServiceConnected starts the blinker again after the next bind if playback is paused.
		if(progressBlinker != null)
		{
			// The time is forced visible in case the blinker stopped during its hidden phase.
			progressBlinker.stop();
			if(currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached title and seek bar views are dropped so they are looked up again after the
		// next start.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int albumWashColor, int neutralColor)
	{
		// -1 means no album wash color, so the control background is left alone. applyTheme then
		// receives the neutral color, and a -1 there falls back to the theme colors.
		if(albumWashColor != -1)
		{
			toolbarColor = albumWashColor;
			LinearLayout getTrackInfoLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(getTrackInfoLayout != null)
				getTrackInfoLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(neutralColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type string reported for analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The activity title doubles as the analytics title.
		return getString(R.string.Audio218286_activity_title);
	}
}
