/*
 * Runs playlist loading, expansion and saving as queued background work: onHandleIntent picks the
 * branch from the intent's action, does the work through a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander, and reports the outcome as a broadcast. Each step's PlaylistStatus is
 * kept both in a field and in a private SharedPreferences file, so the static getStatus and is...
 * helpers can read it from any ContextWrapper without binding to the service. The loaded or
 * expanded playlist is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand, which runs as they arrive, so
 * they can flag the work already in progress.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles intents one at a time on a single worker thread, so a LOAD,
 * EXPAND or SAVE never overlaps another, while onStartCommand and onDestroy run on the main thread
 * beside them.
 */
public class Audio218279_PlaylistManager extends IntentService
{
	//--------------------------------------------------------------------------
	private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager";
	/**
	 * setStatus writes the status constant's name under this key, and getStatus turns it back into
	 * a constant with PlaylistStatus.valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand and is a
	 * no-op once it reaches the queue.
	 */
	final static String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.EXPAND";
	final static String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.CANCEL";
	final static String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.action.SAVE";

	/**
	 * Extras read from incoming intents; FILENAME, PLAYLIST_ID and STATUS are also put on the
	 * outgoing broadcasts.
	 */
	final static String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when absent, and a value of zero or less
	 * turns the freshness check in loadPlaylist off.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";

	/**
	 * Resource IDs of the string arrays that EXPAND appends as tracks, read with a default of 0.
	 */
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT.
	 */
	final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_ERROR = "com.mivorio.dev540217.app696646.Audio218279.PlaylistManager.broadcast.ERROR";
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * which is why these fields are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a cancel request; LOAD checks it after loading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled = false;

