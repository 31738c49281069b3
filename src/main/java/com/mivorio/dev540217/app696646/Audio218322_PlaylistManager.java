package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread. Status is kept in shared preferences so the
 * static getters can read it without a service instance.
 */
public class Audio218322_PlaylistManager extends IntentService
{
	private static final String PLAYLIST_PREFERENCES_FILENAME="com.mivorio.dev540217.app696646.Audio218322.PlaylistManager";

	private static final String PLAYLIST_PREFERENCES_STATUS		       = "STATUS";

	/**
	 * Action meanings
	 * <ul>
	 * <li>ACTION_LOAD - load a playlist</li>
	 * <li>ACTION_EXPAND - expand the currently loaded playlist</li>
	 * <li>ACTION_SAVE - save the currently loaded playlist</li>
	 * <li>ACTION_CANCEL - cancel all current threads</li>
	 * </ul>
	 */
	public static final String ACTION_LOAD			 = "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND		 = "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE			 = "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL         = "com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME                  = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS			 = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID	 = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast meanings
	 * <ul>
	 * <li>BROADCAST_LOADED - playlist was loaded</li>
	 * <li>BROADCAST_NOT_LOADED - playlist was not loaded</li>
	 * <li>BROADCAST_EXPANDED - playlist was expanded</li>
	 * <li>BROADCAST_SAVED - playlist was saved</li>
	 * </ul>
	 * 
	 * When getting {@link #BROADCAST_LOADED}, {@link #EXTRA_FILENAME} gives the playlist source filename
	 * <p>
	 * In getting {@link #BROADCAST_NOT_LOADED}, {@link #EXTRA_FILENAME} gives the playlist source filename
	 * and {@link #EXTRA_STATUS} gives the playlist loading status when the broadcast was sent
	 * <p>
	 * When getting {@link #BROADCAST_EXPANDED}, {@link #EXTRA_PLAYLIST_ID} gives the playlist ID
	 * <p>
	 * When getting {@link #BROADCAST_SAVED}, {@link #EXTRA_FILENAME} gives the saved filename
	 * <p>
	 * When getting {@link #BROADCAST_ERROR}, {@link #EXTRA_STATUS} gives the playlist loading/expanding/saving status when the broadcast was sent,
	 * and, if one is being expanded or saved, {@link #EXTRA_FILENAME} gives the source or saved filename and/or
	 * {@link #EXTRA_PLAYLIST_ID} gives the playlist ID
	 */
	public static final String BROADCAST_LOADED =
			"com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED =
			"com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED =
			"com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED =
			"com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev540217.app696646.Audio218322.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist outlives this service instance within the process and callers read
	 * it through getPlaylist().
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio218322_PlaylistManager() { super("Audio218322_PlaylistManager"); }

	static Playlist getPlaylist() { return currentPlaylist; }
	static void setPlaylist(Playlist plist) { currentPlaylist=plist; }
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences settings=
				appContext.getSharedPreferences(PLAYLIST_PREFERENCES_FILENAME, ContextWrapper.MODE_PRIVATE);
		if (settings!=null && settings.contains(PLAYLIST_PREFERENCES_STATUS))
			result=PlaylistStatus.valueOf(settings.getString(PLAYLIST_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static boolean isExpanding(ContextWrapper appContext) { return getStatus(appContext)==PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper appContext)
	{
		PlaylistStatus theStatus=getStatus(appContext);
		return theStatus==PlaylistStatus.LOADING || theStatus==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper appContext)
	{
		PlaylistStatus theStatus=getStatus(appContext);
		return theStatus==PlaylistStatus.SAVING || theStatus==PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when stale, not found, failed or cancelled. If the loader fails without throwing,
	 * the status is ERROR_LOADING. If it is cancelled without throwing, the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{
		Playlist result=null;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null)
			try
			{
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				long time=System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A non-positive maximum age means the stored playlist never goes stale
					long age=time-loader.timestamp;
					// Example: time 10,000,000 and timestamp 9,000,000 give age 1,000,000, which
					// is fresh under the one-day default. A timestamp in the future gives a
					// negative age and counts as stale.
					if (maxAgeMsecs>0 && (age<0 || age>maxAgeMsecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
				    	result=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				/* Flag that we attempted to load from the local filesystem but the file
				 * does not exist
				 */
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
	 * error broadcast. The loader field is reused here, so onDestroy sees it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved=false;
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null)
				try
				{
					loader.save(this, filename);
					saved=true;
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcastIntent=new Intent();
					savedBroadcastIntent.setAction(BROADCAST_SAVED);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedBroadcastIntent);
				}
		        catch(IOException e) { e.printStackTrace(); }
		}
		// The status must be set before broadcastError, which copies the current status into the
		// intent.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus() sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus theStatus)
	{
		status=theStatus;
		SharedPreferences settings=
				getSharedPreferences(PLAYLIST_PREFERENCES_FILENAME, ContextWrapper.MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor editor=settings.edit();
			if (editor!=null)
			{
				editor.putString(PLAYLIST_PREFERENCES_STATUS, theStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast reads the status field, so callers set the status first.
	 */
	private void broadcastError(String filenameToUse, String idToUse)
	{
		Intent errorBroadcastIntent=new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameToUse!=null)
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filenameToUse);
		if (idToUse!=null)
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, idToUse);
		sendBroadcast(errorBroadcastIntent);
	}

	@Override public void onCreate()
	{
        super.onCreate();
	}

	@Override public void onDestroy()
	{
		// A loader that is saving is left running while the status is SAVING. Otherwise a load or
		// save is cancelled by setting its state directly.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
		{
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel request stops the running work right away, before it reaches the worker queue
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;
			if (loader!=null)
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null)
				expander.cancel();
			// With no start ID, stopSelf() ends the service, so onDestroy runs and intents still
			// waiting in the queue are not handled.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it. The cancelled flag
		// stays set for the rest of this instance.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent!=null)
		{
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// load playlist from file
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, one day. The int product fits below 2^31.
				long maxAgeMsecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename!=null && !"".equals(filename))
				{
					Playlist playlist=loadPlaylist(filename, maxAgeMsecs);
					// A cancel from any source discards the loaded result and reports
					// CANCELLED_LOADING instead.
					if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()))
					{
		    			// If not stale or failed, broadcast playlist ready
			    		if (playlist!=null)
			    		{
			    			if (playlist!=null)
			    			{
			    				Intent loadedBroadcastIntent=new Intent();
			    				loadedBroadcastIntent.setAction(BROADCAST_LOADED);
			    				loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Stored before broadcasting, so receivers calling getPlaylist()
			    				// get the new playlist.
			    				setPlaylist(playlist);
			    				loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    				sendBroadcast(loadedBroadcastIntent);
			    			}
			    		}
			    		else
			    		{
							Intent notLoadedBroadcastIntent=new Intent();
							notLoadedBroadcastIntent.setAction(BROADCAST_NOT_LOADED);
							notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE or NOT_FOUND, or ERROR_LOADING when the loader failed
							// without throwing.
							notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedBroadcastIntent);
			    		}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=null;
				Playlist currPlaylist=getPlaylist();
				if (currPlaylist!=null)
				{
					// Captured before expanding, so error broadcasts can carry the ID.
					String id=currPlaylist.id;
					boolean saveAfterExpanding=false;
					// All four IDs must be supplied. getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResID=intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResID=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descsResID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so saving can still be requested.
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding=(!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// First, make sure we weren't cancelled before expanding started
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (currPlaylist!=null)
					{
						Resources resources=getResources();
						if (resources!=null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it during
							// expansion.
							expander=new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
							if (expander!=null)
							{
								String[] files=resources.getStringArray(filesResID),
									titles=resources.getStringArray(titlesResID),
									descriptions=resources.getStringArray(descsResID),
									trackTypes=resources.getStringArray(trackTypesResID);
								Playlist.PlaylistExpander theExpander=expander;
								theExpander.author=currPlaylist.author;
								theExpander.imageUrl=currPlaylist.imageUrl;
								theExpander.description=currPlaylist.description;
								theExpander.link=currPlaylist.link;
					            playlist=theExpander
					            	.addTracks(files, titles, descriptions, trackTypes)
					            	.build();
							}
						}
					}
					// Cancellation wins over any result the expander built.
					if (expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
		    		else if (playlist!=null)
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			if (playlist!=null)
		    			{
		    				Intent expandedBroadcastIntent=new Intent();
		    				expandedBroadcastIntent.setAction(BROADCAST_EXPANDED);
		    				expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				setPlaylist(playlist);
		    				expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				sendBroadcast(expandedBroadcastIntent);
		    			}
		    			// Saving runs on the same worker thread after the EXPANDED broadcast. The
		    			// status then moves to SAVING, then to SAVED or ERROR_SAVING.
		    			if (saveAfterExpanding)
		    				savePlaylist(playlist, filename);
		    		}
		    		else
		    		{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
		    		}
				}
				else
				{
					// Expanding needs a playlist already loaded or set. Without one, no ID is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No need to do anything, should already be handled in onStartCommand()
			}
		}
	}
}
