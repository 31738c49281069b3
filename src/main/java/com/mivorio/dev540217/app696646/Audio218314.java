/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, sends
 * play, pause, stop and skip requests to a bound AudioService as intents, and mirrors the
 * service's broadcasts in the controls. onCreate builds the playlist straight from resource
 * arrays. If the resources mark it expandable, onCreate instead asks a playlist manager service to
 * load or expand it, and the result comes back through PlaylistManagerReceiver as a playlist the
 * manager holds statically. onStart binds the player and registers the receivers, and onStop
 * unbinds and unregisters them, so the two must stay paired. Shuffle and repeat modes live in
 * SharedPreferences and are copied into both the local playlist and the service's playlist.
 * Ringtone actions pass through a chain of permission steps that carries the request in
 * pendingType and pendingIndex until a result callback retries or clears it.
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
 * One instance receives all input on this screen: clicks on the control buttons, and track clicks
 * and context-menu requests from the playlist adapter.
 */
public class Audio218314 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * These preference keys store enum names, which getShuffleMode and getRepeatMode turn back
	 * into enums with valueOf, so renaming a key or an enum constant loses the saved setting.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * The same file name goes into the LOAD, SAVE and EXPAND requests, so the manager loads, saves
	 * and expands one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio218314_playlist.json";
	/**
	 * Chosen in the cache service as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio218314_cache.dat";
	/**
	 * Holds only the shuffle and repeat modes. The list scroll index, playback state and current
	 * track go to getPreferences, which is a separate per-activity file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app696646.AudioActivity";

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable is the only place that uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Set from the swatch's primary color in onToolbarSwatchReady and used there as the background
	 * of the controls bar.
	 */
	private int toolbarColor;

	private static final String INTENT_EXTRA_PLAYER_TYPE = "com.mivorio.dev540217.app696646.extra.PLAYER_TYPE";
	/**
	 * The track number extra carries the playlist index the service should start. Every
	 * player-type extra this activity sends is 0.
	 */
	private static final String INTENT_EXTRA_TRACK_NO = "com.mivorio.dev540217.app696646.extra.TRACK_INDEX";

	/**
	 * Kept different from GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION and GROUP_SET_ALARM (1 to 3),
	 * which also serve as permission request codes, so the two result callbacks cannot mix up
	 * their requests.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * A background pass that brings cache entries in line with the playlist and the player. It
	 * clears downloaded flags whose files are missing, starts queued downloads when auto download
	 * is on, and rewrites PLAYING, STREAMING and PAUSED states to match what the service is doing.
	 * onPostExecute redraws the list only when the pass changed something.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads it on the worker thread with no
		 * null check.
		 */
		Audio218314 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Becomes true after any setDownloaded or setStatus call. It lets onPostExecute skip
			// redrawing the list when nothing was touched.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Get current cache settings before starting
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a bound player, the pass also fixes play states. Without one, it only
				// checks that downloaded files still exist (see the else branch).
				if (activity.audioService != null) {
					// Get the current playlist and item from the audio service
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service is playing another playlist, the comparison target is an
					// empty item instead of the service's track, so a track from the other
					// playlist is never matched by uri here.
					if (playingCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					
					// Update files that are currently playing or not playing
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so onStop's cancel(true) ends the
					// pass between entries instead of after the whole playlist.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							// Computed once and used both for stopping stale play states and for
							// marking the live state further down.
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.contains(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								
								// Make sure files in the cache are actually in the cache folder
								// If not, update the cache item so it is no longer marked as downloaded
								if (cacheItem.downloaded) {
									boolean exists = false;
									// If caching is switched off or the uri is empty, exists stays
									// false and the entry loses its downloaded flag, even if a
									// file is there.
									if (cacheEnabled && activity.audioCacheService != null && filename != null && filename.length() > 0) {
										String path = activity.audioCacheService.getFilePath(filename);
										File file = new File(path);
										exists = file.exists();
									}
									if (!exists) {
										activity.audioCacheService.setDownloaded(filename, false);
										changed = true;
									}
								}
								
								// Start queued downloads if auto download is switched on
								// Stop items marked as playing that are no longer playing
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry starts downloading only when auto download is on
								// and the item is downloadable and not a live stream. The third
								// argument is false, the same value the add-to-cache menu action
								// passes, and the opposite of download-and-play.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the current item of the playlist the service
									// holds. So when playback moves to another track, the old row
									// stops showing as playing.
									if (!playingCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Mark currently playing or paused items in the cache
							if (playingCurrentPlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
											changed = true;
										}
										else {
											activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// With no player bound, play states are left as stored, and only the
					// downloaded flags are checked against the files on disk.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Make sure files in the cache are actually in the cache folder
								// If not, update the cache item so it is no longer marked as downloaded
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0) {
										String path = activity.audioCacheService.getFilePath(uri);
										File file = new File(path);
										exists = file.exists();
									}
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

		/**
		 * Needs no work. AsyncTask calls onCancelled in place of onPostExecute after a cancel, so
		 * a cancelled pass never redraws the list.
		 */
		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast cannot fail.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && (changed.booleanValue())) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the text wrapped in listening_to. For example, title "Song", artist "A", no album and
	 * year "2001" gives "Song (A, 2001)". A shareable uri is appended after a space. With no title
	 * the uri is used instead, and with a null item or nothing to show the result is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Stays empty when the item is null, or when it has no title and no uri. That makes the
		// method return "" rather than listening_to wrapped around nothing.
		String nowPlayingText = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				StringBuilder builder = new StringBuilder(item.title);
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasInfo = false;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Each piece in the brackets is added only when present. Separators come only
				// between pieces, e.g. artist missing, album "B" and year "1999" give " (B,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					hasInfo = true;
				}
				if (hasInfo) {
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					}
					else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
				}
				// For items whose showsUrl is true, the uri is appended after a space, following
				// any bracket, e.g. "Song (A) " and then the uri. The builder already holds a
				// non-empty title here, so the space is always added.
				if (item.showsUrl()) {
					String shoutcast = item.uri;
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(shoutcast);
				}
				nowPlayingText = builder.toString();
			}
			else {
				// An untitled item shows only its raw uri. showsUrl is not consulted on this path.
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// Callers test for length 0 and then put in a default label of their own.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Second step of the ringtone chain. It records the request, then checks
	 * WRITE_EXTERNAL_STORAGE. If the permission is granted, it sets the sound at once and clears
	 * the pending pair. If not, it asks the system, first showing a rationale dialog when the
	 * system advises one, and onRequestPermissionsResult finishes the job with the stored index.
	 */
	private void requestPermission(int type, int index) {		
		// Stored before any dialog opens, because the dialog listeners and
		// onRequestPermissionsResult read these fields later, not the arguments.
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the group id, so onRequestPermissionsResult can
							// tell which sound type to set.
							ActivityCompat.requestPermissions(Audio218314.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// Cancel, or any other button, drops the pending pair, so a later callback
						// does not repeat an abandoned request.
						default:
							pendingType = -1;
							pendingIndex = -1;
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
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// A type other than the three GROUP_SET values does nothing here, but the pending pair
			// is still cleared.
			switch (type) {
			case GROUP_SET_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_SET_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_SET_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * First step on API 23 and later when Settings.System.canWrite is false. It explains the need,
	 * then opens the system screen for this app's write-settings permission. onActivityResult with
	 * WRITE_SETTINGS_REQUEST_CODE checks again and, if granted, continues with requestPermission
	 * using the stored type and index.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// This string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS. The
					// "package:" uri opens that screen on this app's own entry.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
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

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument. Back
	 * or a touch outside the dialog goes to the cancel listener instead, so callers must clear
	 * pending state in both places.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age a
	 * saved copy may have. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and NOT_LOADED starts a fresh expand. onCreate passes 0 when the
	 * track info dialog is being restored, and otherwise one day, the same age onRestart uses.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.action.LOAD", null, this, Audio218314_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(i);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218314_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return activityHelper.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True while the track info dialog (id 2) should be shown. Its OK and cancel listeners clear
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	View trackInfoView;
	/**
	 * The description's scroll offset. It is captured when state is saved, applied by a scrollTo
	 * posted in onPrepareDialog, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the values dialog 2 shows. They are written on the main thread
	 * just before showDialog(2) and saved in the instance state, so the dialog can be refilled
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is cleared
	 * when a result arrives or the dialog is cancelled. onPrepareDialog for id 3 reads it to
	 * decide what to fetch.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch. It is cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and cleared by each result path.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The uri of the last live stream whose metadata came back null or empty. A new request for
	 * that same uri skips the fetch and shows the default info straight away.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the playlist has to come from the manager service (load or expand) instead of
	 * being built directly from the resource arrays. onStop and onRestart only do playlist work
	 * when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * Remembers a refresh-spinner request made before the menu item existed. onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Created during construction on the main thread, so runnables posted from fetch callbacks
	 * touch dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop always go to the service as intents. Previous and next go to the
	 * service only when it holds this playlist; otherwise they just move the local current index
	 * so the user can browse.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The local playlist is handed over before the play intent, so the track
					// number in the intent refers to this playlist and not the service's previous
					// one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra(INTENT_EXTRA_TRACK_NO, trackNo);
					i.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.prev:
				// isPlayingCurrentPlaylist is true only when audioService is non-null, so the
				// service calls in this branch cannot hit a null reference.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					// Let the user navigate non-playing tracks
					if (playlist != null) {
						// previous() changes only the local index, so the adapter is redrawn for
						// the rows to show the new current track.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio218314.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					// Let the user navigate non-playing tracks
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio218314.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
			// each with a short toast.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				}
				else {
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
				break;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// the new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					String singleMessage = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleMessage);
					break;
				case ONE_TRACK:
					String allMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allMessage);
					break;
				case ALL_TRACKS:
					String offMessage = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * These flags control both which entries appear in the context menu and whether
	 * onContextItemSelected acts on them, so a disabled action is ignored even if its id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A menu item's group id names the action and its item id carries the playlist position. The
	 * three GROUP_SET values also serve as permission request codes in requestPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE_CONTEXT = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ADD_TO_CACHE = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_STREAM_FROM_RESET = 15;
	private static final int GROUP_PAUSE_CURRENT = 16;
	private static final int GROUP_STOP_CURRENT = 17;
	private static final int GROUP_RESET_PART_DOWNLOADED_OR_CACHED = 18;
	private static final int GROUP_DELETE_CACHE_ITEM = 19;

	/**
	 * Builds the menu for one track. Each entry's item id is the track position, so
	 * onContextItemSelected can find the track again. An invalid position or a missing playlist
	 * leaves the menu empty, and the track info entry needs a non-null item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony. hasPhoneService is false only when the
			// phone type is PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {
				menu.add(GROUP_SHARE_CONTEXT, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission with a stored request moves
	 * on to the storage permission step. A refusal drops the stored request. Other request codes
	 * fall through to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingIndex != -1) {
					// We had a pending write request, re-try it
					requestPermission(this.pendingType, this.pendingIndex);
				}
			}
			else {
				// The user did not grant permission
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches on the group id and uses the item id as the playlist index. An id of -1 or an
	 * unknown group goes to super. Every known group returns true, even when a null check stopped
	 * it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean changed = false;

		if (index != -1) {
			switch (item.getGroupId()) {
			// When system settings can be written, a ringtone-type action goes straight to the
			// storage permission step. Otherwise it first goes through requestWriteSettings, and
			// onActivityResult connects the two steps.
			case GROUP_SET_RINGTONE:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestPermission(GROUP_SET_RINGTONE, index);
					}
					else {
						this.requestWriteSettings(GROUP_SET_RINGTONE, index);
					}
				}
				break;
			case GROUP_SET_NOTIFICATION:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestPermission(GROUP_SET_NOTIFICATION, index);
					}
					else {
						this.requestWriteSettings(GROUP_SET_NOTIFICATION, index);
					}
				}
				break;
			case GROUP_SET_ALARM:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestPermission(GROUP_SET_ALARM, index);
					}
					else {
						this.requestWriteSettings(GROUP_SET_ALARM, index);
					}
				}
				break;
			case GROUP_SHARE_CONTEXT:
				if (shareContextEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							// An item with neither title nor uri yields empty text, so the share
							// falls back to listening_to wrapped around ColorUtils' label for
							// defaultColor.
							if (text.length() == 0) {
								String defaultText = ColorUtils.getLabel(this, defaultColor);
								text = getString(R.string.listening_to, defaultText);
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(Audio218314.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
	
					}
					else {
						Toast.makeText(Audio218314.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Records the item, then shows the progress dialog. The order matters: onPrepareDialog
			// for id 3 reads gettingTrackInfo to start the fetch, and with no item it only removes
			// the dialog again.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3); // Track info dialog
					}
				}
				break;
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items are fetched. If the cache service is bound
					// it is called directly; otherwise a DOWNLOAD intent starts AudioCacheService.
					// The AUTOPLAY extra carries the same flag the direct call passes as its third
					// argument.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri, false, true);
						}
						else {
							// Add the track to the cache, make sure the cache service remembers 
							// the autoplay flag
							Intent i = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
							startService(i);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case GROUP_ADD_TO_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri, false, false);
						}
						else {
							Intent i = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			// Cancelling works only through the bound cache service. With none bound, this group
			// does nothing.
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Both GROUP_PLAY and GROUP_STREAM_FROM_RESET call playTrack with the same index.
			case GROUP_PLAY:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_STREAM_FROM_RESET:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop are sent only when the service holds this playlist and the index is
			// its current track, so picking them on any other row does nothing. Autoplay is turned
			// off before the intent goes out.
			case GROUP_PAUSE_CURRENT:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case GROUP_STOP_CURRENT:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case GROUP_RESET_PART_DOWNLOADED_OR_CACHED:
				if (audioService != null && playlist != null) {
					// The playing track is also sought back to 0. In both branches the cache size
					// is reset by the track's uri.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Reset the playing track position
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes directly to the bound cache service, or through a DELETE intent when
			// none is bound, like the download actions.
			case GROUP_DELETE_CACHE_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent i = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		else {
			return super.onContextItemSelected(item);	
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info dialog state, the refresh flags and the status text. onCreate reads the
	 * same keys back, so any key renamed here must also be renamed there.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The key is left out when nothing is being fetched. getParcelable then returns null, and
		// onCreate takes restoringTrackInfo from showingTrackInfo instead.
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is shown. Otherwise
		// the key is absent and onCreate uses its default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218314_activity_title);

		boolean restoringTrackInfo = false;

		// With NO_ID as the inflated id, the inflated root keeps whatever id the music_controls
		// layout gives it. onToolbarSwatchReady looks up R.id.music_controls to color that bar.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setControlsPlaying switches their visibility
		// on every state change.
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the result is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores what onSaveInstanceState wrote, including the dialog text, so onPrepareDialog
		// can show dialog 2 again without fetching.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True if a fetch was in progress or the info dialog was open. In either case the
			// playlist below is loaded with a max age of 0.
			restoringTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back in the title view at once, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		playFromStart = false;
		
		// A load from an earlier instance is still running, so no new request is sent; its
		// broadcast will deliver the playlist. On a fresh start the expandable flag is still
		// worked out, and the spinner starts if the manager is expanding.
		if (Audio218314_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218314_track_types, R.array.Audio218314_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio218314_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			// A non-expandable playlist is built synchronously from the four resource arrays and
			// shown at once. An expandable one is loaded from the saved file and arrives later
			// through the receiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218314_track_types, R.array.Audio218314_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio218314/playlist_696646_540217_218314";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio218314_track_files, 
										R.array.Audio218314_track_titles, 
										R.array.Audio218314_track_descriptions,
										R.array.Audio218314_track_types);
				// Modes come from preferences, so the built playlist matches the shuffle and
				// repeat indicators.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = this.getClass().getName();
				playlist = tracks.build();
				updateList();
			}
			else {
				needRefreshAction = true;
				// The saved copy may be up to one day old on a normal start. The max age is 0 when
				// the track info dialog is being restored.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L; // One day
				loadPlaylist(maxAgeMillis);
			}
		}

		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the content ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means there is no swatch color yet. applyColors then takes the active color from the
		// toolbar theme.
		applyColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown during a fetch. The
	 * activity caches each dialog after it is created and calls onPrepareDialog before every show,
	 * so content and fetch starting live there. removeDialog(3) drops the cached copy.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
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
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling while waiting stops the fetch. cancel(true) keeps AsyncTask from
			// delivering onPostExecute, and the cleared fields mark that no request is open.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;

						// Removing the cached dialog means the next showDialog(3) runs
						// onCreateDialog again with fresh state.
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing. For id 2 it copies the stored trackInfo strings into the views.
	 * For id 3 it starts the fetch that will later replace the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The fields are filled only while showingTrackInfo is set. Otherwise the dialog keeps
			// whatever it last showed.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title text instead of a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the previous scroll position once laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the new text is not laid out yet. The
							// runnable reads trackInfoScrollY when it runs, after layout.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Each time the progress dialog is prepared, the stored item picks a fetch. Live
			// streams use AudioLoader for metadata. Other items use AssetTrackInfoTask if they are
			// assets and StreamInfoTask if not, and both report through TrackInfoListener.
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBad7(item.uri)) {
						this.gettingTrackInfo = item;
						// A live stream whose uri is not the last one that failed gets a fresh
						// metadata request; showTrackInfo handles both success and failure.
						AudioLoader task = new AudioLoader(new AudioLoader.ResultListener() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						// Same uri as the last failure: the default info is shown straight away
						// with empty metadata.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					this.gettingTrackInfo = item;
					// Shared by both non-live tasks. It clears the request, then posts the dialog
					// switch to the handler so the views change on the main thread.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3); // Remove the waiting dialog
									// A null info falls back to the item's own title, artist,
									// album and year. The shoutcast section is cleared because it
									// applies only to live streams.
									trackInfoTitle = info != null ? info.title : item.title;
									trackInfoArtist = info != null ? info.artist : item.artist;
									trackInfoAlbum = info != null ? info.album : item.album;
									trackInfoYear = info != null ? info.year : item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					// Asset items are opened through AssetManager. The descriptor is handed to the
					// task, which reads it off the main thread.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The path is the playlist folder, a slash and the uri when the folder
							// is non-empty, e.g. folder "audio" and uri "a.mp3" give
							// "audio/a.mp3". Otherwise it is the bare uri.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						// Every non-asset, non-live item is read from its uri by StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null) {
				// With no stored item (for example after recreation with nothing pending), the
				// progress dialog is removed again. This is posted, so it runs after the current
				// show completes.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Shows a field's heading, divider line and text only when the text is non-empty, and hides
	 * all three otherwise, so empty fields leave no gap. trackInfoView must already be inflated.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		if (text != null && text.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags. A spinner start requested earlier is applied once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, options);

		// Sharing is pinned to the action bar with its own icon. When sharing is disabled, the
		// item is removed entirely.
		if (shareMenuEnabled) {
			MenuItem shareItem = options.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			options.removeItem(R.id.share);
		}

		// The refresh item reference is stored so startRefreshAnimation and stopRefreshAnimation
		// can expand and collapse its action view. Without the action it stays null, and spinner
		// requests only set startProgressWhenReady.
		if (needRefreshAction) {
			refreshItem = options.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			options.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, options, false);
	}

	/**
	 * Null until the menu is created, or whenever the refresh action is removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Handles the options menu. Share builds its text from the service when it has a track,
	 * otherwise from the local current item, and falls back to a default label. handled decides
	 * between returning true and calling super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String nowPlayingText = "";
			// The service's now-playing text is wrapped in listening_to unless it is empty or
			// equals no_track. For items whose showsUrl is true, the uri is then appended after a
			// space.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					String shoutcast = audioItem.uri;
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + shoutcast;
				}
			}
			else {
				// With no service track, the local current item is described by getNowPlayingText,
				// but only when the playlist has a current index.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(currentItem);
				}
			}

			// Text that is still empty after both sources becomes listening_to wrapped around
			// ColorUtils' label for defaultColor, so the share text is never blank.
			if (nowPlayingText.length() == 0) {
				String defaultText = ColorUtils.getLabel(this, defaultColor);
				nowPlayingText = getString(R.string.listening_to, defaultText);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);

			handled = true;
			break;
		// Menu mode changes pass a null message, so no toast appears. handled stays false for the
		// shuffle items, so super.onOptionsItemSelected also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat changes from the menu need a playlist. Without one, the item goes to super.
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
		// The scroll position is saved before expanding, because updateList scrolls back to the
		// saved index once the expanded playlist arrives.
		case R.id.refresh:
			savePosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio218314.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current stored modes each time
	 * the menu opens. An unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				// Check the item for the current shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				int id;
				// Check the item for the current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative indices are ignored. Other taps play the tapped track at once.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The request codes are the GROUP_SET values chosen in requestPermission. A grant sets the
	 * sound for the stored pendingIndex. Denial, an empty result (a cancelled request) and
	 * unrelated codes do nothing here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case GROUP_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case GROUP_SET_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case GROUP_SET_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared on every path, including denial, so a stale index is never reused.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change. onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only for expandable playlists. On return from the stopped state, a manager status of
	 * EXPANDED triggers a new expand, and SAVED reloads the file with the one-day limit so an
	 * expired copy gets refreshed.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			// The manager reports its status statically, so it can be read here without waiting
			// for a broadcast.
			PlaylistStatus playlistStatus = Audio218314_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// Check if the playlist has expired
				long maxAgeMillis = 86400000L; // One day
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * Reads the player type, binds AudioService unless a bind is done or already pending, and
	 * registers the three receivers that onStop unregisters. updateControls here runs before the
	 * connection arrives; onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this); // Get the player type from settings
		// serviceBinding blocks a second bindService while the first connection is still pending.
		// onStop clears both flags after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
			i.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop nulls the fields, so every
		// start registers once.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects, audioService may be null, and this call only disables the
		// seek bar.
		updateControls();
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground,
	 * before any stop or destroy.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds a playlist with this screen's id and stored modes, with no tracks added here, and
	 * hands it to the manager through its static slot. It then asks the manager to expand from the
	 * resource arrays. The slot must be set before startService, because the manager's
	 * PLAYLIST_EXPANDED result is read back through getCurrentPlaylist.
	 */
	private void expandPlaylist() {
		// Expand the playlist based on the one in the resources
		final Context context = getApplicationContext();
		Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.action.EXPAND", null, context, Audio218314_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio218314/playlist_696646_540217_218314";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();

		// Store the playlist in a static field
		Audio218314_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids are sent instead of array contents, and the manager reads the arrays
		// itself.
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218314_track_files);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218314_track_titles);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218314_track_descriptions);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218314_track_types);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save once expansion finishes, which is why the EXPANDED handler does
		// not save again.
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status, stops
		// it.
		startRefreshAnimation();
	}
	
	/**
	 * Accepts only the three RingtoneManager types and throws for anything else. The only callers
	 * are setRingtone's error paths, which receive types from the GROUP_SET mapping.
	 */
	private String getTypeLabel(int type) {
		String msg = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			msg = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msg = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			msg = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return msg;
	}

	/**
	 * Final step of the ringtone chain. It needs mounted external storage, a valid index, a
	 * non-live item, and, for TYPE_RINGTONE only, a phone. The work itself goes to
	 * SetRingtoneService with the item, the folder and the type, and each failed condition shows
	 * its own toast.
	 */
	private void setRingtone(int index, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds can be set without telephony; only the
						// ringtone type is refused on devices with no phone.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Below API 23, writing system settings is granted at install time, so there is no runtime
	 * check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * A primary color of -1 leaves the controls background unchanged. The accent goes to
	 * applyColors, where -1 means "use the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(accentColor);
	}

	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
	 * saving, cancels the cache pass, unbinds, unregisters the receivers and stops the blinking
	 * and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable && !Audio218314_PlaylistManager.isSaving(this)) {
			// Skipped while a save is running, so a second SAVE request is not queued over it.
			savePlaylist();
		}
		
		// Stop cache sync task
		if (cacheSyncTask != null) {
			// cancel(true) also interrupts doInBackground, whose loop checks isCancelled for each
			// item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is also done while a bind is still pending. bindService was called in that
		// case too, so the connection must be released.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();

		// Clearing trackTitleView makes the next updateControls read the now-playing text again.
		// The seek bar is looked up again on the next update.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels a fetch still running so its callback does not post dialog work to a destroyed
	 * activity, then drops the references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred start, so a spinner requested before the menu existed does not appear
	 * after the work is done.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The stored name is read with SEQUENTIAL as the default when nothing has been saved.
	 * Enum.valueOf throws IllegalArgumentException for a name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf never returns null, so the playlist or service fallback below is reached
			// only when prefs is null.
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * True when a service is bound and its playlist has the same identity as the local one,
	 * whether or not anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Pause shows and play hides only when playback is running and the service holds this
	 * playlist. Any other case shows play, so another playlist's playback never shows pause here.
	 */
	private void setControlsPlaying(boolean playing) {
		boolean isPlayingPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the active color. SEQUENTIAL and anything
	 * else reset the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
	 * and differ only in tint: inactive for OFF, active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
	 * playlist. It then redraws the indicator, stores the mode name and shows a toast if a message
	 * was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}	
		}

		// The service may hold its own playlist object, so it is updated separately from the local
		// one.
		Playlist sharedPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (sharedPlaylist != null) {
			sharedPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled only when there is no local playlist, or when
				// hasSameOrder reports that its order differs from the freshly shuffled local one.
				boolean shouldShuffle = playlist != null ? !sharedPlaylist.hasSameOrder(playlist) : true;
				if (shouldShuffle) {
					sharedPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the mode to the service, the local playlist, the indicator and preferences in that
	 * order. The preference is what getRepeatMode reads next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Moves the local current index and fetches the item through the adapter. Only with a non-null
	 * item and a bound service does it hand over the playlist and send the play intent with that
	 * index. An index the adapter has no item for only changes the local index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter must already exist, because its getItem result decides whether playback
		// starts.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra(INTENT_EXTRA_TRACK_NO, index);
				startService(i);

				// Clearing the cached title view makes updateControls fetch the new track's
				// now-playing text.
				trackTitleView = null;
				// The connection reference may exist while the bound flag is false, for example
				// after a disconnect. In that case the play intent is also used to bind again, and
				// the controls refresh when the connection arrives.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	/**
	 * On connect, takes the service instance from the binder's reference, refreshes the controls,
	 * and starts blinking if this playlist is paused. It then settles which playlist object both
	 * sides use, runs a requested play-from-start, and redraws both indicators from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. Calling get assumes the service is
			// still alive at connect time.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Update control state based on current service state
			updateControls();

			// Start blinking if currently paused
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				startBlinking();
			}

			// Get the playlist in use by the service
			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// A non-empty service playlist with the same identity replaces the local object,
				// so both sides share one playlist. A different non-empty one is left alone, and
				// the local playlist stays separate. An absent or empty one receives the local
				// playlist.
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					// If the service holds the same playlist, use the service's copy
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else {
					// Give the player the playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Play from the start if requested
				if (playFromStart) {
					// Consumed once: the flag is cleared after starting track 0.
					playTrack(0);
					playFromStart = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still holds its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Handles the result of a live-stream fetch. It clears the request, then posts to the handler:
	 * removes the progress dialog, builds the title and the shoutcast block from the metadata,
	 * blanks artist, album and year, and shows dialog 2. Missing metadata shows only the item's
	 * title and records the uri in lastBad7Html.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // Remove the waiting dialog
					// metadata is compared with TrackMetadata.empty() by reference, not with
					// equals.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// Show the track info
						String nl = System.getProperty("line.separator");
						// A non-empty song title goes under the station title after two line
						// breaks, e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							StringBuilder titleBuilder = new StringBuilder(audioItem.title);
							titleBuilder.append(nl);
							titleBuilder.append(nl);
							titleBuilder.append(metadata.getSongTitle());
							trackInfoTitle = titleBuilder.toString();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						
						StringBuilder shoutcastBuilder = new StringBuilder();
						// The block has five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, separated by
						// the platform line separator.
						shoutcastBuilder.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutcastBuilder.append(nl);
						shoutcastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						shoutcastBuilder.append(nl);
						shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcastBuilder.append(nl);
						shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcastBuilder.append(nl);
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcastBuilder.toString();
					}
					else {
						// Show default info
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Runs after showDialog and only for a failed fetch. The next request for this
					// uri then goes straight to the default info in onPrepareDialog.
					if ((metadata == null || metadata == TrackMetadata.empty()) && differsFromLastBad7(audioItem.uri)) {
						lastBad7Html = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Used by the track-info callbacks: the finished request no longer needs cancelling.
	 */
	void cancelPendingMessages() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	 */
	void addPendingMessages() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null uri gives false, so a live stream with no uri is never fetched and goes straight to
	 * the default info.
	 */
	private boolean differsFromLastBad7(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	// Brings the given playlist in line with the one the service is playing, then hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginTransfer();
				// If the service holds something other than the current local playlist, and not
				// the same playlist as newPlaylist either, the method returns early. The service
				// keeps its own playlist and gets nothing.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Check that the shared playlist's index points to the item the service is playing
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if it points at the item the
					// service reports. Otherwise the service's item is looked up in newPlaylist,
					// first as an item and then by uri.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							// If not found, try to get the index by matching on the uri
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							// Nothing playing
							currentIndex = -1;
						}
					}
					// An index of -1 (item not found, or nothing playing) leaves newPlaylist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Always get the player state from the service
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no playlist, or when one of the checks above matched.
			// Either way the service gets newPlaylist and starts it at offset 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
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
	 * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's static
	 * playlist, apply the stored modes, sync the service and redraw. Only LOADED saves the file.
	 * NOT_LOADED starts an expand, SAVED is ignored, and ERROR stops the spinner for expansion
	 * failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist only if it has none or is playing the same one
				boolean playingSamePlaylist = true;
				// Evaluated before the local playlist is replaced, because it compares against the
				// old one. A null service gives false, a service with no playlist gives true, and
				// a service with a different playlist gives false.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playingSamePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Update the local playlist
				Playlist template = Audio218314_PlaylistManager.getCurrentPlaylist();
				if (template != null) {
					// The manager's object becomes the local playlist itself, not a copy, so later
					// changes are visible through getCurrentPlaylist until savePlaylist or
					// expandPlaylist sets the slot again.
					playlist = template;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Loaded playlists are written back through SAVE, which also refreshes the
					// manager's slot with this object.
					savePlaylist();
					
					// True here implies audioService is non-null, because a null service made it
					// false above.
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					// Start blinking if currently paused
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}		
				}
			}
			else if ("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the current playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service gets the new playlist only if it has none or is playing the same one
				boolean playingSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playingSamePlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Update the local playlist
				Playlist template = Audio218314_PlaylistManager.getCurrentPlaylist();
				if (template != null) {
					playlist = template;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// No save here: the EXPAND request already asked the manager to save
					// afterwards.
					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager's playlist is null, so a failed hand-over still ends
				// the spinner.
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status that is not a PlaylistStatus name is ignored. Only ERROR_EXPANDING
				// stops the spinner.
				String statusText = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
				// Only the ERROR action gets here: the negated SAVED test and the ERROR equality
				// together admit nothing else.
				if (statusText != null) {
					// Stop spinner
					PlaylistStatus status;
					try {
						// A status that is not a PlaylistStatus constant makes valueOf throw, and
						// the broadcast is dropped.
						status = PlaylistStatus.valueOf(statusText);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * On connect, stores the cache service instance and selects this screen's cache file. On
	 * disconnect, it clears the bound flag and the store but keeps the service reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * May become the same object as the service's playlist after onServiceConnected or
	 * syncServicePlaylist, so changes made here can reach the player directly.
	 */
	private Playlist playlist;
	/**
	 * When set, the next updateList or service connection starts track 0 and clears the flag.
	 */
	private boolean playFromStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Creates the adapter once, and after that only swaps in the current playlist. It then scrolls
	 * to the saved list position and, if requested, starts playback from the first track.
	 */
	void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The activity serves as context, track click listener and context menu listener
				// for the adapter.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218314));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// listIndex is written by savePosition in the per-activity preferences, and defaults
			// to the top of the list.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// A stopped service always starts track 0. A paused one starts over only if it holds a
			// different playlist. A playing service is left alone. The flag is cleared in every
			// case that reaches here.
			if (playFromStart && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					// Play from start
					playTrack(0);
				}
				else if (audioService.isPaused()) {
					// Play from start if it was a different playlist
					if (!samePlaylist) {
						playTrack(0);
					}
				}
				playFromStart = false;
			}
		}
	}

	/**
	 * Hands the playlist over through the manager's static slot, which must be set before the SAVE
	 * intent because the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev540217.app696646.Audio218314.PlaylistManager.action.SAVE", null, this, Audio218314_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio218314_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshes the seek bar and times from the service. The seek bar is enabled only when the
	 * service holds this playlist. While playing, the progress updater is scheduled, and play or
	 * pause visibility is set to match.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// For another playlist's playback, the bar is disabled and the buttons and times are
			// left as they are.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is fetched only when no title view is cached. playTrack and onStop
					// clear the cache to force a fresh read.
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String format = TimeFormatter.format(position);
						setCurrentTime(format);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						String format = TimeFormatter.format(total);
						setTotalTime(format);
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Start the updater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call. A user drag always updates the time
				// label, but it seeks the service only while the service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String format = TimeFormatter.format(progress);
							setCurrentTime(format);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Only the service's isPlaying is passed here. setControlsPlaying checks again
				// that this playlist is the one playing.
				setControlsPlaying(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int phoneType = telMgr.getPhoneType();
			switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, and, with a playlist, the playback
	 * state name and current index. updateList reads listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int oldPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (an empty or unmeasured list) is stored as the top row.
			if (oldPosition == RecyclerView.NO_POSITION) {
				oldPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", oldPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
			 }
		   }
		}
	}

	private int rotation = -1;

	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 in both fields means no ringtone request is waiting for a permission result.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Replaced in onStart with the player type from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing a series of
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Passed to ColorUtils to make the default share label when no track text is available.
	 */
	int defaultColor = -1;

	/**
	 * Takes the active color from the swatch accent, or from the toolbar theme's foreground color
	 * when the accent is -1, and derives the inactive color from it through the theme. It then
	 * tints the buttons and time labels and redraws both indicators with the new colors.
	 */
	private void applyColors(int swatchAccentColor) {
		if (swatchAccentColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = swatchAccentColor;
		}
		
		// Without a toolbar theme attribute, the inactive tint equals the active one, so the
		// indicators look the same in every mode.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView view = (ImageView)this.findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)this.findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = (ImageView)this.findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)this.findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators are tinted through their update methods so the tint follows the current
		// mode, not always the active color.
		view = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			updateShuffleIndicator(getShuffleMode());
		}

		view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			updateRepeatIndicator(getRepeatMode());
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Starting tints, used until applyColors runs in onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Each tick applies blinkVisible to the current-time label and then flips it, so the label
	 * alternates between shown and hidden while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The visibility applied on the next tick. stopBlinking forces the label visible without
	 * changing this flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Started on entering Paused for this playlist, and stopped on Preparing, Playing, Stopped and
	 * in onStop.
	 */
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
	 * Looks up the seek bar again if onStop cleared it, then shows position zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also records the text in statusText. That value is saved across recreation and compared
	 * against no_track when the player stops.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes the position roughly once a second. Without a service or seek bar it does
			// nothing and does not reschedule.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// The updater reschedules itself only while the service is playing, so pausing
					// or stopping ends the loop after at most one more tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private TextView trackTitleView;
	private String statusText;

	/**
	 * serviceBound is true between connect and onStop or a disconnect. serviceBinding is true from
	 * bindService until onStop, and together they keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Mirrors player broadcasts in the controls, but only while the service holds this playlist,
	 * so another screen's playback never changes this UI. A state change also redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
					intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
					// The state extra must name a PlaybackState constant. A null or unknown name
					// makes valueOf throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						setControlsPlaying(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();

						setControlsPlaying(false);

						stopBlinking();
						
						// Clear title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Stopped clears the title unless it already shows no_track, which
							// stays visible.
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						
						setControlsPlaying(true);

						stopBlinking();
						break;
					case Paused:
						setControlsPlaying(false);

						// Start blinking while paused
						startBlinking();
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String currentTime = TimeFormatter.format(seekPosition);
						setCurrentTime(currentTime);
					}
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
					// Non-empty text that arrives while the player is stopped, with a title other
					// than no_track showing, is blanked. An empty or missing text shows no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}
				else if (!"com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED is excluded, so only ERROR gets here, and its message replaces
					// the track title.
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
}
