/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast intents instead of return values. Load, expand and save
 * each record a PlaylistStatus in the volatile field and in private shared preferences, so the
 * static query methods can read the last recorded status from any ContextWrapper. A loaded or
 * expanded playlist is kept in a static field shared across the process. Expanding reads that
 * field, so a load or setCurrentPlaylist must come first, and ACTION_SAVE writes that same field.
 * Cancel requests are handled in onStartCommand, outside the worker queue, by marking the active
 * loader or expander as cancelled.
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

public class Audio218325_PlaylistManager extends IntentService {

    /**
     * Action strings set on the start intent. onHandleIntent compares them with equals, and any
     * other action does nothing.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.action.SAVE";
    
    /**
     * Error broadcasts carry EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings, so senders and
     * receivers must use these constants rather than rebuild the text.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Name of the preferences file. The status under STATUS_PREF_KEY is stored as the enum
     * constant's name and parsed back with valueOf.
     */
    private static final String PLAYLIST_MANAGER_PREF_KEY = "com.mivorio.dev540217.app696646.Audio218325.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Freshness limit used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000
     * = 86,400,000 ms. This fits in an int and widens to long in getLongExtra.
     */
    private static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance between requests. It is assigned only after a
	 * fresh load, after a successful expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * Copy of the last value passed to setStatus. broadcastError reads this field rather than
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeded and is fresh. Otherwise it returns null and
	 * sets the status to STALE, NOT_FOUND or ERROR_LOADING. A failed load without an exception
	 * gives ERROR_LOADING; a cancelled one leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		
		Playlist playlist = null;

        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // this load while it runs.
        loader = new Playlist.PlaylistLoader(); 

