/*
 * Shows the activity's audio playlist as a scrolling list with transport buttons, a seek bar and
 * shuffle and repeat toggles. Playback runs in a bound AudioService, which receives action intents
 * through startService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded from or expanded into a JSON file by Audio218277_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist for the adapter and the service.
 * Shuffle and repeat choices live in a shared preferences file and are copied into both the
 * activity's and the service's playlist. Each row's context menu leads to track-info dialogs
 * filled by background tasks, sharing, cache actions, and a permission chain that ends in
 * SetRingtoneService, while the service binding and three receivers are set up in onStart and
 * released in onStop.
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
 * Receives clicks from the play, pause, previous, next, shuffle and repeat buttons wired in
 * onCreate, and implements PlaylistAdapter's row-click and row context-menu callbacks, passing
 * itself to the adapter in refreshPlaylistView.
 */
public class Audio218277 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent named
	 * material can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Taken from the binder in serviceConnection and set back to null in onDestroy. It stays null
	 * until the bind completes, so the code below either checks it first or works without it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Assigned in cacheConnection.onServiceConnected. Where it is null, the context-menu cache
	 * actions send start intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;
	private CacheConnection cacheTracker;
	// Request code and track index of the pending ringtone request
	private int pendingPermissionRequest = -1;
	/**
	 * Both fields hold -1 when nothing is pending and are reset together. onActivityResult resumes
	 * a request only when both are set, and onRequestPermissionsResult reads the track index from
	 * pendingPermissionType.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint for play, pause, previous and next, the time and title text, and an active shuffle or
	 * repeat icon; applyThemeColors replaces this default.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat icons in their off state. applyThemeColors first sets it
	 * equal to accentColor, then derives it from the settings theme when one is set.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection arrives, and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Remembers a request to spin the refresh item that was made before the options menu existed.
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * These flags gate both the context-menu entries and their handlers. With these defaults,
	 * share is the only one of the ringtone, notification, alarm and share entries that is
	 * offered.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private AudioCacheStateTask cacheStateTask;
	/**
	 * Created on the thread that builds the activity, so Runnables posted from track-info
	 * callbacks run on that thread and may change dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	int appNameId = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatchColor of -1 means no swatch, so the previous toolbarColor and control-bar background
	 * stay. actionBarBgColor is passed on unchanged, and -1 there makes applyThemeColors fall back
	 * to the settings theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarBgColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(actionBarBgColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Picks accentColor from actionBarBgColor, or from the foreground color of the toolbar_theme
	 * in settings when it is -1, then tints each control view that is present. Example: with -1
	 * and no theme attribute (id 0), accentColor keeps its earlier value, which on the first call
	 * is the field default.
	 */
	private void applyThemeColors(int actionBarBgColor) {
		// Set color used for play/pause buttons and track title, including custom colors from settings
		if (actionBarBgColor == -1) {
			int settingsThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (settingsThemeId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, settingsThemeId));
			}
		}
		else accentColor = actionBarBgColor;
		iconColor = accentColor;
		// Also apply settings color for indicator (shuffle/repeat) icons
		int settingsThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// iconColor is reset to accentColor first, so without a settings theme the off-state mode
		// icons use the same tint as everything else.
		if (settingsThemeId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, settingsThemeId), accentColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(accentColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(accentColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		// The mode icons go through updateShuffleIcon and updateRepeatIcon because their tint
		// depends on the current mode, which decides between accentColor and iconColor.
		if (shuffleIndicator != null) updateShuffleIcon(getShuffleMode());
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) updateRepeatIcon(getRepeatMode());
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218277_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Permission request codes
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	/**
	 * Dialog ids for showDialog and onCreateDialog. They are separate from the permission request
	 * codes above, so sharing the values 2 and 3 with NOTIFICATION_SOUND and ALARM_SOUND causes no
	 * clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Phase of the paused-time blink, flipped by blinkRunner on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Resolves the repeat mode from the activity's shared preferences file, with OFF as the
	 * default name. valueOf either returns a constant or throws, so result is null only when no
	 * preferences object comes back, and that is the only case that reaches the playlist and
	 * service fallback. A stored name that is not a RepeatMode constant throws
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); // Default to off if there's no preference
			result = Playlist.RepeatMode.valueOf(modeName);
		}
		if (result == null) {
			// Fall back to the playlist or the service
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				}
				else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	/**
	 * Resolves the shuffle mode the same way as getRepeatMode, from the PLAYLIST_MODE key with
	 * SEQUENTIAL as the default; setShuffleMode writes that key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); // Default to off if there's no preference
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (result == null) {
			// Fall back to the playlist or the service
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				}
				else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Writes the track-info dialog state, the refresh flags and the status line under keys that
	 * onCreate reads back. Renaming a key on only one side silently loses that value when the
	 * activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			// If we're waiting to get track info, make sure we can re-establish that info when the
			// activity is reloaded.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		// The failed-stream uri is carried over so a recreated activity does not retry that
		// stream's info straight away.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown. Otherwise
		// nothing is stored, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Store where the user's scrolled to
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	/**
	 * Both the cancel and OK paths clear showingTrackInfo, so onPrepareDialog stops filling the
	 * view and onSaveInstanceState stops recording a scroll position.
	 */
	Dialog.OnCancelListener trackInfoOnCancelListener = new Dialog.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			showingTrackInfo = false;
		}
	};

	Dialog.OnClickListener trackInfoOnClickListener = new Dialog.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			showingTrackInfo = false;
		}
	};

	/**
	 * Builds each managed dialog once per id. The info dialog's content is filled in
	 * onPrepareDialog each time it is shown, and removeDialog forces a fresh build on the next
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, trackInfoOnClickListener).setOnCancelListener(trackInfoOnCancelListener).create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				// Display "busy" dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the busy dialog cancels the pending fetch and clears the pending item
				// so it is not saved and restarted on recreation; this only happens when a task
				// exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the task that is getting the track info
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be visible; showTrackInfo sets it, and either dialog
	 * listener clears it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Values the info dialog displays; each one is saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Uri of the last stream whose track info could not be read
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable so a recreated activity still
	 * knows which track it was fetching.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Task behind the busy dialog; it is cancelled when that dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Fills dialogs just before each display. The info dialog shows the stored strings and hides
	 * each heading, divider and text trio whose value is null or empty. The busy dialog starts the
	 * fetch for pendingInfoItem, and the result arrives through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					// In general, don't show sections that are blank
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is posted so it applies after the dialog
							// lays out its text. It is only attempted when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				// Get info into the dialog
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					// Live streams are fetched only while hasNewHtml is true. Once a fetch for a
					// uri has returned null, lastBadHtml holds that uri, and later requests for it
					// show empty info at once without starting a task.
					if (item.type.isLiveStream()) {
						// See if we should try to get new track info
						if (hasNewHtml(item.uri)) {
							pendingInfoItem = item;
							AudioLoader.ResultListener listener = new AudioLoader.ResultListener() {
								@Override
								public void onResult(TrackMetadata metadata) {
									if (metadata == null) {
										// Recording the uri here is what sends the next request
										// for the same stream down the empty-info branch.
										lastBadHtml = item.uri;
										metadata = TrackMetadata.empty();
									}
									showTrackInfo(item, metadata);
								}
							};
							AudioLoader task = new AudioLoader(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingInfoItem = item;
						AudioLoader.ResultListener listener = new AudioLoader.ResultListener() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
							}
						};
						// Bundled assets are opened as file descriptors relative to the playlist
						// folder. Example: folder music and uri a.mp3 open music/a.mp3, while a
						// null or empty folder opens the uri as given.
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							pendingInfoTask = task;
							try {
								String filePath = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									filePath = assetFolder + "/" + filePath;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingInfoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item to fetch, a posted Runnable removes the busy dialog after this
					// prepare call returns, rather than from inside it.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Derives the info-dialog strings from the item and its metadata. Metadata that is non-null
	 * and not the same reference TrackMetadata.empty() returns adds the song title after a blank
	 * line and builds five lines of status, listeners, peak, maximum and bitrate; otherwise only
	 * the item title is used. Example: item Radio One with song Tune gives Radio One, two line
	 * separators, then Tune.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so those sections stay hidden in the info
		// dialog; only the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Common completion point of the fetch paths in onPrepareDialog. The pending state is cleared
	 * at once, then the dialog swap is posted to the handler: remove the busy dialog, fill the
	 * fields, scroll to the top and show the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null uri other than the last one whose info failed. While lastBadHtml is
	 * still null, every non-null uri counts as new.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the service gives for that uri.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Non-null only while the refresh item is in the current menu. startRefreshSpin and
	 * stopRefreshSpin act on it, and otherwise fall back to startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Depending on showShareAction, the share item is either forced into the toolbar or removed.
	 * The refresh item stays only when needRefreshAction is set, and a spin requested before the
	 * menu existed starts here once the item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		MenuItem shareItem;
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshSpin();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, ticks the submenu entry that matches the mode from preferences.
	 * Example: ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL
	 * checks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubmenu != null) {
				int shuffleFieldId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) shuffleFieldId = R.id.shuffle_mode_off;
				else shuffleFieldId = R.id.shuffle_mode_on;
				MenuItem shuffleField = shuffleModeSubmenu.findItem(shuffleFieldId);
				if (shuffleField != null) {
					shuffleField.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubmenu != null) {
				int repeatItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatField = repeatModeSubmenu.findItem(repeatItemId);
				if (repeatField != null) {
					repeatField.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns handled, or else defers to the superclass. The shuffle entries change the mode but
	 * report false, so the superclass also sees them. The repeat entries are handled only when a
	 * playlist exists and otherwise leave the mode unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share text prefers the service's now-playing text, skipping it when it equals
				// the no_track string, and appends the track uri when the item shows its url.
				// Example: text Tune with a url item gives listening_to filled with Tune, a space,
				// then the uri. Without a service track it falls back to the playlist's current
				// item, and then to the app label.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameId));
				Intent nowPlayingIntent = new Intent(android.content.Intent.ACTION_SEND);
				nowPlayingIntent.setType("text/plain");
				nowPlayingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(nowPlayingIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Refresh stores the scroll position and playback state first, then asks the manager
			// to rebuild the playlist. expandPlaylist starts the spinner, and PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status stops it.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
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
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// This entry only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Encodes the action in the group id and the row position in the item id;
	 * onContextItemSelected reads both back. The info entry (group 6) is added only when the row
	 * has an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// See whether there is a track title
			AudioItem currentTrack = playlist.getItem(position);
			if (currentTrack != null) {
				menu.setHeaderTitle(currentTrack.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (allowNotificationSound) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu and uses the item id as the
	 * playlist index. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm share one chain. With write-settings access the
				// storage-permission step runs next; otherwise the write-settings screen is
				// offered first, and onActivityResult resumes the chain.
				case 1:
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(RINGTONE, index);
						}
						else requestWriteSettingsFor(RINGTONE, index);
					}
					handled = true;
					break;
				case 2:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(NOTIFICATION_SOUND, index);
						}
						else requestWriteSettingsFor(NOTIFICATION_SOUND, index);
					}
					handled = true;
					break;
				case 3:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(ALARM_SOUND, index);
						}
						else requestWriteSettingsFor(ALARM_SOUND, index);
					}
					handled = true;
					break;
				case 4:
					if (allowShare) {
						Intent nowPlayingIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameId));
								nowPlayingIntent = new Intent(android.content.Intent.ACTION_SEND);
								nowPlayingIntent.setType("text/plain");
								nowPlayingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (nowPlayingIntent != null) startActivity(nowPlayingIntent);
					}
					handled = true;
					break;
				// Track info only records the item and shows the busy dialog; onPrepareDialog
				// starts the matching fetch.
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingInfoItem = selectedItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				// Groups 11 and 12 queue a download of a downloadable, non-live item and differ
				// only in the third argument and the AUTOPLAY extra, true versus false. Without a
				// bound cache service, the request goes out as a start intent.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(selectedItem.uri, false, true);
							}
							else {
								// Use an intent to tell the service about the request
								Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadAudio(selectedItem.uri, false, false);
							}
							else {
								// Use an intent to tell the service about the request
								Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the row's track.
				case 14:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean stopping = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (stopping) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(audioIntent);
						}
					}
					handled = true;
					break;
				// Restart resets the cached size of the row's uri to 0 when the cache service is
				// bound. For the current track of the service's playlist it also seeks to 0. The
				// list is redrawn only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean sameAsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (sameAsPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(index), 0);
							}
							updated = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(index), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				// Delete removes the cached copy, either directly or through a DELETE intent when
				// the cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								// Use an intent to tell the service about the request
								Intent cacheIntent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", selectedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops rescheduling once
	 * it does not. A position of -1 shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Play hands the activity's playlist to the service and asks it to start at the playlist's
	 * current index, or at 0 when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int currentTrack;
					if (playlist != null) currentTrack = playlist.getCurrentIndex();
					else currentTrack = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", currentTrack);
					audioIntent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next only reach the player when the service holds this playlist.
				// Otherwise they move the playlist's cursor and redraw the list without starting
				// playback.
				boolean playingThisPlaylist = isPlayingThisPlaylist();
				if (playingThisPlaylist) {
					Intent audioIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				boolean playingThisPlaylist = isPlayingThisPlaylist();
				if (playingThisPlaylist) {
					Intent audioIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
				// announces each step in a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default: break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
	 * playlist. The service list is shuffled only when its order differs from the activity's, so a
	 * list that already matches is not reordered again. The choice is then shown, committed
	 * synchronously to PLAYLIST_MODE, and announced when toastText is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist serviceCurrentPlaylist = null;
		if (audioService != null) serviceCurrentPlaylist = audioService.getPlaylist();
		if (serviceCurrentPlaylist != null) {
			serviceCurrentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceCurrentPlaylist.hasSameOrder(playlist)) {
						serviceCurrentPlaylist.shuffle();
					}
				}
				else {
					serviceCurrentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Sets the mode on the service and on the activity's playlist without reordering, then updates
	 * the icon, commits REPEAT_MODE and shows toastText when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any other
	 * mode reset the drawable and tint it with iconColor, so the two states differ in color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
	 * accentColor, while OFF and any other mode use iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Redraws both mode icons from preferences after a connection or playlist change.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * On connect, keeps the service reference, refreshes the seek bar and resumes the pause blink
	 * if the service is paused on this playlist. It then reconciles the playlists before redrawing
	 * the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinkRunner != null) blinkRunner.start();
			}
			// If there is already a playlist, force it into the service
			if (playlist != null && audioService != null) {
				Playlist restoreList = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, the activity
				// adopts the service's instance so both refer to one object, and the adapter
				// follows. A non-empty different playlist is left alone. If the service has no
				// playlist or an empty one, the activity's playlist is pushed in.
				if (restoreList != null && restoreList.size() != 0) {
					if (playlist.isSamePlaylist(restoreList)) {
						playlist = restoreList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(restoreList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// refreshPending plays the first track once the service is known, then is cleared.
				if (refreshPending) {
					playTrack(0);
					// This is just a trigger. It needs to be undone.
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at this activity's cache record file as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("Audio218277_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheTracker = null;
		}
	};

	/**
	 * True when the service holds the same playlist as the activity, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) this returns true without asking the system.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the which argument. Back
	 * presses and outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Storage step of the ringtone chain. It records the request code and track index, then runs
	 * setAsRingtone at once when storage write access is already held. Otherwise it requests the
	 * permission, showing the rationale dialog first when the system asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionFor(int requestCode, int type) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We should show a dialog explaining which permission we need
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener storagePermissionListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field at click time, so the request code is the one
								// recorded when the dialog opened.
								ActivityCompat.requestPermissions(Audio218277.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener storagePermissionCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), storagePermissionListener, storagePermissionCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// We can do it now. Just execute the pending action as if the permission had been granted.
			switch (requestCode) {
				case RINGTONE:
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND:
					setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND:
					setAsRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
				default: break;
			}
			// Clear pending action
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * First step when settings cannot be written. It records the request and offers the system's
	 * write-settings screen for this package; the answer comes back through onActivityResult with
	 * WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsFor(int requestCode, int type) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = type;
		DialogInterface.OnClickListener writeSettingsListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), writeSettingsListener, writeSettingsCancelListener);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not
	 * a live stream, and, for a plain ringtone, a device with telephony. When all of them pass,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; each
	 * failure shows a toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", selectedItem);
						ringtoneIntent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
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
	 * Maps a RingtoneManager type to its label for toasts and throws for any other value. The
	 * callers in this class pass only the three types below.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * The result code is not consulted; write access is checked again directly. When access now
	 * exists, the stored request re-enters requestStoragePermissionFor at the storage step.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				// Launch any waiting operation, just as though we had been granted permission
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else {
				// Clear pending action
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Here pendingPermissionType carries the track index. The pending pair is cleared on every
	 * path, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, and restores saved dialog and refresh
	 * state before obtaining a playlist. An expandable playlist is requested from the manager
	 * service, whose broadcast delivers it later; a plain one is built from the resource arrays
	 * and shown at once. When the manager is already loading, no new request is made, and only the
	 * flags and the spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218277_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// Specify which layout resource to use
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID (-1) lets the inflated layout's root keep the id from its own layout instead
			// of taking one from the stub.
			musicControlsStub.setInflatedId(-1);
			// Actually inflate the layout
			View inflated = musicControlsStub.inflate();
			if (inflated == null) musicControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showLogo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Waiting for track info counts the same as showing it
			showLogo = pendingInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status line goes straight into the title view.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		if (!Audio218277_PlaylistManager.isLoading(this)) {
			// Is this playlist refreshable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218277_track_types, R.array.Audio218277_track_files);
			if (playlistExpandable) {
				// For example, with no track info shown or pending, the saved file is accepted
				// only if it is at most 86400000 ms, one day, old.
				needRefreshAction = true;
				// Keep the saved file regardless of age while track info is shown or pending
				loadPlaylist(!showingTrackInfo && !showLogo ? 86400000L : 0L);
			}
			else {
				// Expand it now and make it available to the adapter
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id string matches the one expandPlaylist uses on the expandable path.
				expander.playlistId = "Audio218277/playlist_696646_540217_218277";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio218277_track_files, R.array.Audio218277_track_titles, R.array.Audio218277_track_descriptions, R.array.Audio218277_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The modes come from preferences, so a freshly built playlist starts with the
				// user's last choices.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// The flags are recomputed only on a fresh start; after recreation the saved values
			// already hold them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218277_track_types, R.array.Audio218277_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio218277_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Applies the settings theme colors now; onToolbarSwatchReady may repaint later with
		// swatch colors.
		applyThemeColors(-1);
	}

	private boolean playlistExpandable;
	// Set when a track should start playing as soon as the playlist is available
	private boolean refreshPending;
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge. The answer
	 * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.LOAD", null, this, Audio218277_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218277_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Writes to the same file name that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.SAVE", null, this, Audio218277_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218277_playlist.json");
		// Hand the playlist to the manager before the save starts
		Audio218277_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the service to newPlaylist while keeping its current track. If the service's playlist
	 * equals the activity's, only the playback state is copied. If it differs and is not the same
	 * playlist, the method returns without touching the service. Otherwise the service's index is
	 * reused when it still points at the service's current item; if not, the item is looked up
	 * with indexOf, then indexOfUri. Example: b.mp3 plays at index 4 and the new list has it at 2,
	 * so index 2 is set.
	 */
	private void replaceCurrentPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginTransfer();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean retainingConfiguration;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Drops any pending track-info fetch and the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * On returning after onStop, an expandable playlist re-syncs with the manager: an EXPANDED
	 * status expands again, and a SAVED status reloads the file if it is at most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio218277_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Saves the list's scroll position and playback state on every pause, so refreshPlaylistView
	 * can restore the row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfiguration = false;
	}

	/**
	 * Uses the activity's private preferences, not the mode file. It stores the first fully
	 * visible row, or 0 when there is none, together with the playlist's playback state name and
	 * current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == -1) offset = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", offset);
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
	 * Last title text shown, saved and restored so the status line survives recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Binds to the audio service unless it is bound or a bind is already pending, and registers
	 * each receiver once; onStop nulls them so they are registered again here next time. If the
	 * service is not yet connected, updateSeekBar only disables the bar, and onServiceConnected
	 * calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent service = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
			audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneServiceFilter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceFilter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
			setRingtoneServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, setRingtoneServiceFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
		}
		updateSeekBar();
	}

	/**
	 * Cached view lookups. onStop drops seekBar so the old view is not held, and updateSeekBar
	 * looks it up again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts only while the service holds this playlist, so broadcasts about other playlists leave
	 * these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (playingThisPlaylist) {
				if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
					String stateChange = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
					// The state extra must be the name of a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState stateChangeEnum = AudioService.PlaybackState.valueOf(stateChange);
					switch (stateChangeEnum) {
						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayButtons(true);
							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						// Stopped resets the progress and the current time but keeps the total
						// time. It also clears the title unless the title already shows the
						// no_track text.
						case Stopped:
							// Reset the seek bar and current time but not total time.
							if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
							break;
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts blinking the current time; the other states stop the blink
						// and leave the view visible.
						case Paused:
							updatePlayButtons(false);
							if (blinkRunner != null) blinkRunner.start();
							break;
						default:
							break;
					}
					// Redraws the rows after every state change so they reflect the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string. While the service is stopped and the
					// title shows something other than no_track, incoming text is blanked instead,
					// so a stop does not bring a title back.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. The blink can stop on
	 * the invisible phase, so each place that stops it also sets the view visible again.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggle the current time to make it blink
			if (currentTimeView != null) {
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaylistState. A pending refresh plays track 0 when the service is
	 * stopped, or paused on another playlist, and is cleared either way.
	 */
	void refreshPlaylistView() {
		// Set up the user interface. It's a RecyclerView that displays the scrolling items.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218277);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Apply track offset
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int offset = preferences.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(offset);
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean thisIsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && thisIsCurrentList == false)) {
					playTrack(0);
				}
				// This is just a trigger. It needs to be undone.
				refreshPending = false;
			}
		}
	}

	/**
	 * Sets the playlist's current index first so the service starts from it. Nothing is sent when
	 * the adapter has no item at that index or the service is not connected. Clearing
	 * trackTitleView makes the next updateSeekBar set the title from the service, and without a
	 * live binding the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);
			trackTitleView = null;
			if (serviceBound == false) {
				bindRequested = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Enables and fills the seek bar only when the service holds this playlist. Max and position
	 * use the service's units, which TimeFormatter renders, and -1 for either shows 0:00. The
	 * title is set from the service only when trackTitleView is null, and seekUpdater starts when
	 * the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) setTotalTimeText(TimeFormatter.format(totalDuration));
					else setTotalTimeText("0:00");
					if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// When the service is connected, dragging the thumb updates the time text, and it
				// seeks the player only while the service still holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Update the player only if we're allowed to control it.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-uri records with the playlist and
	 * the player, returning Boolean true when any record changed. Its activity field must be
	 * assigned before execute. Each loop checks isCancelled between items, so the cancel in onStop
	 * stops it partway through.
	 */
	final class AudioCacheStateTask extends AsyncTask {
		Audio218277 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentItem is AudioItem.empty() when the service holds another playlist,
					// and isRequested is computed against that item.
					boolean thisIsCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = thisIsCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistItemCount = activity.playlist.size();
					updated = false;
					for (int i = 0; i < playlistItemCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isRequested = playlistItem.isSameAs(currentItem);
							// Cached records are corrected first. A queued record is downloaded
							// when auto-download is on, and a PLAYING or STREAMING record that is
							// not the requested item of this playlist is set to STOPPED.
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded file that is no longer usable is no longer downloaded
								if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.downloadAudio(playlistItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!thisIsCurrentList || !isRequested)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The requested item then takes the player's state: STREAMING or
							// PLAYING while playing, depending on isStreaming, or PAUSED. A
							// stopped player leaves the record as it is.
							if (thisIsCurrentList && isRequested) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Audio service does not exist
					int playlistItemCount = activity.playlist.size();
					updated = false;
					for (int i = 0; i < playlistItemCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cachingEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A negative index, such as -1, is ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private TextView trackTitleView;
	/**
	 * statusText is updated even when there is no view, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String timeCode) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeCode);
	}

	private void setTotalTimeText(String timeCode) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeCode);
	}

	/**
	 * Releases everything onStart acquired. The playlist file is saved first unless a save is
	 * already running. The connection is unbound whenever a bind was at least requested, because
	 * bindService registered it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Another activity instance might be running the save at the moment
			if (!Audio218277_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		if (cacheStateTask != null) {
			// Stop touching the cache service and adapter.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops the blink and leaves the time visible, so it is not hidden when the activity
		// returns.
		if (blinkRunner != null) blinkRunner.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		// Don't hold references to these or they will cause memory leaks
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * Shows pause only when the service is playing this playlist. Example: isPlaying is true but
	 * the service holds a different playlist, so play is visible and pause is gone.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the name audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns manager broadcasts into playlist changes; PLAYLIST_SAVED needs no handling here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, because it compares the service's list with
				// the old playlist. A service with no playlist counts as being on this one.
				boolean onThisPlaylist = false;
				if (audioService != null) {
					Playlist currentServicePlaylist = audioService.getPlaylist();
					if (currentServicePlaylist == null || currentServicePlaylist.isSamePlaylist(playlist)) {
						onThisPlaylist = true;
					}
				}
				// The modes from preferences override whatever the loaded file stored.
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode s = getShuffleMode();
				Playlist loadedPlaylist = Audio218277_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;
					replaceCurrentPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back after the modes have been applied.
					savePlaylistFile();
					if (onThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					boolean playingThisPlaylist = isPlayingThisPlaylist();
					if (playingThisPlaylist && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from resources, and the
				// manager is asked to save the result.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, without the extra save and the seek bar refresh.
				// The spinner stops whether or not a playlist arrived.
				boolean onThisPlaylist = false;
				if (audioService != null) {
					Playlist currentServicePlaylist = audioService.getPlaylist();
					if (currentServicePlaylist == null || currentServicePlaylist.isSamePlaylist(playlist)) {
						onThisPlaylist = true;
					}
				}
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode s = getShuffleMode();
				Playlist loadedPlaylist = Audio218277_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;
					replaceCurrentPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (onThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpin();
			}
			else if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// A status extra that is not the name of a PlaylistStatus constant is ignored.
					// Only ERROR_EXPANDING needs handling, because it leaves the refresh spinner
					// running.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusString);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * Collapses the refresh item's action view if the menu exists, and drops any spin request
	 * still waiting for the menu.
	 */
	void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * When there is no menu yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays in the manager service. The seed
	 * playlist, carrying id, modes and class name, goes through the static setter, while the
	 * intent carries only resource ids and the file name. SAVE_AFTER_EXPANDING asks the manager to
	 * store the result, and PLAYLIST_EXPANDED delivers it back.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218277_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio218277/playlist_696646_540217_218277";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio218277_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218277_track_files);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218277_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218277_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218277_track_types);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", "Audio218277_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	private Toast toast = null;
	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
	 * another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text for a track. A titled track gets whichever of artist, album and year are
	 * present, in parentheses and comma-separated, plus the uri when the track shows its url; an
	 * untitled track uses the uri alone. Example: title Tune, artist Ann and year 1999 give Tune
	 * (Ann, 1999), which is then wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				nowPlaying = track.title;
				boolean hasArtist = (track.artist != null && track.artist.length() > 0);
				boolean hasAlbum = (track.album != null && track.album.length() > 0);
				boolean hasYear = (track.year != null && track.year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += track.artist;
						if (hasAlbum) nowPlaying += ", " + track.album;
						if (hasYear) nowPlaying += ", " + track.year;
					}
					else {
						if (hasAlbum) {
							nowPlaying += track.album;
							if (hasYear) nowPlaying += ", " + track.year;
						}
						else if (hasYear) {
							nowPlaying += track.year;
						}
					}
					nowPlaying += ")";
				}
				if (track.showsUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}
			}
			else if (track.uri != null && track.uri.length() > 0) {
				nowPlaying = track.uri;
			}
		}
		// A non-empty result is wrapped in the listening_to string. An empty one stays empty.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
}