	//--------------------------------------------------------------------------
	public Audio218279_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Audio218279_PlaylistManager.class.getSimpleName());
	}
	
	//--------------------------------------------------------------------------
	private static Playlist currentPlaylist = null;

	//--------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		// Static, so it is shared across service instances and with callers; it is null until a
		// load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	//--------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Mode 0 is MODE_PRIVATE. If the preferences are missing or hold no status, UNKNOWN is
		// returned, and a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs 
				= contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null)
		{
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains(STATUS_KEY))
			{
				statusName = prefs.getString(STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	//--------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// True in either state whose success replaces currentPlaylist.
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	//--------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here because an expansion can end with a save when SAVE_AFTER_EXPANDING
		// is set.
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	//--------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//--------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	//--------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// playlistStore is reused for saving, so it is left alone while status is SAVING; a
		// pending or running load is marked CANCELLED so it can stop.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistStore != null)
				&& (playlistStore.isPending()
						|| playlistStore.isRunning()))
		{
			playlistStore.state 
				= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

	    super.onDestroy();
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    // A null intent is ignored.
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	    		// Set first so that isLoadingOrExpanding reports true for the whole load.
	    		setStatus(PlaylistStatus.LOADING);

	        	// Just parse the Intent's extras
	        	final String filename 
	        			= intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAge 
	        			= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        					24 * 60 * 60 * 1000);
	        	Playlist playlist = null;
	        	
	        	// A null or empty filename skips loading and takes the ERROR_LOADING branch below.
	        	if ((filename != null) && !"".equals(filename))
	        	{
	        		// loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, or
	        		// leaves LOADING if cancelled, and returns a playlist only when FRESH.
	        		playlist = loadPlaylist(filename, maxAge);

	                // A cancel shown by the flag, the loader or the expander counts, and any of
	                // them turns the result into CANCELLED_LOADING.
	                if (!cancelled 
	                		&& ((playlistStore == null)
	                				|| !playlistStore.isCancelled())
	                		&& ((playlistExpander == null)
	                				|| !playlistExpander.isCancelled()))
	                {
		                if (playlist != null)
		                {
		            		if (playlist != null)
		            		{
		                		Intent localIntent 
		                		= new Intent();
		                		localIntent.setAction(ACTION_PLAYLIST_LOADED);
		                		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                		// The static playlist is replaced only on a successful load,
		                		// before receivers are told.
		                		currentPlaylist = playlist;
		                		localIntent.putExtra(EXTRA_FILENAME, filename);
		                		sendBroadcast(localIntent);
		            		}
		                }
		                else
		                {
		            		Intent localIntent 
		            			= new Intent();
		            		localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Carries the status set by loadPlaylist, so receivers can tell STALE,
		            		// NOT_FOUND and ERROR_LOADING apart.
		            		localIntent.putExtra(EXTRA_STATUS, status.name());
		            		localIntent.putExtra(EXTRA_FILENAME, filename);
		            		sendBroadcast(localIntent);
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

	        	// Expand the current playlist using the string array
	        	// resources given in the Intent's extras
				final Playlist currentPlaylist = Audio218279_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
		        	final String currentPlaylistId 
		        			= ((currentPlaylist != null) 
		        					? currentPlaylist.id : null);
		        	Playlist expandedPlaylist = null;

		        	final int filesResId
		        			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId
		        			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId
		        			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId
		        			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename 
					= intent.getStringExtra(EXTRA_FILENAME);
		        	// True only when the extra is set and the filename is not "". A missing (null)
		        	// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
		        	boolean saveAfterExpanding 
		        	= !"".equals(filename)
		        	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		        	
		        	// A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
		        	// with the playlist id and returns without building.
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError((String) null, 
		        				((currentPlaylist != null) 
		        						? currentPlaylist.id : null));
		        		return;
		        	}
		        	else if (currentPlaylist != null)
		        	{
		        		final Resources resources = getResources();
		        		if (resources != null)
		        		{
			        		// The expander starts from the current playlist's id, name and
			        		// metadata, then appends the four parallel string arrays as tracks and
			        		// builds a new playlist.
			        		playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
			        		if (playlistExpander != null)
			        		{
				        		String files[] = resources.getStringArray(filesResId);
				        		String titles[] = resources.getStringArray(titlesResId);
				        		String descriptions[] = resources.getStringArray(descriptionsResId);
				        		String trackTypes[] = resources.getStringArray(trackTypesResId);
				        		playlistExpander.description = currentPlaylist.description;
				        		playlistExpander.copyright = currentPlaylist.copyright;
				        		playlistExpander.author = currentPlaylist.author;
				        		playlistExpander.imageUrl = currentPlaylist.imageUrl;
				        		expandedPlaylist 
				        		= playlistExpander.addTracks(files, titles, 
			        				descriptions, trackTypes).build();
			        		}
		        		}
		        	}
		            
		        	// Cancellation is checked after building, so a cancel during expansion wins
		        	// even if a playlist was produced.
		        	if ((playlistExpander != null)
							&& (playlistExpander.isCancelled()))
					{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError((String) null, currentPlaylistId);
					}
		            else if (expandedPlaylist != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		            	if (expandedPlaylist != null)
		            	{
			        		Intent localIntent 
			        		= new Intent();
			        		localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The static playlist is replaced before the broadcast, so receivers
			        		// that call getCurrentPlaylist see the expanded one.
			        		Audio218279_PlaylistManager.currentPlaylist = expandedPlaylist;
			        		localIntent.putExtra(EXTRA_PLAYLIST_ID, 
			        				expandedPlaylist.id);
			        		sendBroadcast(localIntent);
		            	}

		        		// The save runs on the same worker thread, so status goes EXPANDED, then
		        		// SAVING, then SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding)
						{
		    				savePlaylist(expandedPlaylist, filename);
						}
		            }
		            else
		        	{
		        		// This covers a null Resources and a null build result.
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError((String) null, currentPlaylistId);
		        	}
				}
				else
				{
	        		// With no current playlist there is nothing to expand, so the error carries
	        		// neither a filename nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError((String) null, (String) null);
				}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	    		// Saves whatever the static currentPlaylist holds; savePlaylist reports
	    		// ERROR_SAVING if it is null.
	    		setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, 
	        			intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	    		// Cancelling is handled in onStartCommand()
	        }
	    }
	}

	//--------------------------------------------------------------------------
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
    	Playlist playlist = null;

    	// The loader is stored in the field so onStartCommand and onDestroy can mark it cancelled
    	// while load runs.
    	playlistStore = new Playlist.PlaylistLoader();
    	
    	if (playlistStore != null)
    	{
			// Taken before loading, so the file's age is measured from when the request started.
			final long currentTime = System.currentTimeMillis();
			
    		try
    		{
    			playlistStore.load(this, fileName);
	    		// A cancelled load leaves status at LOADING and returns null; onHandleIntent then
	    		// sees the loader's cancelled state.
	    		if (playlistStore.isCancelled())
	    		{
	    		    // Cancelled
	    		}
	    		else if (playlistStore.hasFailed())
	    		{
	    		    // Failed
	    		    setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		else
	    		{
	    			// Check whether the playlist's lastModifiedTime is
	    			// too old to use
	    			
		            final long lastModifiedTime 
		                    = playlistStore.timestamp;
		            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old,
		            // difference exceeds maxAge and the file is STALE. A timestamp in the future
		            // gives a negative difference, which is also stale.
		            final long difference 
		                    = currentTime - lastModifiedTime;
		            boolean fresh = true;
		            if (maxAge > 0)
		            {
		                fresh = (difference >= 0)
		                && (difference <= maxAge);
		            }
		            
		    		if (!fresh)
		    		{
		        		setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
		    			// The playlist is only built from the loader once the file is known to be
		    			// fresh.
		    			playlist = playlistStore.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		    		}
	    		}
    		}
    		catch (FileNotFoundException e)
    		{
        		// FileNotFoundException is an IOException, so it must be caught first to report
        		// NOT_FOUND rather than ERROR_LOADING.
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
	
	//--------------------------------------------------------------------------
	private void savePlaylist(Playlist currentPlaylist, final String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if ((currentPlaylist != null) 
				&& (filename != null) 
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
    		// Reassigning playlistStore to the saving loader is why onDestroy skips cancelling it
    		// while status is SAVING.
    		playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
        	try
        	{
		    	if (playlistStore != null)
		    	{
	    			playlistStore.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	
					Intent localIntent 
					= new Intent();
					localIntent.setAction(ACTION_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(localIntent);
					// Returning here skips the error report below; an IOException falls through to
					// it.
					return;
	        	}
        	}
        	catch (IOException e)
        	{
	    		e.printStackTrace();
        	}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//--------------------------------------------------------------------------
	private void setStatus(final PlaylistStatus status)
	{
		// commit() writes synchronously, so the static getStatus readers see the new status as
		// soon as this returns.
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
	}

	//--------------------------------------------------------------------------
	private void broadcastError(
			final String filename, 
			final String playlistId)
	{
		Intent localIntent 
		= new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling this, so the broadcast carries the reason for the
		// error.
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
	}

	//--------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each start request arrives, ahead of queued work, so a cancel
		// can reach the load or expansion running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
    		cancelled = true;
    		if (playlistStore != null)
    		{
    			playlistStore.state
    				= Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}

    		// The cancel intent is still passed to super below and queued, where onHandleIntent
    		// ignores it.
    		stopSelf();
		}

	    return super.onStartCommand(intent, flags, startId);
	}

	//--------------------------------------------------------------------------
}
