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
 * Serves as the click listener of the control buttons and as the adapter's track click and context
 * menu listener, so user input arrives through onClick, onTrackClick, onCreateTrackContextMenu and
 * onContextItemSelected. Its fields are shared between lifecycle methods, the two
 * ServiceConnection callbacks and the registered receivers, which Android runs on the main thread
 * by default, while PlaylistCacheTask.doInBackground reads them from a worker thread.
 */
public class Audio218325
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Ids of the two managed dialogs: showDialog creates each one through onCreateDialog and
	 * refills it through onPrepareDialog every time it is shown, while removeDialog discards it so
	 * the next showDialog builds it anew.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a lookup: onPrepareDialog reads trackInfoItem
	 * and launches the matching background task, whose result replaces this dialog with
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Last text put in the track title view by setTrackTitle; saved in onSaveInstanceState, shown
	 * again by onCreate, and compared with the no_track string by AudioServiceReceiver to decide
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop, together with the other work tied to the visible activity.
	 */
	private Audio218325.PlaylistCacheTask cacheTask;
	/**
	 * Root of the track info dialog layout, kept so onPrepareDialog and onSaveInstanceState can
	 * find its rows and scroll view after the dialog is built.
	 */
	private View trackInfoView;
	// Used while dialog is visible
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; filled before showDialog(DIALOG_TRACK_INFO), read by
	 * onPrepareDialog and kept across recreation through the instance state bundle. An empty
	 * artist, album, year, stream status or description value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line online status, listener counts and bitrate of a live stream, built in
	 * showTrackInfo; empty for other tracks so the row is hidden.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Used to get additional info in a background thread
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; the result paths here set it back to null first.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty; showTrackInfo records it
	 * and isNewBadHtml checks it, so asking again about the same stream shows the stored title and
	 * description at once without starting another AudioLoader.
	 */
	volatile String lastBadHtml;
	/**
	 * Request codes: the first three go both to requestPermissions and to the choice of
	 * RingtoneManager type in checkPermissionAndSetRingtone and onRequestPermissionsResult; the
	 * fourth identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_ACTION = 50;
	// Indicates whether the playlist can be expanded by the playlist manager
	private boolean playlistExpandable;
	// When set, the first track is played once the playlist is ready
	private boolean pendingRefresh;
	// True when the instance is retained for a configuration change
	private boolean retainingInstance;
	// Track list
	protected RecyclerView recyclerView;
	// List layout manager
	protected LinearLayoutManager layoutManager;
	// For refreshing expandable playlist
	private MenuItem refreshItem;
	// Set true if refresh is in progress to show refresh item when menu prepared
	private boolean startProgressWhenReady;
	// True if the refresh action should stay in the options menu
	private boolean needRefreshAction;
	// True while the track info dialog is showing
	boolean showingTrackInfo;

	// Current playlist
	private Playlist currentPlaylist;
	// Audio cache store
	private AudioCacheStore cacheStore;
	// The main music service
	private AudioService audioService;
	// The cache service
	private AudioCacheService audioCacheService;
	// Allows the service to communicate with the activity
	private Audio218325.AudioServiceReceiver audioServiceReceiver;
	// Gets responses to the ringtone/sound service
	private Audio218325.SetRingtoneReceiver setRingtoneReceiver;
	// Gets responses to the playlist manager service
	private Audio218325.PlaylistManagerReceiver playlistManagerReceiver;
	// UI items for track display
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Color passed to ColorUtils.getLabel to build the fallback share text when no track title is
	 * available.
	 */
	int defaultColor = 0xFFFFFFFF;
	// Color for playback control icons and text
	private int textColor = 0xDFFFFFFF;
	// The main colour behind playback controls
	private int toolbarColor;
	// Color for the shuffle and repeat indicators
	private int accentColor = 0xDFFFFFFF;
	// Service connection status
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so onStart does not bind a second time while a connection is
	 * still pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindPending = false;
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;
	// Context menu support enabled
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the current-time blink, flipped on every tick of blinkTimer.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; lookup results go through it
	 * before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored; otherwise the tapped row
	 * is played at once through playTrack.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu item's group id names the action and its item id carries the track position, which
	 * onContextItemSelected reads back; for example a long press on row 4 with sharing enabled
	 * adds an item with group 4 and id 4. The track info entry needs a readable item, the ringtone
	 * entry also needs a phone radio, and an invalid position adds no items at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				contextMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the now-playing line from the item's tags: the title followed by whichever of album,
	 * artist and year are non-empty, comma separated in parentheses, and then the URI when the
	 * item shows its URL. For example title "Song", empty album, artist "Band" and year "1999"
	 * gives "Song (Band, 1999)". Without a title the URI alone is used, and a null item or one
	 * with neither gives an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// The URL is appended after a space, following the tags.
				if (item.showsUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uriString = item.uri;
				if (uriString != null && uriString.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
			nowPlayingText = title;
		}
		// A non-empty result is wrapped in the listening_to string. An empty one stays empty.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	// When write permissions required to set ringtone/notification/alarm
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Storage-permission stage of setting a track as ringtone, notification or alarm sound,
	 * reached once write-settings access is allowed. The code and track are stored first because
	 * the rationale dialog, onRequestPermissionsResult and onActivityResult read them after this
	 * method returns. With storage permission already granted the sound is set at once and the
	 * pending pair is reset to -1; otherwise the system permission request is made, after an
	 * explanation dialog when Android asks for one.
	 */
	private void checkPermissionAndSetRingtone(int code, int trackIndex) {
		// Kept until the permission request or the system settings screen returns
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK on the explanation requests the permission with the stored code; Cancel or
				// backing out drops the pending request so onActivityResult does not act on it
				// later.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio218325.this,
												new String[]{Manifest.permission.
														WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								} // switch (which)
							} // onClick
						}, // OnClickListener
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(Audio218325.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// The code picks the RingtoneManager type; any other code sets nothing but still
			// clears the pending pair.
			switch (code) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private static boolean isFirstRun = true;

	/**
	 * Asks the playlist manager service to load the stored playlist file; maxAge is the age limit
	 * in milliseconds handed to it, and the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.LOAD",
				null,
				this,
				Audio218325_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
				"Audio218325_playlist.json");
		intent.putExtra(
				"com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Result end of a live-stream lookup. The task fields are cleared right away so the progress
	 * dialog's cancel listener finds nothing left to cancel, and the dialog work is posted to
	 * handler so it runs on the main thread whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The instance returned by TrackMetadata.empty() is matched by identity, so it
					// and null both count as a failed lookup and record the stream in lastBadHtml.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineFeed = System.getProperty("line.separator");
						String songTitle = metadata.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title
									+ lineFeed + lineFeed + songTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value is reported as online; the listener counts and
						// bitrate follow, one per line.
						String onLine = (metadata.online != 0)
												? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline);
						// One status line per value: online state, then current and unique
						// listeners, peak, maximum and bitrate, joined with the platform line
						// separator.
						trackInfoShoutcast = onLine + lineFeed
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + lineFeed
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + lineFeed
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + lineFeed
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						lastBadHtml = item.uri;
					}
					// Live streams never fill artist, album or year here, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Each field read by onPrepareDialog is set before this call, since showDialog
					// runs the prepare step from these values.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info callbacks: the finished lookup no longer needs cancelling.
	 */
	static void clearTrackInfo(Audio218325 activity) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	 */
	static void prepareTrackInfoDialog(Audio218325 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Shows shuffle mode indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps whatever icon the button already has and tints it with textColor;
		// SEQUENTIAL and any other mode reset the shuffle icon and tint it with accentColor, so
		// the two colors set by applyColors tell the states apart.
		ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(
							textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Sets shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode in the order activity playlist, service playlist, indicator,
		// preferences, toast. The service's playlist is shuffled only when its order differs from
		// the activity playlist's new order, so a service list already matching it is not
		// reshuffled. A null or empty message shows no toast, which the options menu relies on.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shufflePlaylist = true;
				if (currentPlaylist != null) {
					shufflePlaylist = !servicePlaylist.hasSameOrder(currentPlaylist);
				}
				if (shufflePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Same file and key that getShuffleMode reads; the enum name is stored and parsed back
		// with valueOf, and commit writes it before returning.
		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Shows repeat mode indicator
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK gets the single-track icon; OFF and unknown modes get the plain icon in
		// accentColor, ALL_TRACKS the plain icon in textColor. setColorFilter replaces any earlier
		// filter, so the ALL_TRACKS tint ends up as the textColor SRC_IN filter.
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					int colorPrimary =
							ThemeUtils.getAttrColor(this,
									R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					repeatIndicator.setColorFilter(
							textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Sets repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Mirrors the mode into the service and the activity playlist before updating the
		// indicator and storing REPEAT_MODE in the same preferences file getRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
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
	 * The same listener handles OK and Cancel and tells them apart by which, BUTTON_POSITIVE
	 * against BUTTON_NEGATIVE; cancelListener covers cancelling with back, which reaches neither
	 * button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only while the service plays and its playlist is this one; otherwise
	 * play shows. When both views exist exactly one is visible after each call, and the button
	 * views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the URL is not the last one recorded as bad
	private boolean isNewBadHtml(String htmlUrl) {
		// For example with lastBadHtml "x", the same "x" gives false and any other non-null URI
		// gives true; null always gives false.
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	/**
	 * Used when Android does not yet allow this app to write system settings: asks first, then
	 * opens the system screen for this package. onActivityResult continues through
	 * checkPermissionAndSetRingtone with the stored code and track once canWriteSettings is true.
	 */
	private void requestWriteSettingsAndSet(int code, int trackIndex) {
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent act = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								act.setData(Uri.parse(
										"package:com.mivorio.dev540217.app696646"));
								startActivityForResult(act, REQUEST_WRITE_SETTINGS_ACTION);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * One Toast is reused; showToast changes its text and shows it again rather than creating a
	 * toast per message.
	 */
	private Toast toast = null;

	/**
	 * Null or empty messages are ignored.
	 */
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
	 * A themeColor of -1 means the text color is read from the toolbar theme, kept unchanged when
	 * no such theme attribute resolves; any other value is used directly. accentColor starts equal
	 * to textColor and becomes the theme's secondary color for it when the theme exists. Both
	 * colors are assigned before the indicators are updated because updateShuffleIndicator and
	 * updateRepeatIndicator read them.
	 */
	private void applyColors(int themeColor) {
		// -1 means the colors are taken from the toolbar theme
		if (themeColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getForegroundColor(
						ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			textColor = themeColor;
		}
		accentColor = textColor;
		int themeId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		// Set foreground colors
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			updateShuffleIndicator(getShuffleMode());
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			updateRepeatIndicator(getRepeatMode());
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}
	}

	/**
	 * Checks, in order, external storage mounted, a playlist, a valid item, not a live stream, and
	 * a phone radio when the type is TYPE_RINGTONE; each failure shows a long toast naming the
	 * problem. On success SetRingtoneService gets the item, the playlist folder and the type, and
	 * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts. getTypeName
	 * throws for types other than the three RingtoneManager constants used here.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (currentPlaylist != null) {
				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = currentPlaylist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = hasPhone();
						if (hasPhone ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE) {
								Intent setIntent = new Intent(this,
										SetRingtoneService.class);
								setIntent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM",
										audioItem);
								setIntent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER",
										currentPlaylist.folder);
								setIntent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
								startService(setIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the total time view once and caches it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Marks position as current in the activity playlist, then confirms through the adapter that
	 * the row holds an item before handing the whole playlist to the service with a play Intent
	 * carrying the index. Nothing is sent while audioService is null. Clearing trackTitleView
	 * makes the next updateControls look the view up again and refresh the title, since it sets
	 * the title only when that field is null.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null;
			// Binding with the same Intent lets onServiceConnected run updateControls; bindPending
			// keeps onStart from binding again in the meantime. When already bound the controls
			// are refreshed directly.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Play hands the playlist to the service and starts from its current index, or 0 without a
	 * playlist. Previous and next go to the service only while it plays this playlist; otherwise
	 * they just move the activity playlist's current index and redraw the rows, so nothing starts
	 * playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int playIndex = (currentPlaylist != null)
										  ? currentPlaylist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", playIndex);
					playIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist has already checked that audioService is not null.
					Intent prevIntent = new Intent(audioService.getRewindAction(),
							null,
							this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(),
							null,
							this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist
								.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Label for toasts; the callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * The item id is the track position set in onCreateTrackContextMenu and the group id picks the
	 * action; an id of -1 and unknown groups go to the superclass. Groups handled here report true
	 * even when their feature flag is off or nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is checked first; the storage permission step
						// follows, either now or after the settings screen returns.
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, position);
						} else {
							requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION,
									position);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(REQUEST_SET_ALARM, position);
						} else {
							requestWriteSettingsAndSet(REQUEST_SET_ALARM, position);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareEnabled) {
						// Share text comes from getNowPlayingText; when that is empty it falls
						// back to listening_to with the default color's label, and an ACTION_SEND
						// plain-text Intent is started.
						Intent shareIntent = null;
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null) {
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying =
											getString(R.string.listening_to,
													ColorUtils.getLabel(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case 6:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							// Only the item is stored here; showing the progress dialog runs
							// onPrepareDialog, which reads trackInfoItem and starts the lookup.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case 11:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						// Downloads only downloadable, non-live items, through the bound cache
						// service when connected and otherwise through an AudioCacheService
						// DOWNLOAD Intent. Group 11 asks for autoplay and group 12 does not; the
						// third downloadAudio argument matches the AUTOPLAY extra of the Intent
						// path.
						if (audioItem != null && audioItem.isDownloadable() &&
									audioItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() &&
									audioItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (currentPlaylist != null && audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					if (audioService != null && currentPlaylist != null) {
						Playlist servicePlaylist =
								audioService.getPlaylist();
						// Pause and stop act only when the service plays this playlist and the
						// chosen row is its current track.
						boolean pauseTrack = currentPlaylist.isSamePlaylist(servicePlaylist) &&
													 currentPlaylist.isCurrentIndex(position);
						if (pauseTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && currentPlaylist != null) {
						Playlist servicePlaylist =
								audioService.getPlaylist();
						boolean stopTrack = currentPlaylist.isSamePlaylist(servicePlaylist) &&
													currentPlaylist.isCurrentIndex(position);
						if (stopTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && currentPlaylist != null) {
						boolean updatedList = false;
						Playlist servicePlaylist =
								audioService.getPlaylist();
						// For the current track the service also seeks to 0; in both cases the
						// cache service's stored size for the URI is set to 0 when it is
						// connected, and the rows are redrawn only if something changed.
						boolean resetTrack = currentPlaylist.isSamePlaylist(servicePlaylist) &&
													 currentPlaylist.isCurrentIndex(position);
						if (resetTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSize(
										currentPlaylist.getUri(position), 0);
							}
							updatedList = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setSize(
										currentPlaylist.getUri(position), 0);
								updatedList = true;
							}
						}
						if (updatedList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							// Deletion goes through the bound cache service when connected and
							// otherwise through a DELETE Intent.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, saved
	 * state is restored before the playlist source is chosen, and colors are applied last once the
	 * controls exist. The playlist comes from the manager when it is already loading or is
	 * expandable, and is built from the resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218325_activity_title);
		ViewStub controlStub =
				(ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			controlStub.setInflatedId(View.NO_ID);
			View controls = controlStub.inflate();
			if (controls == null) {
				controlStub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when the track info dialog was showing or its lookup was still running at save
		// time.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title text is shown right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is already busy no new load starts; the receiver gets its result
		// instead.
		if (!Audio218325_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio218325_track_types,
					R.array.Audio218325_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 when a track info dialog is being restored; otherwise one day, 24 × 60 × 60 ×
				// 1000 = 86,400,000 ms.
				long maxAge = 0;
				if (showingTrackInfo == false && trackInfoPending == false) {
					// Accept a stored playlist up to one day old
					maxAge = (24 * 60 * 60 * 1000);
				}
				startPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built from the four resource arrays with the stored
				// shuffle and repeat modes; the id is the same one refreshPlaylistFromManager
				// uses.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio218325/playlist_696646_540217_218325";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio218325_track_files,
						R.array.Audio218325_track_titles,
						R.array.Audio218325_track_descriptions,
						R.array.Audio218325_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = this.getClass().getName();
				currentPlaylist = trackExpander.build();
				refreshList();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the saved flags
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio218325_track_types,
						R.array.Audio218325_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Keeps the refresh spinner running across recreation while expansion is still in
			// progress.
			if (Audio218325_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a theme
		// color.
		applyColors(-1);
	}

	/**
	 * Builds each managed dialog; content is filled in onPrepareDialog, not here, because a
	 * managed dialog is built once and then reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Either way of closing the info dialog clears showingTrackInfo, so it
							// is not restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog getInfoProgress = new ProgressDialog(this);
				dialog = getInfoProgress;
				getInfoProgress.setMessage(getString(R.string.getting_track_info));
				getInfoProgress.setIndeterminate(true);
				// Backing out cancels the running lookup and removes the dialog so a later request
				// builds a fresh one and starts a new lookup. Without a running task the cancel
				// leaves the fields as they are.
				getInfoProgress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Cancels any running lookup and drops the service reference when the activity is destroyed.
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
	 * Saves the list position and playback state, and clears the retain flag set by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, fills each row from the trackInfo fields; an optional row's heading,
	 * divider and text are shown together only when its value is non-empty, and a missing title
	 * shows track_has_no_title. For DIALOG_GETTING_TRACK_INFO, starts the lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)
											 trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)
											  trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)
											 trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)
											trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)
												 trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)
												   trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out the text;
							// trackInfoScrollY is 0 for a new track and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Three lookups: live streams read stream metadata through AudioLoader, asset tracks
			// read tags through AssetTrackInfoTask from an opened asset descriptor, and other
			// tracks read tags through StreamInfoTask from the URI. A stream already recorded as
			// bad skips straight to the dialog with empty metadata.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						AudioLoader.ResultListener shoutcastListener =
								new AudioLoader.ResultListener() {
									@Override
									public void onResult(TrackMetadata metadata) {
										showTrackInfo(item, metadata);
									}
								};
						AudioLoader shoutcastTask = new AudioLoader(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result becomes an empty TrackInfo so its default fields are
							// passed on, and an empty title falls back to the playlist title.
							TrackInfo tags = (info != null) ? info : new TrackInfo();
							onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
						}

						public void onTrackInfo(String title, String album, String artist, String year) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							// The playlist folder is prefixed when present, so folder "music" and
							// URI "a.mp3" open "music/a.mp3"; a null or empty folder opens the URI
							// as given.
							String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still shows with the
							// playlist's own text through showTrackInfo, which also records the
							// URI in lastBadHtml.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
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
						StreamInfoTask streamTask =
								new StreamInfoTask(infoListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, for example after a restore without one, the progress
				// dialog is removed once the current show has completed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Runs the sound setting for the track stored in pendingTrackIndex when the first grant result
	 * is PERMISSION_GRANTED; an empty grantResults counts as denied. The pending pair is cleared
	 * for every request code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
											  String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the write-settings screen the access is checked again with canWriteSettings
	 * instead of reading resultCode; with access and a complete pending pair the storage
	 * permission step follows, otherwise the pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_ACTION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 &&
								pendingTrackIndex != -1) {
						checkPermissionAndSetRingtone(
								pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218325_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this,
				"material");
	}

	/**
	 * One helper shared by all instances of this activity.
	 */
	private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Share is pinned to the toolbar with its icon when showShareAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set; a refresh started
	 * before the menu existed leaves startProgressWhenReady set, and its spinner is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Before API 23 no runtime grant is needed to write settings, so this is true; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// True unless the device reports no phone radio
	private boolean hasPhone() {
		// A null TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// blocks ringtones.
		TelephonyManager manager = (TelephonyManager)
														   getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (manager == null || manager.getPhoneType() !=
															  TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into the current playlist. LOADED and EXPANDED adopt
	 * the manager's current playlist with the stored modes, NOT_LOADED starts an expansion, ERROR
	 * with ERROR_EXPANDING stops the spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Because && binds tighter than ||, this reads: no service, or a service playlist
				// that exists and is another playlist, means the service keeps its own. It is
				// decided against the old currentPlaylist, before the new one replaces it.
				boolean needServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					needServicePlaylist = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList =
						Audio218325_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					currentPlaylist = newList;
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;
					// The stored modes are set on the new list before syncServicePlaylist hands it
					// to the service.
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back through the manager; the expanded branch
					// below does not save here, and the expansion Intent built in
					// refreshPlaylistFromManager sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (needServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updateControls();
					// A service paused on this playlist starts the current-time blink.
					if (audioService != null && isPlayingPlaylist() &&
								audioService.getState() ==
										AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylistFromManager();
			} else if ("com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					needServicePlaylist = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList =
						Audio218325_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					currentPlaylist = newList;
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is collapsed once the expansion reports back, even when the manager
				// has no playlist.
				hideRefreshAction();
			} else if (!"com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Since the ERROR action differs from SAVED, this branch runs for ERROR alone.
				String status = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status that is not a PlaylistStatus constant name is ignored.
					PlaylistStatus state;
					try {
						state = PlaylistStatus.valueOf(status);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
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

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without a service or a new list. With an old service playlist equal to
		// currentPlaylist the index is left alone; one that is another playlist altogether returns
		// without handing anything over. Otherwise the old current index is reused when it still
		// points at the service's current item, and the item is searched for in the new list only
		// when it does not, first by indexOf and then by URI. For example old index -1 while the
		// service plays URI u found at 5 in the new list sets index 5.
		if (audioService != null && playlist != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.beginTransfer();
				if (!oldList.isEqualTo(currentPlaylist)) {
					if (!oldList.isSamePlaylist(playlist)) {
						return;
					}
					int oldCurrent = oldList.getCurrentIndex();
					// Try finding same track if it exists
					if (oldCurrent == -1 || !AudioItem.areSame(oldList.getItem(oldCurrent),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldCurrent = playlist.indexOf(currentItem);
							if (oldCurrent == -1) {
								oldCurrent = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							oldCurrent = -1;
						}
					}
					if (playlist.isValidIndex(oldCurrent)) {
						playlist.setCurrentIndex(oldCurrent);
					}
				}
				// The new list takes the service's playback state before it becomes the service's
				// playlist.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	// Receives playback broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service's playlist is this one, so another playlist's
		 * playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
					String newState = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
					// Preparing resets progress and shows the title with the pause button; Playing
					// refreshes all controls, which restarts the progress updates; Paused starts
					// the time blink; Stopped resets progress and clears the title unless it shows
					// no_track. Each change then redraws the rows.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(newState);
					switch (state) {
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
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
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
							if (statusText != null && !statusText.equals(
																		getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					} // switch(state)
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
					// SEEK_POSITION defaults to 0 when absent; progress and time text move
					// together.
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows no_track. A non-empty one is blanked while the service
					// is stopped and the title is not already no_track, so a stop keeps the title
					// area clear.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null &&
									audioService.getState() == AudioService.PlaybackState.Stopped &&
									statusText != null &&
									!statusText.equals(
											getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the track title; a null message leaves
					// it as it is.
					String message = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
	 * Posts itself again every 1000 ms through the seek bar while the service is playing, and
	 * stops once playback stops or the seek bar is gone; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Share builds its text from the service when it has a track, from the activity playlist's
	 * current item otherwise, and falls back to the default color label. The shuffle items leave
	 * handled false, so the superclass also sees them; repeat items count as handled only with a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					// For example a title "Song" with a URL-showing item at URI u gives
					// listening_to("Song") followed by a space and u; a title equal to no_track
					// contributes nothing before the URI.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track))) {
						nowPlaying =
								getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (currentPlaylist != null &&
								   currentPlaylist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying =
							getString(R.string.listening_to,
									ColorUtils.getLabel(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				refreshPlaylistFromManager();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				handled = false;
				break;
		} // switch (item.getItemId())
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The stored preference decides; an absent key gives OFF. The playlist, service and OFF
	 * fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (preferences != null) {
			String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(value);
		}
		if (repeat == null) {
			if (currentPlaylist != null) {
				repeat = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode with key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (preferences != null) {
			String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffle == null) {
			if (currentPlaylist != null) {
				shuffle = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Checks the submenu items that match the stored modes each time the menu is about to show, so
	 * they follow changes made from the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
												? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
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
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the first fully visible row, 0 when none is (NO_POSITION), in this activity's own
	 * preferences, which refreshList reads back to restore the scroll. The playlist's playback
	 * state name and current index go to the same file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Keys match the ones onCreate reads. The dialog's scroll offset is taken from the live view
	 * only while it is showing, and trackInfoItem is saved only while a lookup is pending, so
	 * onCreate reads its absence as no pending lookup.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * All restoring happens in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True only when the service's playlist is the same playlist as the one shown here; it gates
	 * the receivers, the previous and next buttons, the pause button and the seek bar.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && currentPlaylist != null &&
					   currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if a cached file exists for the URI
	private boolean isCacheFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The seek bar is looked up again on every call because onStop drops it. It is enabled only
	 * while the service plays this playlist, with its max set to the duration and the position,
	 * times and title refreshed; progress polling starts if the service is playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int songTotal = audioService.getDuration();
					seekBar.setMax(songTotal);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while this playlist is the service's; the
				// time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingPlaylist()) {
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
	 * Binds to the audio service with a START Intent unless bound or already binding, then
	 * registers the three receivers once each; onStop undoes both. updateControls runs at the end
	 * so the controls match the current state even before a connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev540217.app696646.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio218325.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio218325.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio218325.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Publishes a new playlist with this activity's id, modes and class name to the manager before
	 * asking it to expand from the four resource arrays and save the result to the playlist file;
	 * the spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void refreshPlaylistFromManager() {
		Intent intent = new Intent(
				"com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio218325_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio218325/playlist_696646_540217_218325";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist newList = expander.build();
		Audio218325_PlaylistManager
				.setCurrentPlaylist(newList);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio218325_track_files);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio218325_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio218325_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio218325_track_types);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
				"Audio218325_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved by saveListPosition. A pending refresh plays the first track when the service is
	 * stopped, or paused on another playlist, and is then cleared.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(
								this,
								this,
								this,
								currentPlaylist,
								R.layout.audio_list_row_audio218325));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && currentPlaylist != null && audioService != null) {
				boolean isSynced = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isSynced == false)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then unbinds and
	 * unregisters what onStart set up. The blink is stopped with the time left visible, cached
	 * views are dropped so the next start looks them up again, and the spinner is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio218325_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Expands the refresh item's action view now when the menu exists; otherwise records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner and forgets any request not yet applied.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private PlayerType playerType =
			PlayerType.STREAM;

	/**
	 * Keeps statusText in step with the view so the title survives recreation through the instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reconciles the cache service's entries with the playlist and playback state in a background
	 * task. activity must be set before execute, since doInBackground uses it without a check.
	 * Each loop step checks isCancelled so a cancel from onStop ends the pass early, and the
	 * result tells onPostExecute whether any entry changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio218325 activity;
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean cacheChanged = false;
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				boolean retainMediaFiles = CacheSettings.isCachingEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.currentPlaylist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() is the comparison target
					// for isNowPlaying.
					AudioItem servicePlaying =
							(isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistLength = activity.currentPlaylist.size();
					for (int i = 0; i < playlistLength && isCancelled() == false; i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(servicePlaying);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when caching is off or the file is
								// gone; for example with caching on and the file present the flag
								// stays, with caching off it is cleared.
								if (cacheItem.downloaded
										&& !(retainMediaFiles && activity.isCacheFilePresent(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									cacheChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto-download is on;
								// PLAYING or STREAMING entries that are no longer the current
								// track become STOPPED.
								if (autoCache &&
											cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
										activity.audioCacheService.downloadAudio(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
													cacheState == CacheItem.CacheState.STREAMING) &&
												   (isPlaylistPlaying == false || isNowPlaying == false)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistPlaying && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.audioCacheService.setStatus(
												uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					int playlistLength = activity.currentPlaylist.size();
					for (int i = 0; i < playlistLength && isCancelled() == false; i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(retainMediaFiles && activity.isCacheFilePresent(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			boolean cacheChanged = ((Boolean) o).booleanValue();
			if (isCancelled() == false) {
				if (cacheChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE Intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.SAVE",
				null,
				this,
				Audio218325_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME",
				"Audio218325_playlist.json");
		Audio218325_PlaylistManager
				.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * For an expandable playlist, an EXPANDED manager status triggers a fresh expansion and a
	 * SAVED one reloads the stored file with a one-day age limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status =
					Audio218325_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromManager();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = (24 * 60 * 60 * 1000);
				startPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * A swatchColor of -1 leaves the control bar's background as it is; themeColor goes to
	 * applyColors, where -1 again means the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout whose views onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect the activity adopts the service's playlist when it is the same non-empty
	 * playlist, so both then hold one Playlist object; with an empty or missing service playlist
	 * the activity's own list is handed over instead. A different non-empty playlist in the
	 * service is left as it is. Autoplay is turned off whenever the playlist is handed over or
	 * adopted.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A service that is already paused on this playlist when bound starts the time display
			// blinking.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at this activity's cache file as soon as it connects.
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(
					"Audio218325_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheStore is dropped with the connection.
			cacheStore = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; callers that stop it
	 * set the view visible again because the stop may come during the invisible phase.
	 */
	private BlinkTimer blinkTimer =
			new BlinkTimer(new Runnable() {
				public void run() {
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
}
