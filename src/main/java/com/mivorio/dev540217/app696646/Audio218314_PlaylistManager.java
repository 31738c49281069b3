/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress through
 * setStatus, both in the volatile status field and in shared preferences under "STATUS", so the
 * static isLoading, isExpanding and isSaving helpers can read it from any context. Results go out
 * as broadcasts: success broadcasts carry the filename or playlist id, while failures go through
 * broadcastError with the status name. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a load or setCurrentPlaylist call must come
 * first. A cancel intent is acted on in onStartCommand, which sets the cancelled flag and cancels
 * the live loader or expander.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218314_PlaylistManager extends IntentService
{
	/**
	 * Also used as the shared-preferences file name that holds the persisted status.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev540217.app696646.Audio218314.PlaylistManager";

	// Prefix used for the extras passed to and from this service
	private static final String EXTRA_PREFIX = "com.mivorio.dev540217.app696646.PlaylistManager";

	// These are the possible actions we can perform
	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	// These are the possible extras we can pass to this service
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// These are the possible broadcasts sent by this service
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	/**
	 * Static so the playlist stays reachable through getCurrentPlaylist after this service
	 * instance is gone; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; nothing here clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast;
	 * getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in a field so onStartCommand and onDestroy can cancel the work in progress;
	 * savePlaylist also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Audio218314_PlaylistManager()
	{
		super("Audio218314_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller sees an expansion as
	 * busy in both senses.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when the preferences or the key are missing; otherwise maps the stored enum
	 * name, written by setStatus, back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS"))
		{
			savedStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null name leaves the filename extra out of the error broadcast, while an empty
				// name is still sent.
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent locBroadcastIntent = new Intent();
							locBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							locBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced only on a successful load; the status
							// stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;

							locBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(locBroadcastIntent);
						}
					}
					else
					{
						// A null playlist without cancellation means loadPlaylist left STALE,
						// NOT_FOUND or ERROR_LOADING in status, and that name goes in
						// EXTRA_STATUS.
						Intent locBroadcastIntent = new Intent();
						locBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						locBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						locBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						locBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(locBroadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist; with none, it reports ERROR_EXPANDING
				// and stops.
				Playlist playlistToExpand = getCurrentPlaylist();
				Resources resources;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;
				final String savePath;

				String expandedPlaylistId = null;
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null)
				{
					expandedPlaylistId = playlistToExpand.id;

					// Missing resource id extras default to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					savePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes the empty-string test, so a requested save then reaches
					// savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				else if (playlistToExpand != null)
				{
					resources = getResources();
					if (resources != null)
					{
						// Stored in the field before addTracks runs, so a cancel arriving on the
						// main thread can reach it mid-build.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// its description, image, author and link.
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null)
					{
						Intent locBroadcastIntent = new Intent();
						locBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						locBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one, and the broadcast
						// carries its id.
						currentPlaylist = expandedPlaylist;

						locBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(locBroadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast on the same thread, moving status
					// on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, savePath);
					}
				}
				else
				{
					setStatus(status = PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the current playlist to EXTRA_FILENAME; savePlaylist checks both and sets
				// SAVING again itself.
				setStatus(PlaylistStatus.SAVING);

				String savePath = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = getCurrentPlaylist();

				savePlaylist(playlistToSave, savePath);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand, before the queued intents run
			}
		}
	}

	/**
	 * Runs on the main thread for every start request before super queues the intent; the cancel
	 * intent is still queued and handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Flag the cancellation right away, since onHandleIntent only runs after the current work has finished
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving, so a save in progress can finish; an active
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; on cancellation it returns
	 * null without changing the status, and onHandleIntent then reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		long startTime;
		long age;
		Playlist playlistLoaded = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				startTime = System.currentTimeMillis();

				loader.load(this, playlistFilename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: started at 10,000,000 with a timestamp of 9,000,000 gives an age of
				// 1,000,000 ms, below the default 86,400,000, so FRESH; a negative age counts as
				// stale, and a maximum of 0 or less turns the check off.
				age = startTime - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlistLoaded = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(status = PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistLoaded;
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null)
			{
				sharedPrefEditor.putString("STATUS", newStatus.name());
				sharedPrefEditor.commit();
			}
		}
	}

	/**
	 * Validates its inputs, then wraps the playlist in a new loader to write it; it ends with a
	 * SAVED broadcast or an ERROR_SAVING error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String path)
	{
		Intent locBroadcastIntent;

		if (playlistToSave == null || path == null || "".equals(path))
		{
			setStatus(status = PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) return;

		try
		{
			loader.save(this, path);

			setStatus(PlaylistStatus.SAVED);

			locBroadcastIntent = new Intent();
			locBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			locBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			locBroadcastIntent.putExtra(EXTRA_FILENAME, path);
			sendBroadcast(locBroadcastIntent);
		}
		catch (IOException e)
		{
			setStatus(status = PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(path, null);
		}
	}

	/**
	 * Reads the status field, so callers set the status before calling; the filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent locBroadcastIntent;

		locBroadcastIntent = new Intent();
		locBroadcastIntent.setAction(BROADCAST_ERROR);
		locBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		locBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) locBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) locBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(locBroadcastIntent);
	}
}
