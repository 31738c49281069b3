/*
 * Runs a music player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and shows that service's state in play/pause buttons, a seek bar, time labels and a
 * title line. The playlist is either built straight from resource arrays in onCreate or, when it
 * is expandable, loaded and expanded by Audio218292_PlaylistManager. That manager passes the
 * result through its static setCurrentPlaylist/getCurrentPlaylist holder and answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers, and onStop undoes both, so broadcast-driven view updates only happen between
 * those two calls. Shuffle and repeat modes are kept in a shared preferences file and pushed to
 * both the local playlist and the service's playlist. Context-menu groups dispatch track info,
 * sharing, ringtone setting through a permission chain, and cache operations on AudioCacheService.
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
 * Acts as the click listener for every control button wired in onCreate, and as the track-click
 * and context-menu listener that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Audio218292 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	private AudioCacheStore cacheItemRef;
	/**
	 * The list shown in the view. It is replaced wholesale when the manager broadcasts a loaded or
	 * expanded list. When the service holds the same playlist, it is swapped for the service's own
	 * instance so both sides share one object.
	 */
	private Playlist playlist;
	private CacheCleanupTask cacheCleanupTask;
	/**
	 * Switches read by onCreateTrackContextMenu and onContextItemSelected. A false flag both keeps
	 * the entry out of the menu and makes its handler do nothing. shareActionEnabled controls the
	 * share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Set only while the options menu keeps its refresh entry. When it is null, showRefreshAction
	 * records the request in refreshSpinnerPending instead of expanding the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Flipped on every statusBlinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean statusVisible = false;
	/**
	 * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post
	 * dialog work through it so that the work runs after the current call returns.
	 */
	private final Handler handler = new Handler();
	private boolean playlistExpandable;

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * On connect this takes the service from ServiceBinder.serviceRef and reconciles playlists. An
	 * empty service list adopts ours, and a list that matches ours replaces ours. Any other list
	 * is left alone and keeps playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// cast the IBinder and get audioService instance
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// audioService must be assigned before this call, because updateSeekBar only syncs the
			// bar while the service plays this playlist.
			updateSeekBar();
			// onStop stops the blinker, so a paused track of this playlist needs it restarted
			// after each rebind.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying())
			{
				if (statusBlinker != null)
				{
					statusBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service adopts this playlist with autoplay off, so binding alone never
				// starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Taking the service's instance keeps the current index and playback state in
					// one object. The adapter is repointed to it so the rows match.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn now that the service reference exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	/**
	 * True while the track-info dialog (id 2) is meant to be open. It is saved across recreation,
	 * and onCreate then loads the playlist with no age limit.
	 */
	boolean showingTrackInfo;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// cast the IBinder and get audioCacheService instance
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// tell the cache service which cache file to use
			audioCacheService.selectFile("Audio218292_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheItemRef = null;
		}
	};

	/**
	 * Content of the track-info dialog. showTrackInfo fills it and onSaveInstanceState stores it,
	 * so that onPrepareDialog can redraw the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stays -1 in this class and is passed to ColorUtils.getLabel as share text whenever an item
	 * yields no text of its own.
	 */
	int currentGroupId = -1;
	/**
	 * Group id (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer; -1 means nothing is pending. They carry the request across the write-settings screen
	 * and the runtime permission dialog.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionId = -1;
	private View trackInfoView;
	/**
	 * The item whose info dialog is being prepared. A non-null value in the saved bundle makes
	 * onCreate accept a saved playlist of any age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty. isNewHtml compares against it so
	 * the same uri is not fetched again and its dialog opens at once. It is volatile, so a write
	 * is seen by readers on any thread.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean refreshSpinnerPending;
	private boolean refreshNeeded;
	/**
	 * Both start equal and are recomputed by applyThemeColors. normalColor tints active shuffle
	 * and repeat indicators, and accentColor tints inactive ones.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private boolean refreshPending;
	/**
	 * serviceBinding is set when bindService is called and cleared in onStop. Together with
	 * serviceBound it stops onStart from binding twice and tells onStop that an unbind is owed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound = false;
	private boolean retainingInstance;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// 0xffffffff is treated as "no colour given" here and in applyThemeColors. A white swatch
		// therefore leaves the control strip's own background in place.
		if (backgroundColor != 0xffffffff)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio218292_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218292_activity_title);

		// The controls arrive as a ViewStub. setInflatedId(-1) is View.NO_ID, so the inflated root
		// keeps the id from its own layout instead of taking the stub's id.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(-1);
			View viewStub = controlStub.inflate();
			if (viewStub == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}
		// playButton and pauseButton are cached in fields because updatePlayPauseButtons toggles
		// them repeatedly. The other buttons are only wired once here.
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
		ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indShuffle != null)
		{
			indShuffle.setOnClickListener(this);
		}
		ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indRepeat != null)
		{
			indRepeat.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes never resize the view
		// itself. That lets notifyDataSetChanged skip a full relayout of the parent.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean showTrackInfoOnLaunch = false;
		// Restores the dialog content, the last title line and the refresh-spinner flags written
		// by onSaveInstanceState. Each key string must match the one used there exactly, including
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				showTrackInfoOnLaunch = true;
			}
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
				setTitleText(statusText);
			}
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		// While the manager is mid-load its answer comes later as a broadcast, so only flags are
		// set. Otherwise the playlist is loaded from file or built right away.
		if (!Audio218292_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218292_track_types, R.array.Audio218292_track_files);
			if (playlistExpandable)
			{
				// load the saved playlist; any age is accepted while the track info is being restored
				refreshNeeded = true;
				// 1000L*60*60*24 is 86,400,000 ms, which is one day. The L suffix makes the
				// arithmetic long.
				loadPlaylist(showingTrackInfo || showTrackInfoOnLaunch ? 0L : 1000L * 60 * 60 * 24);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// takes the stored shuffle and repeat modes, and is shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio218292/playlist_696646_540217_218292";
				expander = expander.addTracks(this,
				                      R.array.Audio218292_track_files,
				                      R.array.Audio218292_track_titles,
				                      R.array.Audio218292_track_descriptions,
				                      R.array.Audio218292_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start during a load, whether the refresh entry appears depends only
				// on whether the arrays form an expandable list.
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio218292_track_types, R.array.Audio218292_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Audio218292_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this,
		                 (LinearLayout) findViewById(R.id.contentAdLayout));

		// save current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Passing white makes applyThemeColors take its colours from the toolbar theme before any
		// swatch arrives.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Puts the current playlist into the manager's static holder, then starts the SAVE action with
	 * the file name Audio218292_playlist.json. The holder must be filled before startService,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.SAVE",
		                           null,
		                           this,
		                           Audio218292_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218292_playlist.json");
		Audio218292_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on every start. Binding happens only when no bind is
		// complete or in progress, and BIND_AUTO_CREATE creates the service if it is not running.
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters and nulls it,
		// so the null checks pair each registration with exactly one unregistration.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// This can run before the service connects, in which case it only disables the seek bar.
		updateSeekBar();
	}

	// save position
	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position and playback info are written on every pause, so refreshPlaylistView can
		// scroll back to the same row later.
		savePlaylistState();
		retainingInstance = false;
	}

	private void savePlaylistState()
	{
		// get the current position
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, for example with an empty list, so 0 is stored instead.
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values reach storage before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving, so two writes to the same file
		// never overlap.
		if (playlistExpandable && Audio218292_PlaylistManager.isSaving(this) == false)
		{
			savePlaylist();
		}
		if (cacheCleanupTask != null)
		{
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		// The service is unbound when connected or still binding. The receivers below are dropped
		// so no broadcast updates views after the activity stops.
		if (serviceBound == true || serviceBinding == true)
		{
			unbindService(playerConnection);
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

		// Clearing the cached title view makes the next updateSeekBar rewrite the title from the
		// service. onStop also nulls the seek bar, which updateSeekBar finds again.
		trackTitleView = null;
		seekBar = null;
		// Collapses the spinner. onCreateOptionsMenu or a later showRefreshAction call brings it
		// back.
		hideRefreshAction();
		// onServiceConnected starts the blinker again after the next bind if playback is paused.
		if (statusBlinker != null)
		{
			statusBlinker.stop();
		}
		// The blinker may have stopped on an invisible tick, so the label is made visible
		// explicitly.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists depend on the manager. A stored EXPANDED status starts another
		// expansion, and a SAVED status reloads the file with a one-day age limit.
		if (playlistExpandable)
		{
			AdManager.resume();
			// now that we've been restored, see if we need to update the playlist
			PlaylistStatus status = Audio218292_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L*60*60*24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item is stored only when a fetch is pending. Its presence is what makes onCreate
		// treat the restore as a track-info restore.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live from its ScrollView. onPrepareDialog restores it
		// with a posted scrollTo.
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroller != null)
			{
				trackInfoScrollY = trackInfoScroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode is the group id that requestFilePermission passed. A sound is set only when
		// the result array is non-empty and its first entry is granted. Either way, the pending
		// pair is cleared afterwards.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionId = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the return from the write-settings screen opened by
		// requestSettingsPermission. If the permission is now granted, the chain moves on to the
		// storage permission step with the saved group and track. Otherwise the pending request is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionGroup != -1 && pendingPermissionId != -1)
				{
					requestFilePermission(pendingPermissionGroup, pendingPermissionId);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled, the share entry is forced into the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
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
		// The refresh entry exists only for lists that need refreshing. If a spinner was requested
		// before the menu existed, it is shown now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entry matching the stored mode is checked, so
		// changes made through the on-screen indicators show up. Any repeat mode outside the three
		// known ones checks "off".
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null)
			{
				int menuId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				menuItem = repeatMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			// Share text comes from the service's now-playing text plus the item's uri when the
			// service has a track, and otherwise from the playlist's current item. If neither
			// yields text, the ColorUtils label is used instead.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a real title, so it never appears
					// in shared text.
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					// showsUrl decides whether the uri is appended; it is joined to any title with
					// a single space.
					if (item1 != null && item1.showsUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += ' ';
						}
						shareText += item1.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = buildListeningText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, currentGroupId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so after the mode changes the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat entries act only when a playlist exists; without one they fall through to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The scroll position is saved first, then a new expansion starts and the spinner is
			// shown.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch(view.getId())
			{
				// Play hands this playlist to the service and sends the play action with the
				// playlist's current index (0 without a playlist). It uses player type 0, as
				// onStart does.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// While the service plays this playlist, prev and next go through the service's
				// rewind and skip actions. Otherwise they only move the local current index and
				// redraw rows, without starting playback.
				case R.id.prev:
					if (isPlaylistPlaying())
					{
						startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter listAdapter = playlistView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying())
					{
						startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter listAdapter = playlistView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// The shuffle indicator toggles between the two modes and shows a toast with the
				// new state.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				// Each tap cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
				// the new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeat = getRepeatMode();
					switch (repeat)
					{
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					}
					break;
			}
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A true argument only counts while the service plays this playlist. Afterwards exactly one of
	 * the play and pause buttons is visible, provided both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying)
		{
			isPlaying = isPlaylistPlaying();
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (!isPlaying)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The storage-permission step of the ringtone chain. The pending pair is stored first so that
	 * the dialog and the permission callbacks can find it. Without WRITE_EXTERNAL_STORAGE the
	 * method asks, showing an explanation first when the system says one is due, and uses the
	 * group id as the request code. When the permission is already held, setRingtone runs at once
	 * and the pair is cleared.
	 */
	private void requestFilePermission(int groupId, int itemId)
	{
		pendingPermissionGroup = groupId;
		pendingPermissionId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The group is read when the button is clicked, so a cancel
								// elsewhere in the meantime would show up here as -1.
								ActivityCompat.requestPermissions(Audio218292.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionId = -1;
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionGroup = -1;
						pendingPermissionId = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
			}
		}
		else
		{
			switch (groupId)
			{
				case 1:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionId = -1;
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = false;
		// Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned.
		// From API 23 on, Settings.System.canWrite reports the user's choice.
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * OK opens the system write-settings page for this package with request code 50, and
	 * onActivityResult continues from there. The negative button or dismissing the dialog clears
	 * the pending pair.
	 */
	private void requestSettingsPermission(int groupId, int itemId)
	{
		pendingPermissionGroup = groupId;
		pendingPermissionId = itemId;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionId = -1;
						break;
				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionGroup = -1;
				pendingPermissionId = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A single Toast is reused, so rapid indicator taps replace its text instead of queueing new
	 * toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the AudioActivity preferences file and defaults to OFF when the key
	 * is absent. Enum valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE from the same preferences file and defaults to SEQUENTIAL. An unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it normalColor. Any other mode resets the
	 * shuffle icon and tints it accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indShuffle != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					indShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and, separately, to the service's playlist. When
	 * shuffling, the service list is only shuffled again if its order differs from ours; for
	 * example, when it is the same object that was just shuffled, it is left as is. The mode is
	 * then persisted under PLAYLIST_MODE and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK are tinted normalColor,
	 * while OFF and any other value are tinted accentColor. In ALL_TRACKS the second
	 * setColorFilter replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indRepeat != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference, so all of them hold the same mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Dialog 2 is the track-info sheet built around trackInfoView, which onPrepareDialog fills in.
	 * Dialog 3 is the indeterminate spinner shown during a fetch. OK and cancel on dialog 2 both
	 * clear showingTrackInfo so that saved state no longer marks it as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog1)
					{
						// Cancelling the spinner aborts the running fetch and forgets the item.
						// removeDialog discards the managed dialog, so the next showDialog(3)
						// builds and prepares a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each optional section (artist, album, year, stream stats, description) shows its
				// heading, divider and text only when its string is non-empty. showTrackInfo sets
				// artist, album and year to empty, so after a fetch those sections are hidden.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							// An empty or null title shows the track_has_no_title text instead of
							// a blank line.
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the dialog has been
								// laid out; before layout the ScrollView has no content height to
								// scroll into.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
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
				break;
			case 3:
				// Preparing the spinner is what starts the fetch for pendingTrackInfoItem. Live
				// streams are queried with AudioLoader unless their uri is the last one that gave
				// no metadata. Assets go through AssetTrackInfoTask and all other items through
				// StreamInfoTask. Every branch ends in showTrackInfo.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							final AudioLoader.ResultListener listener = new AudioLoader.ResultListener()
							{
								@Override
								public void onResult(TrackMetadata trackMetadata)
								{
									showTrackInfo(item, trackMetadata);
								}

								public void makeEmptyUi()
								{
									showTrackInfo(item, TrackMetadata.empty());
								}
							};
							AudioLoader shoutcastTask = new AudioLoader(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
						{
							// A stream already known to give no metadata skips the network and
							// shows the empty result at once.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						final AudioLoader.ResultListener listener = new AudioLoader.ResultListener()
						{
							@Override
							public void onResult(TrackMetadata trackMetadata)
							{
								showTrackInfo(item, trackMetadata);
							}

							public void makeEmptyUi()
							{
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						if (item.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String path = item.uri;
								String assetPath = playlist != null ? playlist.folder : null;
								// An asset path such as "a.mp3" becomes "folder/a.mp3" when the
								// playlist has a non-empty folder, and is used unchanged
								// otherwise.
								if (assetPath != null && "".equals(assetPath) == false)
								{
									path = assetPath + "/" + path;
								}
								// openFd throws for a missing asset, and also for one stored
								// compressed in the APK.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// clean up and show the track info without metadata
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									// showTrackInfo is reached through the handler, so it runs
									// after this dialog's preparation has finished.
									handler.post(new Runnable()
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
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch. The spinner is removed on a later
					// pass of the message loop instead of during its own preparation.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Clears the task references at once and posts all dialog work to the handler. With no
	 * metadata the dialog shows just the item title. Otherwise the song title follows after a
	 * blank line, and the stream stats fill the stream section. A live stream that produced no
	 * metadata records its uri in lastBadHtml, so the next request for it skips the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String NL = System.getProperty("line.separator");
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (metadata.getSongTitle().length() > 0)
						{
							// For example, item title "Radio" and song title "Tune" give "Radio",
							// two line separators, then "Tune".
							trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// online != 0 selects the online status string. The listener, peak, max
						// and bitrate lines follow, each separated by the platform line separator.
						trackInfoShoutcast = ((metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NL +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
								getString(R.string.metadata_bitrate, metadata.bitrate));
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly shown track starts the dialog scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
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
	 * Used by the track-info callbacks: the finished load no longer needs cancelling.
	 */
	static void clearTrackInfo(Audio218292 owner)
	{
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
	}

	/**
	 * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	 */
	static void prepareTrackInfoDialog(Audio218292 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml. A null uri counts as not new,
	 * so no fetch is started for it.
	 */
	private boolean isNewHtml(String link)
	{
		boolean isNew = true;
		isNew = link != null && !link.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * White means no colour was supplied. In that case normalColor comes from the toolbar theme's
	 * foreground when the attribute resolves; id 0 means it does not, and the previous colour is
	 * kept. accentColor starts equal to normalColor and becomes the theme's secondary colour when
	 * the theme resolves. Controls and time labels are then tinted, and the indicators are redrawn
	 * so they pick up both colours.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == 0xffffffff)
		{
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else
		{
			normalColor = textColor;
		}
		accentColor = normalColor;
		int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), normalColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			updateShuffleIndicator(getShuffleMode());
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			updateRepeatIndicator(getRepeatMode());
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * Each menu item id carries the track position, and the group id picks the action that
	 * onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * Invalid positions get no entries.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires a phone radio, as reported by
				// hasCellularService.
				if (ringtoneMenuEnabled && hasCellularService())
				{
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The text is the title, then album, artist and year in parentheses, then the shareable uri.
	 * For example, title "Song", album "LP", year "1999", no artist and uri "u" give "Song (LP,
	 * 1999) u" inside the listening_to string. Without a title only the uri is used. An empty
	 * result stays empty.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";
		boolean haveAlbum = false;
		boolean haveArtist = false;
		boolean haveYear = false;

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if (album != null && album.length() > 0)
				{
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0)
				{
					haveArtist = true;
				}
				if (year != null && year.length() > 0)
				{
					haveYear = true;
				}
				if (haveAlbum || haveArtist || haveYear)
				{
					listeningText = item.title + " (";
					if (haveAlbum)
					{
						listeningText += album;
						if (haveArtist)
						{
							listeningText += ", " + artist;
						}
						if (haveYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (haveArtist)
					{
						listeningText += artist;
						if (haveYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (haveYear)
					{
						listeningText += year;
					}
					listeningText += ")";
				}
				else
				{
					listeningText = item.title;
				}
				if (item.showsUrl())
				{
					if (listeningText.length() > 0)
					{
						listeningText += ' ';
					}
					listeningText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				listeningText = item.uri;
			}
		}
		return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The item id is the track index set in onCreateTrackContextMenu, so -1 means the item
		// came from another menu and is handed to the superclass. A group that is not listed
		// returns the superclass result directly. Every listed group reports handled, even when
		// its action did nothing.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			Playlist currentPlaylist;
			AudioItem audioItem;
			switch (groupId)
			{
				// Ringtone-type actions first need WRITE_SETTINGS from API 23 on, and then storage
				// permission. Each step stores the group and index so the chain can resume from
				// its callbacks.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestFilePermission(1, trackIndex);
						}
						else
						{
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestFilePermission(2, trackIndex);
						}
						else
						{
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestFilePermission(3, trackIndex);
						}
						else
						{
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					// Builds the share text for the chosen row, falling back to the ColorUtils
					// label when it is empty. A toast is shown when the row or the playlist is
					// missing.
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null)
							{
								String listeningText = buildListeningText(item2);
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, ColorUtils.getLabel(this, currentGroupId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:
					// The item is parked in pendingTrackInfoItem and dialog 3 is shown. Preparing
					// that dialog starts the fetch.
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null)
						{
							pendingTrackInfoItem = item1;
							showDialog(3);
						}
					}
					break;
				// Uses the bound cache service when it is available. Otherwise it starts
				// AudioCacheService with a DOWNLOAD intent carrying the uri and AUTOPLAY true.
				// Live streams and non-downloadable items are skipped.
				case 11:
					if (playlist != null)
					{
						currentPlaylist = playlist;
						audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadAudio(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				// Same path as group 11, but with AUTOPLAY false.
				case 12:
					if (playlist != null)
					{
						currentPlaylist = playlist;
						audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadAudio(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							currentPlaylist = playlist;
							audioItem = currentPlaylist.getItem(trackIndex);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track. Autoplay is turned off before the intent is sent.
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// For the playing row the service seeks to 0. In both branches the cache entry's
				// size is set to 0 when the cache service is bound. Rows are redrawn only when one
				// of those changes happened.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean cacheUpdated;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getUri(trackIndex), 0);
							}
							cacheUpdated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(trackIndex), 0);
							cacheUpdated = true;
						}
						else
						{
							cacheUpdated = false;
						}
						if (cacheUpdated)
						{
							RecyclerView.Adapter listAdapter = playlistView.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service, or else sends a DELETE intent carrying
				// the uri to AudioCacheService.
				case 19:
					if (playlist != null)
					{
						currentPlaylist = playlist;
						audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * True whenever the service's playlist is the same playlist as ours according to
	 * isSamePlaylist, whether or not audio is sounding. Most broadcast and control handling is
	 * gated on it.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasCellularService()
	{
		// A missing TelephonyManager counts as having service. Only PHONE_TYPE_NONE counts as no
		// radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private int lastRotation = -1;

	/**
	 * Sets the playlist's current index, then asks the adapter for the row's item. Only an
	 * existing item and a connected service lead to playback, in which case the service gets this
	 * playlist and a PLAY intent with the index. If the service is no longer bound, the same
	 * intent is used to bind again; otherwise the seek bar refreshes now.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes updateSeekBar write the new track's title.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams cannot be set,
	 * and the ringtone type also needs a phone radio. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type, and each failure gets its own toast.
	 */
	private void setRingtone(final int position, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{

			if (playlist != null)
			{
				final AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String ringtoneTypeName = getRingtoneTypeName(type);
						int stringId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(stringId, ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other value. setRingtone
	 * is only called with TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type)
	{
		String ringtoneTypeName;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
	 * request is kept in refreshSpinnerPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		}
		else
		{
			refreshSpinnerPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * Finds the seek bar again on every call because onStop nulls the field. The bar is enabled
	 * and synced only while the service plays this playlist: max is the duration, position and
	 * labels come from the service with -1 shown as 0:00, and progressUpdater is scheduled one
	 * second later while audio plays.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// postDelayed on the bar runs progressUpdater on the UI thread, and the
						// updater reposts itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is reinstalled on each sync. Only user drags seek, and only while
				// the service plays this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Each tick flips statusVisible and shows or hides the current-time label, making the time
	 * blink while paused. The Paused state starts it. Preparing, Playing, Stopped and onStop stop
	 * it, and each of them then makes the label visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (statusVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Runs once a second while the service reports playing. It stops rescheduling when playback
	 * stops or when onStop has cleared the seek bar. SeekBar clamps a -1 progress to 0.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Keeps the text in statusText so that it survives recreation and so the Stopped handling can
	 * compare it with the no_track string.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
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
	 * Runs off the main thread over every playlist item and reconciles the cache records. A record
	 * marked downloaded whose file is missing, or any downloaded record while caching is disabled,
	 * is marked not downloaded. Queued items download when auto-download is on. PLAYING or
	 * STREAMING marks on anything but the service's current track become STOPPED, and this
	 * playlist's current track gets its state from the service.
	 */
	final class CacheCleanupTask extends AsyncTask
	{
		Audio218292 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean fileCacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// isCancelled is checked on each iteration, so cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String from = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(from))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(from);
								if (cacheItem.downloaded)
								{
									// The conditional binds after the && chain. With caching off
									// or an empty uri the file check is skipped and allowCache is
									// false.
									boolean allowCache = fileCacheEnabled && activity.audioCacheService != null && from != null && from.length() > 0 ? new File(activity.audioCacheService.getFilePath(from)).exists() : false;
									if (!allowCache)
									{
										activity.audioCacheService.setDownloaded(from, false);
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && item.type.isLiveStream() == false)
									{
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isMyPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track of this playlist is marked last, so its live state
							// replaces any STOPPED mark set just above.
							if (isMyPlaylist)
							{
								if (isCurrentItem)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
											updated = true;
										}
										else
										{
											activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
											updated = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are checked.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String from = item.uri;
							if (activity.audioCacheService.contains(from))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(from);
								if (cacheItem.downloaded)
								{
									boolean fileCacheAllowed = fileCacheEnabled && activity.audioCacheService != null && from != null && from.length() > 0 ? new File(activity.audioCacheService.getFilePath(from)).exists() : false;
									if (!fileCacheAllowed)
									{
										activity.audioCacheService.setDownloaded(from, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updateList = (Boolean)result;
			// Nothing is redrawn after cancellation or when no record changed. The Boolean is
			// unboxed in the condition.
			if (!isCancelled() && updateList)
			{
				if (activity.playlistView != null)
				{
					RecyclerView.Adapter listAdapter = activity.playlistView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager's static holder with an expander-built playlist carrying the id, shuffle
	 * mode, repeat mode and class name. It then sends the four resource array ids, the file name
	 * and SAVE_AFTER_EXPANDING true. The spinner stays visible until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status reaches the receiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.EXPAND",
		                           null,
		                           getApplicationContext(),
		                           Audio218292_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio218292/playlist_696646_540217_218292";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio218292_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218292_track_files);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218292_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218292_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218292_track_types);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218292_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * maxAgeMilliSecs is forwarded as MAX_AGE_MILLISECS. The receiver handles PLAYLIST_LOADED by
	 * showing the list and PLAYLIST_NOT_LOADED by starting an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.LOAD",
		                           null, this, Audio218292_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218292_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	// hands a newly loaded playlist to the service, keeping the service's current track when it plays the same list
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginTransfer();
				// When the service's list differs from ours, the new list takes over only if it is
				// the same playlist. Otherwise the method returns and the service keeps playing
				// its own list.
				if (servicePlaylist.isEqualTo(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at the item it is playing, the
					// item is looked up in the new list, first with indexOf and then by uri. For
					// example, a service playing uri "b" whose index is stale, in a new list that
					// has "b" at 1, makes 1 the new current index.
					if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list inherits the service's playback state before the service adopts it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use, passing this activity as click and context-menu listener,
	 * or else repoints the existing adapter. It then scrolls to the listIndex saved by
	 * savePlaylistState, or 0 if none was saved.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218292);
				playlistView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isMyPlaylist == false))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// doPlay is computed before playlist is replaced. It is true when the service
				// exists and either has no list or holds the same playlist as our previous one. An
				// idle service gives true; a service playing another playlist gives false.
				boolean doPlay = !(audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's playlist becomes ours, with the stored shuffle and repeat modes
				// applied. It is offered to the service, shown, and saved back.
				Playlist savedPlaylist = Audio218292_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// Here the service receives the list outright, without the checks in
					// attachPlaylistToService.
					if (doPlay && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file was found, so the list is built afresh.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a loaded list, but without saving, and the spinner is hidden at
				// the end.
				boolean doPlay = !(audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio218292_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (doPlay && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// A name that is not a PlaylistStatus constant is ignored. Only
					// ERROR_EXPANDING is handled, and it ends the spinner.
					PlaylistStatus status;
					try
					{
						status = PlaylistStatus.valueOf(statusName);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service's playlist is ours, so these controls only
	 * reflect this list's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown STATE name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Preparing shows the new title and the pause button, stops the blinker
						// and resets progress to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (statusBlinker != null && currentTimeView != null)
							{
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (statusBlinker != null && currentTimeView != null)
							{
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
							updatePlayPauseButtons(false);
							if (statusBlinker != null)
							{
								statusBlinker.start();
							}
							break;
						// Stopped resets the progress and the buttons. It blanks the title unless
						// the title already shows the no_track text.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (statusBlinker != null && currentTimeView != null)
							{
								statusBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
								setTitleText("");
							}
							break;
					}
					// Rows are redrawn after every state change.
					RecyclerView.Adapter listAdapter = playlistView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes no_track. Non-empty text that arrives while stopped is
					// blanked unless the title already shows no_track.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
								nowPlaying = "";
							}
						}
					}
					setTitleText(nowPlaying);
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action))
				{
					// Service errors replace the title line; a missing message leaves it as it is.
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
}
