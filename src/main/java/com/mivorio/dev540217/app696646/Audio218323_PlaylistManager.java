/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread,
 * one intent at a time, and reports each outcome through broadcasts. onHandleIntent dispatches on
 * the action. LOAD reads a file with Playlist.PlaylistLoader and checks its age. EXPAND rebuilds
 * the static current playlist with tracks from string-array resources, and SAVE writes the current
 * playlist to a file. Each step records its PlaylistStatus in a field and in private
 * SharedPreferences, so static helpers can read progress from any ContextWrapper. Cancellation
 * arrives through onStartCommand on the main thread, which flags the loader, the expander and the
 * service while a job may still be running.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218323_PlaylistManager extends IntentService
{
	/**
	 * Name of the private SharedPreferences file whose "STATUS" key holds the last PlaylistStatus
	 * name, written by setStatus and read by getStatus.
	 */
	private static	final	String		PREFS_NAME					= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager";

	/**
	 * Intent actions handled by onHandleIntent; CANCEL does its work earlier, in onStartCommand.
	 */
	public	static	final	String		ACTION_LOAD					= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.action.LOAD";
	public	static	final	String		ACTION_EXPAND				= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.action.EXPAND";
	public	static	final	String		ACTION_SAVE					= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.action.SAVE";
	public	static	final	String		ACTION_CANCEL				= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.action.CANCEL";
	/**
	 * Boolean extra for EXPAND that saves the result to the filename extra. It is ignored when
	 * that filename is the empty string; a null filename passes this check and then ends in
	 * ERROR_SAVING inside savePlaylist.
	 */
	public	static	final	String		SAVE_AFTER_EXPANDING		= "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry EXTRA_STATUS
	 * with the status name at the time of sending.
	 */
	public	static	final	String		BROADCAST_PLAYLIST_LOADED	= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public	static	final	String		BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public	static	final	String		BROADCAST_PLAYLIST_EXPANDED	= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public	static	final	String		BROADCAST_PLAYLIST_SAVED	= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public	static	final	String		BROADCAST_ERROR				= "com.mivorio.dev540217.app696646.Audio218323.PlaylistManager.broadcast.ERROR";
	public	static	final	String		EXTRA_STATUS				= "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
	public	static	final	String		EXTRA_FILENAME				= "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra for LOAD; zero or a negative value turns off the age check in loadPlaylist.
	 */
	public	static	final	String		EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Int extras naming string-array resources, which are passed to addTracks in the order files,
	 * titles, descriptions, track types.
	 */
	public	static	final	String		EXTRA_FILES_RES_ID			= "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
	public	static	final	String		EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public	static	final	String		EXTRA_TITLES_RES_ID			= "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
	public	static	final	String		EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Playlist id extra, put on EXPANDED broadcasts and on error broadcasts from expansion.
	 */
	public	static	final	String		EXTRA_PLAYLIST_ID			= "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private	volatile	PlaylistStatus		status						= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance: IntentService stops once its queue
	 * is empty, and a later EXPAND or SAVE must still find what LOAD stored.
	 */
	private	static	Playlist			currentPlaylist = null;
	/**
	 * Set by onStartCommand on CANCEL and never reset on this instance, so each later LOAD or
	 * EXPAND it handles reports cancellation; SAVE does not check it.
	 */
	private	volatile	boolean				cancelled					= false;
	/**
	 * Loader and expander of the current job, kept so the main thread can cancel them; they stay
	 * assigned after the job ends.
	 */
	private volatile	Playlist.PlaylistLoader			loader			= null;
	private	volatile	Playlist.PlaylistExpander		expander		= null;

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; when the
     * loader was cancelled, the caller's LOADING status is left as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(Audio218323_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms old gives an age above
					// maxAge, so STALE. A negative age (timestamp in the future) is also stale.
					if (0 < maxAgeMilliSecs && (0 > age || age > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(Audio218323_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status, not an instance field, so callers without a service reference
	 * see what the latest setStatus left; UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	
	/**
	 * Replaces the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio218323_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise a new PlaylistLoader wrapping the playlist does the write, and success
	 * sends BROADCAST_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is set before the loader field is replaced, so onDestroy sees SAVING and
			// leaves this writing loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;
			
			try
			{
				loader.save(Audio218323_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(Audio218323_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(localIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	
	/**
	 * commit writes synchronously, so a getStatus call right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The current status name tells receivers which stage failed; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Audio218323_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename)
			localIntent.putExtra(Audio218323_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(Audio218323_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(localIntent);
	}
	
	
	/**
	 * These helpers compare the persisted status, so a status left by a job that never finished,
	 * such as EXPANDING, keeps them true until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Audio218323_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = Audio218323_PlaylistManager.getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = Audio218323_PlaylistManager.getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	
	public Audio218323_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio218323_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	

	@Override
	public void onDestroy()
	{
		// A pending or running loader is marked CANCELLED unless a save is under way, so an
		// interrupted load stops but a write may finish; a live expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			// LOAD: an empty or missing filename fails at once; otherwise cancellation is checked
			// before any result is published.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation from any source wins over the load result, even a successful
					// one; the current playlist is then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (null != playlist)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist find it.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(localIntent);
							}
						}
						else
						{
							// Reached for STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS lets
							// receivers tell them apart.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND needs a current playlist from a previous LOAD or setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist	currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (null == currentPlaylist)
					{
					}
					else
					{
						Resources resources = getResources();
						if (null == resources)
						{
						}
						else
						{
							// The expander takes the current playlist's id and name and copies its
							// description, link, image URL and author, so the built playlist keeps
							// that metadata.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build because onStartCommand may cancel the expander from
					// the main thread while addTracks runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != playlist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast, and a requested save writes this new playlist.
								Audio218323_PlaylistManager.currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(localIntent);
							}
							
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; savePlaylist handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio218323_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intents reach onHandleIntent one after another, so CANCEL is acted on here before
		// queuing to reach a job that is already running. It still goes to super, and
		// onHandleIntent does nothing with it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