        if (loader != null) {

            try {
            	
                // The time is taken before reading, so age is measured from when the request
                // started, not from after a slow read.
                final long currentTime = System.currentTimeMillis();

                loader.load(this, filePath); 

            	if (!loader.isCancelled() && !loader.hasFailed()) {

	            	// Playlist was loaded successfully

	                final long age = currentTime - loader.timestamp;

	                // A maxAge of zero or less turns the freshness check off. A timestamp in the
	                // future gives a negative age and counts as stale. Example: maxAge 86,400,000
	                // with age 90,000,000 sets STALE and returns null.
	                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) { 

	            		// Playlist was loaded successfully and is fresh

	                    playlist = loader.getPlaylist(this); 

		                setStatus(PlaylistStatus.FRESH); 

	                } else {

	                	// Playlist was loaded successfully, but is stale

		                setStatus(PlaylistStatus.STALE); 
	                }

	            } else if (loader.hasFailed()) {

	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }

            } catch (FileNotFoundException e) { 

	        	// Playlist failed to load because it couldn't be found

	            setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

	        	// Playlist failed to load due to another IO exception
	        	
                e.printStackTrace(); 
                
	            setStatus(PlaylistStatus.ERROR_LOADING);
			} 

        } 
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
        	if (sharedPreferences.contains(STATUS_PREF_KEY)) {
        		status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return status;
    }
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	/**
	 * Writes the playlist through a new PlaylistLoader. On success it records SAVED and broadcasts
	 * BROADCAST_PLAYLIST_SAVED with the path. A null playlist, a null or empty path, or an
	 * IOException records ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filePath) { 

    	// A missing extra (null) and an empty path are both rejected here, before any file is
    	// touched.
    	if (playlist == null || filePath == null || "".equals(filePath)) { 

    		setStatus(PlaylistStatus.ERROR_SAVING); 

    		broadcastError(filePath, null); 

    	} else { 

    		setStatus(PlaylistStatus.SAVING); 

	    	// Replacing loader means a later onDestroy sees this saver. That check skips
	    	// cancelling while the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist); 

	        if (loader != null) { 

	            try { 

	                loader.save(this, filePath); 

	                setStatus(PlaylistStatus.SAVED); 

	                Intent broadcastIntent = new Intent(); 

		            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

		            broadcastIntent.putExtra(EXTRA_FILENAME, filePath); 

		            sendBroadcast(broadcastIntent);

	            } catch (IOException e) {

	                e.printStackTrace(); 
	                
		            setStatus(PlaylistStatus.ERROR_SAVING); 

		            broadcastError(filePath, null); 
	            }
	        }
    	}
	}
    
    /**
     * Sets the field first, then persists with commit, which writes synchronously on the calling
     * worker thread. A getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	
        this.status = newStatus;
        
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            
            if (sharedPreferencesEditor != null) {
            	
    			sharedPreferencesEditor.putString(STATUS_PREF_KEY, newStatus.name());

    			sharedPreferencesEditor.commit();
            }
        }
    }
    
    /**
     * The status extra is whatever setStatus last recorded, so callers set the error status before
     * calling this. A null path or id leaves that extra out.
     */
    private void broadcastError(String filePath, String playlistId) {
    
		Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR); 

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filePath != null) {

        	broadcastIntent.putExtra(EXTRA_FILENAME, filePath); 
        }

        if (playlistId != null) {

        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        }

        sendBroadcast(broadcastIntent); 
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also counts as saving in isSaving, so while expanding
     * both methods return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = getStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = getStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }


	public Audio218325_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio218325_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	
    	// Skipped while the status is SAVING, so a running save is not marked cancelled when the
    	// service stops.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) { 
    		expander.cancel(); 
    	}

    	super.onDestroy();
    }
	/**
	 * Runs on the worker thread, one intent at a time. A null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); 

		    	final String filePath = intent.getStringExtra(EXTRA_FILENAME);
		    	// The default applies only when the extra is absent. An explicit zero or negative
		    	// value turns off the staleness check in loadPlaylist.
		    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS); 

		        // A missing or empty path fails with ERROR_LOADING before any loader is created.
		        if (filePath == null || "".equals(filePath)) { 

		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		
		    		broadcastError(filePath, null);

		        } else {

		        	Playlist playlist = loadPlaylist(filePath, maxAge); 

		        	// Cancellation is checked before the load result, so a cancel sent from the
		        	// main thread during the load ends with CANCELLED_LOADING even if a playlist
		        	// came back.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 

		    			setStatus(PlaylistStatus.CANCELLED_LOADING);

		    			broadcastError(filePath, null); 

		        	} else if (playlist == null) { 

		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

		            	// The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
		            	// receivers why nothing loaded.
		            	broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
		            	broadcastIntent.putExtra(EXTRA_FILENAME, filePath); 

		            	sendBroadcast(broadcastIntent); 

		        	} else if (playlist != null) { 

		            	// The status stays FRESH, as set inside loadPlaylist. Only this branch
		            	// replaces the shared playlist, so stale or failed loads keep the previous
		            	// one.
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

		            	currentPlaylist = playlist;

		            	broadcastIntent.putExtra(EXTRA_FILENAME, filePath); 
		            	sendBroadcast(broadcastIntent); 
		        	}
		        }
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 

		        Playlist playlist = currentPlaylist;

		        Playlist expandedPlaylist = null; 

		        if (playlist != null) {
			        
			        // Each id defaults to 0 when absent, and getStringArray rejects 0 with
			        // Resources.NotFoundException.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
			        final String saveFilePath = intent.getStringExtra(EXTRA_FILENAME); 
			        // Saving needs the flag and a path other than the empty string. A missing path
			        // (null) passes this test and is then rejected in savePlaylist with
			        // ERROR_SAVING.
			        final boolean savePlaylistAfterExpanding = !"".equals(saveFilePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			        
			        if (cancelled) {
			        	
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		
			    		broadcastError(null, playlist.id); 

			        } else if (playlist != null) {

			        	final Resources resources = getResources(); 
			        if(resources != null)	{
				        // Stored in the field so a cancel from onStartCommand can reach it while
				        // tracks are being added.
				        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name); 
	
				        if (expander != null) {
				            final String[] files = resources.getStringArray(filesResId); 
				            final String[] titles = resources.getStringArray(titlesResId); 
				            final String[] descriptions = resources.getStringArray(descriptionsResId); 
				            final String[] trackTypes = resources.getStringArray(trackTypesResId); 
	
				            expander.author = playlist.author;
				            expander.copyright = playlist.copyright;
				            expander.description = playlist.description;
				            expander.image = playlist.image;
	
				            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				        }
			        }
			        }
			        
			        // An expander cancelled mid-build gives CANCELLED_EXPANDING, and a null result
			        // gives ERROR_EXPANDING. When the cancelled flag was already set before
			        // building, both branches are skipped, so the error broadcast sent earlier is
			        // not repeated.
			        if (!cancelled && expander != null && expander.isCancelled()) { 

			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 

			    		broadcastError(null, playlist.id); 

			        } else if (!cancelled && expandedPlaylist == null) { 

			    		setStatus(PlaylistStatus.ERROR_EXPANDING); 

			    		broadcastError(null, playlist.id); 

			        } else if (expandedPlaylist != null) { 

			    		// The EXPANDED broadcast goes out before any save, so receivers get it
			    		// first, and the status then moves on to SAVING and SAVED or ERROR_SAVING.
			    		setStatus(PlaylistStatus.EXPANDED); 

			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

			            currentPlaylist = expandedPlaylist;

			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 

			            sendBroadcast(broadcastIntent);

			            if (savePlaylistAfterExpanding) {

			            	savePlaylist(expandedPlaylist, saveFilePath); 
			            }
			        }
		        } else {

		    		// No playlist has been loaded, so the error broadcast carries neither a file
		    		// name nor a playlist id.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);

		    		broadcastError(null, null);
		        }

				
			} else if (ACTION_SAVE.equals(action)) { 
				
				
				// Saves the shared playlist. If nothing has been loaded it is null, and
				// savePlaylist records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); 
				final String filePath = intent.getStringExtra(EXTRA_FILENAME); 
				savePlaylist(currentPlaylist, filePath);
				
			} else if (ACTION_CANCEL.equals(action)) { 
				// Cancellation is handled in onStartCommand
			}
		}

	}
    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) { 
                cancelled = true;
                
                if (loader != null) { 
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } 
                if (expander != null) { 
                	expander.cancel();
                } 
                                
                stopSelf(); 
            }
        }

        // A cancel intent is still passed to super here; if it reaches onHandleIntent, that branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId); 
    } 
    
    
}
