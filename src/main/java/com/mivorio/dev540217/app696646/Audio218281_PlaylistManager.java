package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app696646.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app696646.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app696646.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Each step's status is written to SharedPreferences, so the static getters can read it from any
 * component.
 */
public class Audio218281_PlaylistManager extends IntentService
{
	
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty.
	 * EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written from onStartCommand on the main thread while onHandleIntent runs on the worker
	 * thread. Once set, it stays true for this instance.
	 */
	private volatile boolean cancelled = false; // Has an operation been cancelled?
	
	/**
	 * Replaced by every load and save, and read and cancelled from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	public Audio218281_PlaylistManager()
	{
		super("Audio218281_PlaylistManager");
	}

	/**
	 * Get the status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// With no stored value the result is UNKNOWN. A stored value is always a constant name
		// written by setStatus, so valueOf can parse it.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences mgrState = context.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager", Context.MODE_PRIVATE);
		if (mgrState != null && mgrState.contains("STATUS"))
		{
			String statusStr = mgrState.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		
		return result;
	}

	/**
	 * See if the PlaylistManager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if the PlaylistManager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if the PlaylistManager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Broadcast an error message
	 */
	private void broadcastError(String filename, String newPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		
		// add the status
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
		
		// add the filename, if specified
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
		}
		
		// add the expanded playlist id, if specified
		if (newPlaylistId != null)
		{
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
		}
		
		// send the broadcast
		sendBroadcast(intent);
	}

	/**
	 * Expand a playlist
	 * 
	 * @param originalPlaylist		the playlist to expand
	 * @param filesResId			the resId for a string array of audio files
	 * @param titlesResId			the resId for a string array of track titles
	 * @param descriptionsResId		the resId for a string array of track descriptions
	 * @param trackTypesResId		the resId for a string array of track types
	 */
	private Playlist expand(Playlist originalPlaylist, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId)
	{
		Playlist newPlaylist = null;

		// make sure the current playlist has been set
		if (originalPlaylist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// create a new expander
				expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// set global track types
					expander.trackType = originalPlaylist.trackType;
					
					// set global base URL
					expander.baseUrl = originalPlaylist.baseUrl;
					
					// set global prefix
					expander.prefix = originalPlaylist.prefix;
					
					// set global extension
					expander.extension = originalPlaylist.extension;
					
					// do the expansion
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Loads a playlist
	 * @param filename
	 * @param maxAgeMillis - maximum age of a fresh playlist; if a playlist is older than maxAgeMillis milliseconds, it is considered stale
	 * @return a populated playlist, or null if it is stale, could not be loaded or the loader was stopped
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// see if the loader was killed
				if (loader.isCancelled()) return null;
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// A maxAgeMillis of zero or less accepts any age. A timestamp in the future gives
				// a negative age and counts as stale. With the 24-hour default, a file written 25
				// hours ago is STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					// Playlist file is too old; return no playlist
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// assemble the playlist
					result = loader.getPlaylist(this);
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
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return result;
	}
	
	/**
	 * Saves a playlist
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast below.
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			// set the status
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast the fact that the playlist was saved
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				
				// store the filename in the playlist
				intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
						
				sendBroadcast(intent);
				// Return skips the error path; an IOException falls through to it.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences mgrState = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager", Context.MODE_PRIVATE);
		if (mgrState != null)
		{
			// commit is synchronous, so the new status is on disk before any broadcast that
			// follows. A receiver calling getStatus then sees the value that matches the
			// broadcast.
			SharedPreferences.Editor editor = mgrState.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				
				// commit the edit right away
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// get the path
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				// Default max age is 86,400,000 ms (24 hours).
				final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, because CANCEL arrives on the main
					// thread during the read. A playlist loaded before the cancel is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// broadcast the fact that the playlist was loaded
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory("android.intent.category.DEFAULT");
								
								// set the current playlist
								currentPlaylist = playlist;
								
								// store the filename in the playlist
								broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
										
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// notify the receiver that the playlist couldn't be loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							
							// add the status
							broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
							
							// add the filename
							broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
							
							// send the broadcast
							sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The local holds the same playlist as the static field.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// Captured before expanding, so error broadcasts carry the id of the playlist
					// that was being expanded.
					String newPlaylistId = currentPlaylist.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// filename is optional
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
					
					// see if the expanded playlist should be saved
					// by default, don't save it
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// expand the playlist
					Playlist newPlaylist = null;
					
					// The shared cancelled flag is checked before expanding; the expander's own
					// flag is checked afterwards.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						newPlaylist = expand(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					
					// Checked before newPlaylist, so a result from a cancelled expansion is never
					// made current or broadcast.
					if (expander != null && expander.isCancelled())
					{
						// report that the expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast the fact that the playlist was expanded
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							
							// make the expanded playlist the current playlist
							setCurrentPlaylist(newPlaylist);
							
							// store the expanded playlist id
							broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
									
							sendBroadcast(broadcast);
						}
						
						// if filename was specified, save the expanded playlist into that file
						if (savePlaylist)
						{
							// Runs after EXPANDED is broadcast; savePlaylist then moves the status
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if ("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The loader is left running while a save is in progress; anything still loading or expanding
	 * is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// stop the loader, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = LoaderState.CANCELLED;
		
		// cancel the expander if it is still working
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}

	// cancel the current operation, if it's requested
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218281.PlaylistManager.action.CANCEL".equals(action))
			{
				// set this to true to make sure the operation is cancelled while
				// storing the loader/expander
				cancelled  = true;
				// The flag is set first, so onHandleIntent also sees the cancel when its loader or
				// expander has not been created yet.
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// stop the service
				stopSelf();
			}
		}
		// The CANCEL intent also goes to super and is queued like any other; onHandleIntent takes
		// no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
