/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. It
 * keeps the resulting Playlist in a static field that other code reads, and reports each outcome
 * by broadcast. onHandleIntent dispatches on the action: LOAD reads a file and checks its age,
 * EXPAND builds a new playlist from the current one plus four string-array resources and may then
 * save it, and SAVE writes the current playlist. Every status change goes through setStatus, which
 * also stores it in private SharedPreferences so the static query methods work without a service
 * instance. CANCEL is handled on the main thread in onStartCommand by flagging the active loader
 * or expander, and the worker checks those flags after its work returns.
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

public class Audio218272_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread in setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Holds the job in progress so that onStartCommand and onDestroy can cancel it from the main
	 * thread; savePlaylist replaces it with a loader built for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, and never cleared for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every service instance and caller; LOAD and EXPAND set it only on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the persisted status, so it answers even when the service is not running; EXPANDING
	 * counts as loading here.
	 */
	static boolean isLoading( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding( ContextWrapper cw )
	{
		return ( getStatus( cw ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end with a save.
	 */
	static boolean isSaving( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; the stored text always comes from setStatus
	 * via name(), so valueOf matches a constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper cw )
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager", Context.MODE_PRIVATE );
		if ( p != null && p.contains( "STATUS" ) )
			s = PlaylistStatus.valueOf( p.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

		return s;
	}


	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}


	/**
	 * The string names the IntentService worker thread; the field starts as UNKNOWN, but the
	 * preferences keep whatever the previous run stored until the first setStatus.
	 */
	public Audio218272_PlaylistManager()
	{
		super( "Audio218272_PlaylistManager" );
		status = PlaylistStatus.UNKNOWN;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind the running job; super still queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			if ( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
			{
				// Set cancelled flag; the routine using the loader or expander checks it.
				cancelled = true;
				if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( expander != null ) expander.cancel();

				stopSelf();
			}
		}

		return( super.onStartCommand( intent, flags, startId ) );
	}

	
	/**
	 * A loader whose status is SAVING is left alone, so only a pending or running load is
	 * cancelled here.
	 */
	@Override
	public void onDestroy()
	{
		// Playlist save is never cancelled. Once save starts it must be allowed to finish.
		if ( status != PlaylistStatus.SAVING && loader != null )
		{
			if ( loader.isRunning() || loader.isPending() )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( expander != null )
		{
			if ( expander.isRunning() || expander.isPending() )
				expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME" );
				// Default 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				if ( filename != null && ! "".equals( filename ) )
				{
					// Returns null for a stale, missing or failed file, with the reason already
					// stored in status.
					Playlist playlist = loadPlaylist( filename, maxAge );

					// Broadcast result
					if ( ! cancelled && ( loader == null || ! loader.isCancelled() ) && ( expander == null || ! expander.isCancelled() ) )
					{
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								final Intent i = new Intent();
								i.setAction( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								i.addCategory( Intent.CATEGORY_DEFAULT );
								
								// Published only after the cancel checks pass, so a cancelled load
								// never replaces the current playlist.
								currentPlaylist = playlist;
								
								i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( i );
							}
						}
						else
						{
							// Playlist was not loaded because it is either missing or not fresh. No error logging required or error sent.
							final Intent i = new Intent();
							i.setAction( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// The status extra is whatever loadPlaylist left. That is STALE,
							// NOT_FOUND or ERROR_LOADING.
							i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name() );
							i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( i );
						}
					}
					else
					{
						// Overrides whatever status loadPlaylist left.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						
						// Send a broadcast anyway so dialog box is dismissed.
						broadcastError( filename, null );
					}
				}
				else
				{
					// A null or empty filename is reported as a load error without touching any
					// file.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
				// Snapshot of the shared field, so a change made elsewhere during the expand does
				// not affect this job.
				Playlist sourcePlaylist = currentPlaylist;

				if ( sourcePlaylist != null )
				{
					final String playlistId = sourcePlaylist.id;
					
					// Each id names a string-array resource, and the four arrays are passed to
					// addTracks in this order.
					final int filesResId = intent.getIntExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					
					final String filename = intent.getStringExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME" );
					// A null filename still passes this test (for example, null with the flag set
					// gives true), and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = ( ! "".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
	
					// Expand the playlist. It's possible to get through the loading phase before cancelled is set, so test here.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					}
					else if ( sourcePlaylist != null )
					{
						final Resources r = getResources();
						if ( r != null )
						{							
							// The new expander is stored in the field before addTracks runs, so a
							// CANCEL arriving during the build can reach it.
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
							if ( expander != null )
							{
								expander.artist = sourcePlaylist.artist;
								expander.album = sourcePlaylist.album;
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								playlist = expander.
										addTracks( r.getStringArray( filesResId ),
												r.getStringArray( titlesResId ),
												r.getStringArray( descriptionsResId ),
												r.getStringArray( trackTypesResId ) ).
										build();
							}
						}
					}
					
					// Broadcast result
					if ( expander != null && expander.isCancelled() )
					{
						// Playlist expand cancelled
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( playlist != null )
					{
						// Successful completion
						setStatus( PlaylistStatus.EXPANDED );
	
						if ( playlist != null )
						{
							final Intent i = new Intent();
							i.setAction( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the source as the shared current
							// playlist.
							currentPlaylist = playlist;
							i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							sendBroadcast( i );
						}
	
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if ( savePlaylist )
							savePlaylist( playlist, filename );
					}
					else
					{
						// Playlist expand failed
						setStatus( PlaylistStatus.ERROR_EXPANDING );

						// Broadcast the failure
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// Playlist expand failed. Source playlist is missing.
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					// Broadcast the failure
					broadcastError( null, null );
				}
			}
			else if ( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// If no playlist has been loaded or expanded yet, this is null, and savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );
			}
			else if ( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Cancelled flag is set in onStartCommand; nothing more to do here.
			}
		}
	}


	/**
	 * Returns the playlist only when it loads without cancel or failure and passes the age check.
	 * A loader that is cancelled but has not failed leaves status at LOADING and returns null.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) 
		{
			try
			{
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long timeNow = System.currentTimeMillis();
				
				loader.load( this, filename );
				
				// Check to see if loader is cancelled or failed.
				if ( ! loader.isCancelled() && ! loader.hasFailed() )
				{
					final long age = timeNow - loader.timestamp;
					// A maxAge of zero or less turns the check off; with 86400000 and a timestamp
					// 25 hours old, age is 90000000 and the result is STALE, and a timestamp in
					// the future also counts as STALE.
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						pl = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
				else if ( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				// Playlist file was not found.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// any other read error ends up here.
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return pl;
		
	}


	/*
	 * Writes the playlist to a file.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Success returns early; a null playlist, a null or empty filename, or a write exception
		// falls through to ERROR_SAVING and the error broadcast.
		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			// Replacing the loader together with the SAVING status means onDestroy will not cancel
			// this write.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );

					// Broadcast result
					final Intent i = new Intent();
					i.setAction( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( i );
					
					return;
				} 
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		
		// Broadcast the failure
		broadcastError( filename, null );
	}


	private void broadcastError( String filename, String playlistId )
	{
		final Intent i = new Intent();
		i.setAction( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager.broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the current status, so receivers can tell the cause apart; the filename and id
		// are added only when non-null.
		i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null ) i.putExtra( "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		sendBroadcast( i );
		
	}

	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;

		final SharedPreferences p = getSharedPreferences( "com.mivorio.dev540217.app696646.Audio218272.PlaylistManager", Context.MODE_PRIVATE );
		if ( p != null )
		{
			final SharedPreferences.Editor se = p.edit();
			if ( se != null )
			{
				se.putString( "STATUS", newStatus.name() );
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as this returns.
				se.commit();
			}
		}
	}
}
