/*
 * Shows a fixed list of audio tracks with a control bar and drives a player service, mostly
 * through start intents carrying play, pause, stop, skip and rewind actions. onStart binds the
 * player service and registers receivers for player, ringtone and playlist-manager broadcasts, and
 * onStop undoes all of this. The track list is either built in place from resource arrays or, when
 * expandable, loaded or expanded by a separate playlist manager service that answers by broadcast;
 * each received list is then handed to the player service. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both the local and the service playlists. Row context menus
 * open a track-info dialog, start cache downloads or deletions, or set a track as a system sound
 * after settings and storage permission checks.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev540217.app696646.AudioService.PlaybackState;
import com.mivorio.dev540217.app696646.CacheItem.CacheState;
import com.mivorio.dev540217.app696646.Playlist.AdvanceReason;
import com.mivorio.dev540217.app696646.Playlist.ExpandMode;
import com.mivorio.dev540217.app696646.Playlist.RepeatMode;
import com.mivorio.dev540217.app696646.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control-bar buttons and for the adapter's row taps and row context
 * menus. Each path ends either in an intent to the player service or in a change to the local
 * playlist followed by a redraw.
 */
public class Audio218295 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" key is passed unchanged to the shared static helper.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns the lowercase activity type joined to an event suffix; the analytics call sites
	 * below call it without using the value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Text fields for the track-info dialog. showTrackInfo fills them, onSaveInstanceState saves
	 * them and onCreate restores them, so an open dialog shows the same values after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description area. It is read from the live view when state is
	 * saved and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched; a non-null value means a fetch is running. It is saved as
	 * a parcelable, and onCreate uses it to detect an interrupted fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so that cancelling the progress dialog or destroying the activity can cancel the
	 * background load.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is open. Both its OK button and its cancel path reset it, so a
	 * later save does not reopen the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * A live stream whose URL equals this value skips the network metadata fetch and opens the
	 * dialog with empty metadata. The value is saved and restored with instance state.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;

	/**
	 * True when the track list comes from the playlist manager service rather than being built in
	 * place. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the service binds or the list refreshes. onCreate
	 * always starts it at false.
	 */
	private boolean playTrackPending;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Stays -1 here. The share paths pass it to ColorUtils.getLabel to build fallback text.
	 */
	int accentColor = -1;

	/**
	 * Set when a non-configuration instance is retained, and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * Text last shown in the title view. It is saved and restored, and it is compared against the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Refresh item of the options menu. It stays null until the menu exists or when the menu has
	 * no refresh entry; showRefreshAction then records the request in startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh-progress request made before the menu item existed, so that
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh entry stays in the options menu; it is only set for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * State kept while a permission flow is in progress, with -1 meaning none. pendingRequestCode
	 * holds the sound kind (1 ringtone, 2 notification, 3 alarm), and pendingRingtoneType holds
	 * the track index that is passed to setRingtone.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean defaultFlag = true;

	/**
	 * Views with other ids fall through every branch and are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		// Play hands the local playlist to the service, starting at the playlist's current index
		// (0 when there is none), with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing another list, prev and next only move the local cursor
			// and redraw the rows, so the next Play starts from the new position.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode rather than the playlist field, so it follows what
			// the indicator shows even before a playlist exists.
			final ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the persisted
			// value, so the cycle carries on across restarts.
			final RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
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

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indices, such as a row with no adapter position, are ignored.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Set when the player connection reports a binding, and cleared in onDestroy. Every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created during field initialisation, before onCreate, so its runnable has to tolerate a
	 * missing time view.
	 */
	private BlinkTimer blinkTimer = createBlinkTimer();
	
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStart checks both so a pending bind is not repeated, and onStop
	 * unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
		
	/**
	 * On connect, the activity's playlist and the service's playlist are reconciled, then the play
	 * controls and mode indicators are refreshed to match.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Resuming onto a paused track of this list restores the blinking time display.
			if (audioService.getState() == PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				// If the service has no tracks, it takes the local list without autoplay, so
				// binding alone never starts playback.
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// For the same playlist, the activity adopts the service's instance. The rows
					// then show the service's current track and state, and the adapter is pointed
					// at that object. A different playlist in the service is left untouched.
					if (playlist.isSamePlaylist(otherPlaylist)) {
						playlist = otherPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				// A play request made before the binding was ready runs now, and only once.
				if (playTrackPending) {
					playTrackAt(0);
					playTrackPending = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the cache index is loaded from a fixed file name. On disconnect, the cached
	 * store reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Audio218295_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * Both colours are recomputed by applyThemeColors from onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = 0xDF000000 | (0xFFFFFF & ~0xDF000000);
	private int inactiveColor = 0xDF000000 | (0xFFFFFF & ~0xDF000000);
	
	/**
	 * Feature switches for the row context menu. The ringtone entry also needs a device with a
	 * phone radio.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each tick flips the current-time view between visible and invisible. blinkOn only changes
	 * while the view exists, and stopBlinking forces the view visible again.
	 */
	private BlinkTimer createBlinkTimer() {
		return new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	}
	
	private boolean blinkOn = false;
	/**
	 * Built on the thread that constructs the activity, the main thread. Dialog work posted
	 * through it therefore runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private Playlist playlist;
	private AudioCacheStore cacheInfo;
	/**
	 * One toast is reused, so a quick series of mode changes replaces the text instead of queueing
	 * messages.
	 */
	private Toast toast = null;
	
	/**
	 * Display rotation recorded at creation; it stays -1 if no default display is returned.
	 */
	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the control bar is inflated first, buttons are wired, state is restored,
		// and only then is the playlist built or requested and the theme colours applied.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218295_activity_title);

		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) keeps the root id from the included layout.
			// onToolbarSwatchReady later finds the bar by the music_controls id.
			controlsStub.setInflatedId(-1);
			final View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// needTrackInfo marks a track-info fetch that was interrupted by recreation. It forces the
		// manager request below to use a maximum age of 0.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needTrackInfo = true;
			}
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playTrackPending = false;
		// The manager is still loading or expanding, and its broadcast delivers the playlist.
		// Expandability is recomputed only on a fresh start.
		if (Audio218295_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218295_track_types, R.array.Audio218295_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio218295_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Not busy, so the activity decides itself whether to ask the manager or to build the
			// list now.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218295_track_types, R.array.Audio218295_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Zero when a track-info dialog was open or its fetch was interrupted; otherwise
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAgeMS = (showingTrackInfo || needTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMS);
			} else {
				// Non-expandable lists are built synchronously from the four track resource
				// arrays, with the stored shuffle and repeat modes. The adapter is then attached
				// at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio218295/playlist_696646_540217_218295";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio218295_track_files,
						R.array.Audio218295_track_titles, R.array.Audio218295_track_descriptions,
						R.array.Audio218295_track_types);
				trackBuilder.expandMode = ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// "window" is the WINDOW_SERVICE name.
		final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 takes the foreground colour from the toolbar theme until a palette swatch supplies an
		// accent.
		applyThemeColors(-1);
	}

	/**
	 * Keeps the inflated view in trackInfoView so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. Both OK and cancel clear showingTrackInfo.
	 */
	private Dialog createTrackInfoDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		Dialog dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				})
				.create();
		return dialog;
	}

	/**
	 * Cancelling stops the running fetch, forgets the item and removes managed dialog 3. The next
	 * showDialog(3) then builds a fresh progress dialog.
	 */
	private Dialog createGettingTrackInfoDialog() {
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(3);
				}
			}
		});
		return progress;
	}

	/**
	 * Managed dialog ids: 2 is the track-info dialog and 3 is the indeterminate "getting info"
	 * progress dialog. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				dialog = createTrackInfoDialog();
				break;
			case 3:
				dialog = createGettingTrackInfoDialog();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the "no title" string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistColon = trackInfoView.findViewById(R.id.artist_line);
				View artistText = trackInfoView.findViewById(R.id.artist_text);
				// Each optional field owns a heading, a separator and a value view. All three are
				// shown together when the value is non-empty and set to GONE together otherwise,
				// so no empty rows remain.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistColon != null) {
						artistColon.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						text = (TextView)artistText;
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistColon != null) {
						artistColon.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumColon = trackInfoView.findViewById(R.id.album_line);
				View albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumColon != null) {
						albumColon.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						text = (TextView)albumText;
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumColon != null) {
						albumColon.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearColon = trackInfoView.findViewById(R.id.year_line);
				View yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearColon != null) {
						yearColon.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						text = (TextView)yearText;
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearColon != null) {
						yearColon.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastColon = trackInfoView.findViewById(R.id.shoutcast_line);
				View shoutcastItem = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastColon != null) {
						shoutcastColon.setVisibility(View.VISIBLE);
					}
					if (shoutcastItem != null) {
						text = (TextView)shoutcastItem;
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastColon != null) {
						shoutcastColon.setVisibility(View.GONE);
					}
					if (shoutcastItem != null) {
						shoutcastItem.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionColon = trackInfoView.findViewById(R.id.description_line);
				View descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionColon != null) {
						descriptionColon.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						text = (TextView)descriptionText;
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll happens after the dialog has laid out its
							// content; scrolling earlier would clamp to zero height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionColon != null) {
						descriptionColon.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams get network metadata unless their URL matches the last bad one, in
				// which case the dialog opens with empty metadata straight away.
				boolean isNetwork = item.type.isLiveStream();
				if (isNetwork) {
					if (isDifferentFromLastBad(item.uri)) {
						trackInfoItem = item;
						AudioLoader metadataTask = new AudioLoader(new AudioTrackCallback(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Non-stream tracks are read either from packaged assets through a file
					// descriptor or from their URI by a stream task. Both report to the same
					// listener.
					trackInfoItem = item;
					AudioTrackLoadListener callbacks = new AudioTrackLoadListener(this, item);
					boolean isLocal = item.isAsset();
					if (isLocal) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							String assetPath = (playlist != null) ? playlist.folder : null;
							// The playlist folder is prefixed when present. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (assetPath != null && !"".equals(assetPath)) {
								assetName = assetPath + "/" + assetName;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor afd = assets.openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// ready task is posted so the progress dialog is still dismissed.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new AudioTrackReadyTask(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callbacks);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed and the failure reported
				// on the next main-loop turn, after showDialog has finished.
				if (mainHandler != null) {
					mainHandler.post(new AudioTrackErrorTask(this));
				}
			}
		}
	}

	/**
	 * Callers can be background callbacks. The fetch state is cleared at once, and the dialog work
	 * is posted to the main thread, where the progress dialog is removed before the info dialog
	 * opens.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					String shoutcastStatus = "";
					// Metadata counts as present only when it is not the very instance returned by
					// TrackMetadata.empty(); otherwise only the item's own title and description
					// are shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String streamTitle = metadata.getSongTitle();
						if (streamTitle.length() > 0) {
							// The stream's current song goes two line separators below the track
							// title, and only when it is non-empty.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
						} else {
							trackInfoTitle = item.title;
						}
						final String status = (metadata.online != 0)
						? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline);
						final String currentListeners = getString(R.string.metadata_current_listeners,
						                                          metadata.currentListeners, metadata.uniqueListeners);
						final String peakListeners = getString(R.string.metadata_peak_listeners,
						                                       metadata.peakListeners);
						final String maxListeners = getString(R.string.metadata_max_listeners,
						                                      metadata.maxListeners);
						final String bitrate = getString(R.string.metadata_bitrate,
						                                 metadata.bitrate);
						// The stream status block has five lines: online state, current and unique
						// listeners, peak, maximum and bitrate.
						shoutcastStatus = status + lineSeparator
								+ currentListeners + lineSeparator
								+ peakListeners + lineSeparator
								+ maxListeners + lineSeparator
								+ bitrate;
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStatus;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// every track shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info callbacks: the finished load no longer needs cancelling.
	 */
	void hideTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	 */
	void configureTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still carries
	 * the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Builds the share text for one track. Title "Song", no album, artist "Band" and year "1999"
	 * give "Song (Band, 1999)"; a track that shows its URL gets the URI after a space; a track
	 * with no title falls back to its URI alone. Any non-empty result is wrapped in the
	 * listening_to string, and an empty one returns "".
	 */
	private String formatNowPlaying(AudioItem track) {
		String nowPlayingText = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showAlbum || showArtist || showYear) {
					title += " (";
					if (showAlbum) {
						title += album;
						if (showArtist) {
							title += ", " + artist;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showArtist) {
						title += artist;
						if (showYear) {
							title += ", " + year;
						}
					} else {
						if (showYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (track.showsUrl()) {
					String trackLink = track.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += trackLink;
				}
				nowPlayingText = title;
			} else {
				String trackLink = track.uri;
				if (trackLink != null && trackLink.length() > 0) {
					nowPlayingText = track.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing off, the share item is removed entirely instead of being hidden.
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible. A progress request made before
		// the menu existed is applied here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries against the stored modes each time the menu opens, so they
		// match changes made through the indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_on;
				final ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				final RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean processed = false;
		switch (itemId) {
			// The list scroll position is saved before the manager rebuilds the list, so
			// refreshTrackList can scroll back to it afterwards.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle entries leave processed false, so the superclass also receives the
				// selection.
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.share:
				// The share text comes from the service when it has a track, otherwise from the
				// local current item, and failing both from a label built from accentColor.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The service's "no track" placeholder is not shared as a title.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					final AudioItem current = audioService.getCurrentItem();
					if (current != null && current.showsUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				processed = true;
				break;
			default:
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Off and unknown modes use the plain icon in the inactive colour. ONE_TRACK swaps to the
	 * repeat-one icon, and ALL_TRACKS keeps the plain icon in the active colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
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

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on only recolours the button and keeps whatever drawable is currently
				// set.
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
	 * Applies the mode to the service and to the local list, then stores the enum name under
	 * REPEAT_MODE with a synchronous commit. Menu callers pass null to skip the toast; the
	 * indicator button passes text.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local list is reshuffled first. The service's list is reshuffled only when it has no
	 * local counterpart or when hasSameOrder reports a different order, so a list whose order
	 * already matches is not reshuffled. The mode is then stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !otherPlaylist.hasSameOrder(playlist)) {
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The group id of each added item encodes the action and the item id carries the row index;
	 * onContextItemSelected decodes both. Invalid indices get an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 means no row index and goes to the superclass. Otherwise the group id selects the
	 * action, and unknown groups are passed on unchanged.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean processed = false;
		if (id != -1) {
			int index = id;
			int type = item.getGroupId();
			switch (type) {
				case 4: // share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem track = playlist.getItem(index);
							if (track != null) {
								String nowPlayingText = formatNowPlaying(track);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					processed = true;
					break;
				// Setting a system sound needs WRITE_SETTINGS on API 23 and later. Without it, the
				// kind and index are stored and the user is sent to the settings screen first.
				case 1: // set ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					processed = true;
					break;
				case 2: // set notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					processed = true;
					break;
				case 3: // set alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					processed = true;
					break;
				case 14: // play track
				case 15: // play track
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				// Storing the item and showing dialog 3 is enough, because onPrepareDialog starts
				// the matching fetch.
				case 6: // track info
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							trackInfoItem = track;
							showDialog(3);
						}
					}
					processed = true;
					break;
				// Live streams and non-downloadable tracks are skipped. Without a bound cache
				// service, the same request goes to AudioCacheService as a start intent with
				// autoplay on.
				case 11: // download (and play)
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(track.uri, false, true);
							} else {
								Intent start = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								start.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
								start.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
								startService(start);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					processed = true;
					break;
				case 12: // download
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(track.uri, false, false);
							} else {
								Intent start = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								start.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
								start.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
								startService(start);
							}
						}
					}
					processed = true;
					break;
				case 19: // delete
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent start = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								start.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", track.uri);
								startService(start);
							}
						}
					}
					processed = true;
					break;
				// Pause and stop only act when the row is the current track of the list the
				// service is playing; other rows are ignored.
				case 16: // pause
					if (audioService != null && playlist != null) {
						Playlist otherPlaylist = audioService.getPlaylist();
						final boolean isCurrent = playlist.isSamePlaylist(otherPlaylist);
						if (isCurrent && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
					}
					processed = true;
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						Playlist otherPlaylist = audioService.getPlaylist();
						final boolean isCurrent = playlist.isSamePlaylist(otherPlaylist);
						if (isCurrent && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
					}
					processed = true;
					break;
				// For the current track, playback is rewound to 0. When the cache service is
				// bound, the cached size for that URI is reset to 0. Rows are redrawn only if one
				// of these happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean dirty = true;
						Playlist otherPlaylist = audioService.getPlaylist();
						final boolean isCurrent = playlist.isSamePlaylist(otherPlaylist);
						if (isCurrent && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(index), 0);
							}
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(index), 0);
						} else {
							dirty = false;
						}
						if (dirty) {
							final RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					processed = true;
					break;
				case 13: // cancel download
					if (playlist != null) {
						if (cacheService != null) {
							final AudioItem track = playlist.getItem(index);
							if (track != null) {
								// Cancelling is only offered while the cache service is bound, with
								// no intent fallback.
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					processed = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
					// The extra must name a PlaybackState constant. valueOf throws
					// NullPointerException on a missing extra and IllegalArgumentException on an
					// unknown name.
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
					switch (PlaybackState.valueOf(stateName)) {
						// Preparing resets the seek bar and time to zero and takes the new
						// now-playing text from the service.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// The seek bar may have been released in onStop, so it is looked up again
						// here. The title is blanked unless it already reads "no track".
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								String newText = "";
								setTrackTitle(newText);
							}
							break;
						default:
							break;
					}
					// Every state change redraws the rows so the per-track state markers follow
					// playback.
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar maximum, which
						// updatePlaybackUi takes from the service duration.
						int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
					// Empty text becomes "no track". While the service is stopped, other text
					// blanks the title instead of showing a stale track name.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
					// do nothing here
				} else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Guard used throughout: true only when the service is bound, a local list exists, and
	 * isSamePlaylist matches the service's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
	 * on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 means no accent, so the foreground colour of the toolbar theme is used. The inactive
	 * colour is a secondary shade derived from the active one when that theme exists, and equals
	 * it otherwise. Every control is then recoloured, including the indicators through their
	 * update methods.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else
			activeColor = accentColor;
		
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		final ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			updateShuffleIndicator(loadShuffleMode());
		}
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			updateRepeatIndicator(loadRepeatMode());
		}
		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. If permission is now granted, the
		// stored kind and index resume the flow; otherwise the pending state is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Before API 23 (M) the permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}
		
	/**
	 * A missing telephony manager still counts as a phone; only PHONE_TYPE_NONE does not.
	 */
	private boolean isPhone() {
		boolean isPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}
		return isPhone;
	}
	
	/**
	 * Stores the pending kind and index first, because the user's answer arrives later through the
	 * dialog or onActivityResult. Any answer other than OK clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// Show dialog requesting WRITE_SETTINGS permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * With storage permission, the sound is set at once and the pending state cleared. Otherwise
	 * the sound kind (1 to 3) doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this,
		                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission is already available, set the ringtone
			switch (requestCode) {
				case 1:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		} else {
			// Permission has not been granted. If the request has been denied previously show an
			// explanation. Otherwise directly ask for permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio218295.this,
										                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										                                  pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  requestCode);
			}
		}
	}

	// Received result for permission request.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set the matching sound kind for the stored track index when the first
		// result is granted. The pending state is cleared after every result, granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Ringtone permission granted, do ringtone work
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Notification permission granted, do notification work
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Alarm permission granted, do alarm work
						setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Only the three RingtoneManager kinds are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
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

	private void setRingtone(int trackIndex, int ringtoneType) {
		// External storage must be mounted. Live streams are refused, and a ringtone is refused on
		// a device without a phone radio; otherwise SetRingtoneService gets the item, folder and
		// kind.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// We can read and write the media
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// We cannot read and write the media
			final String typeString = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled and the service reference dropped. The timer is
		// stopped so its runnable no longer touches this screen.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinking();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list repeats the manager step that last ran: an expanded list
		// is expanded again, and a saved one is reloaded with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio218295_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, because trackInfoScrollY is only
		// updated here and in onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		// A background colour of -1 means none was found, so the control bar keeps its colour. The
		// accent is still applied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and current track whenever the screen leaves the
		// foreground.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamingMode = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0. The connection callback finishes the
		// setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Receivers are created only when absent, and onStop nulls them, so each start
			// registers exactly one of each.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is busy saving or expanding.
		if (playlistExpandable && !Audio218295_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only happens if a bind was requested, since unbinding without a binding is
		// refused by the platform.
		if (serviceBound || bindRequested) {
			// Both flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Cleared so that updatePlaybackUi, which only sets the title when titleView is null,
		// fills the title again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * Looks up the seek bar on every call, because onStop releases it. The bar is enabled only
	 * while this list is the one playing. Its maximum is the service duration, and a progress loop
	 * starts if playback is running.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is playing; otherwise
						// only the time label follows the thumb.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist file. The parameter is passed as the
	 * maximum age in milliseconds, and the answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long menuAgeMS) {
		Intent loadIntent = new Intent("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.LOAD", null,
		                               this, Audio218295_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218295_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", menuAgeMS);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.SAVE", null,
		                               this, Audio218295_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218295_playlist.json");
		// The playlist goes to the manager through a static setter before the save intent is sent.
		Audio218295_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * The adapter is created once and later only given the new list. The list then scrolls to the
	 * stored listIndex. A pending play starts the first track only when the service is stopped, or
	 * paused on another list.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio218295));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (playTrackPending && playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(otherPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				playTrackPending = false;
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing and while the service plays this list; Play shows in
		// every other case.
		final boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Seeds the manager with an empty playlist that carries the id, expand mode and stored modes.
	 * The track arrays go as resource ids, and the manager is asked to save after expanding. The
	 * refresh progress is shown until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.EXPAND", null,
		                                 getApplicationContext(), Audio218295_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio218295/playlist_696646_540217_218295";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio218295_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218295_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218295_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218295_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218295_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218295_playlist.json");
		expandIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1, meaning no fully visible row, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Sets the local cursor, then hands the whole list to the service and sends play with the
	 * index. If the service is not yet bound, the same intent is also used to bind; otherwise the
	 * controls refresh at once.
	 */
	private void  playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (adapter != null) {
			AudioItem item = (AudioItem) adapter.getItem(trackIndex);
			if (item != null) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", trackIndex);
					startService(serviceIntent);
					// Nulling titleView makes updatePlaybackUi take the now-playing text again.
					titleView = null;
					if (!serviceBound) {
						bindRequested = true;
						bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
					} else {
						updatePlaybackUi();
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track when it is the same list.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Callers assign the field first, so isEqualTo compares the service's list with the new
		// list. When they differ but describe the same playlist, the service's playing item is
		// looked up in the new list, first as the same item and then by URI. For example, an item
		// playing at index 3 that now sits at 5 makes 5 current. A different playlist returns
		// early and leaves the service alone.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.beginTransfer();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playIndex = audioPlaylist.getCurrentIndex();
					if (playIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							playIndex = newPlaylist.indexOf(nowPlaying);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// The new list takes over the service's playback state, so the rows show the right
				// state after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread, reading the activity
	 * through the activity field, which must be set before execute. It returns whether any entry
	 * changed, so onPostExecute redraws only then and never after cancellation.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio218295 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean draw = (Boolean)result;
			if (!isCancelled()) {
				if (draw && activity.trackList != null) {
					final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] arguments) {
			boolean draw = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCachingEnabled();
				final boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = (isSamePlaylist)
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int maxTrack = activity.playlist.size();
					for (int i = 0; i < maxTrack; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag is cleared when caching is off or the cached
								// file no longer exists on disk.
								if (cacheItem.downloaded) {
									boolean valid = cacheEnabled && activity.isValidLocalFileUrl(url);
									if (!valid) {
										activity.cacheService.setDownloaded(url, false);
										draw = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								// Auto-download starts queued entries, except live streams and
								// non-downloadable tracks.
								if (downloadAll && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!isSamePlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										draw = true;
									}
								}
							}
							// The current track's mark is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and unchanged when
							// stopped.
							if (isSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										draw = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										draw = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									draw = true;
								}
							}
						}
					}
				} else {
					int maxTrack = activity.playlist.size();
					for (int i = 0; i < maxTrack; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean valid = cacheEnabled && activity.isValidLocalFileUrl(url);
									if (!valid) {
										activity.cacheService.setDownloaded(url, false);
										draw = true;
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
			}
			return new Boolean(draw);
		}
	}
	
	/**
	 * A null URL counts as bad, so it never triggers a network fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty, and the file path it maps
	 * to exists.
	 */
	private boolean isValidLocalFileUrl(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isOldPlaylistPlaying is computed before the field is replaced, because it checks
			// whether the service held the previous list or none.
			if ("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isOldPlaylistPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatModeEnum = loadRepeatMode();
				final ShuffleMode shuffleModeEnum = loadShuffleMode();
				Playlist newPlaylist = Audio218295_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list takes the stored modes, which override any saved in the
					// file. It is then attached to the service, shown, and saved back.
					playlist = newPlaylist;
					playlist.repeatMode = repeatModeEnum;
					playlist.shuffleMode = shuffleModeEnum;
					attachPlaylistToService(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (isOldPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// we need to expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without a save, since the expand request asked the manager
				// to save. The refresh progress ends either way.
				boolean isOldPlaylistPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatModeEnum = loadRepeatMode();
				final ShuffleMode shuffleModeEnum = loadShuffleMode();
				final Playlist newPlaylist = Audio218295_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatModeEnum;
					playlist.shuffleMode = shuffleModeEnum;
					attachPlaylistToService(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isOldPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// A status name that is not a PlaylistStatus constant is ignored.
					final PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusString);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Only an expansion failure needs UI work here: the refresh progress stops.
					switch (status) {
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
	 * If the menu item exists, its action view expands now; otherwise the request is kept until
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode constant makes
	 * valueOf throw. The playlist and service fallbacks only run when no preferences object is
	 * returned.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			final String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			final String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Empty text is ignored. The single toast is created lazily with an empty text and then
	 * reused.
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
}
