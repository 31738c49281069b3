/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a
 * playlist file and keeps it only if it is recent enough. EXPAND builds a larger playlist from the
 * current one plus track data held in string-array resources. SAVE writes the current playlist to
 * a file. The current playlist lives in a static field that other code reads and replaces through
 * getPlaylist and setPlaylist, and both EXPAND and SAVE act on whatever that field holds. Every
 * step records its PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks need only a context, while CANCEL is acted
 * on in onStartCommand outside the queue.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load, expand and save playlists.
 * 
 * <p>Each action reports its outcome through a broadcast; failures carry
 * the current status in the STATUS extra.
 */
public class Audio218290_PlaylistManager extends IntentService {
	
	/**
	 * Gives a name to the worker thread that IntentService creates to run onHandleIntent.
	 */
	public Audio218290_PlaylistManager() {
        super("Audio218290_PlaylistManager");
    }

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand, before it is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT; ERROR always carries the status name in
     * EXTRA_STATUS and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME is read from LOAD, EXPAND and SAVE requests and echoed in broadcasts;
     * MAX_AGE_MILLISECS applies to LOAD, and the *_RES_ID extras and SAVE_AFTER_EXPANDING apply to
     * EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; saving reuses this same field.
     */
    private  volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each EXPAND request and kept afterwards, so later cancel checks can still see an
     * earlier expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; no method here clears it, so it stays set for
     * the rest of this service instance.
     */
    private  volatile boolean cancelled;	// true if we're being cancelled

    /**
     * Last value passed to setStatus, used to fill EXTRA_STATUS in broadcasts; starts as UNKNOWN.
     */
    private  volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives the service instance; LOAD and EXPAND replace it only on
     * success.
     */
    private static Playlist currentPlaylist;

    static Playlist getPlaylist() { return currentPlaylist; }
    static void setPlaylist(Playlist tracks) { currentPlaylist = tracks; }

    private static final String PREFS_NAME = "com.mivorio.dev540217.app696646.Audio218290.PlaylistManager" ;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns UNKNOWN until a status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            if(pref.contains(PREF_STATUS)) {
                String sstatus = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(sstatus);
            }
        }
        return result;
    }
    
    /**
     * The field is updated before persisting, and commit writes synchronously on the worker
     * thread, so a getStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus ) {
    	status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if(edit != null) {
                edit.putString(PREF_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }


    static  boolean isExpanding(android.content.ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers waiting on either
     * also wait for an expansion.
     */
    static  boolean isLoading(android.content.ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static  boolean isSaving(android.content.ContextWrapper ctx) {
    	PlaylistStatus s = getStatus(ctx);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the saving PlaylistLoader, so it is left alone to
    	// let the write finish; otherwise a pending or running load is marked CANCELLED.
    	if(status != PlaylistStatus.SAVING) {
    		if( loader != null &&
    			( loader.isPending() || loader.isRunning() )) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		// An unfinished expansion is cancelled whatever the status is.
		if( expander != null &&
			(expander.isPending() || expander.isRunning())) {
				expander.cancel();
		}
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.ACTION_LOAD.equals(action)) {
            	
            	// The status is set first, so isLoading is true for the whole read.
            	setStatus( PlaylistStatus.LOADING );
            	    	
                final String filename = intent.getStringExtra(com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.EXTRA_FILENAME);
                
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                										86400000L);
                
                // A null or empty filename skips loading and produces an ERROR broadcast with
                // status ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
	                Playlist playlist = null;
	                playlist = loadPlaylist(filename,maxAgeMillis);
	                
	                // Cancellation is checked after the read returns, so a cancelled load is
	                // reported as CANCELLED_LOADING even if a playlist was read; the expander test
	                // also sees an expander left over from an earlier EXPAND request.
	                if(cancelled || 
	                   ( loader != null && loader.isCancelled() ) ||
	                   ( expander != null && expander.isCancelled() )) {
	                    setStatus( PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else {
		                if(playlist != null) {
		                	if(playlist != null) {
		                		
		                        final Intent broadcast = new Intent();
		                        broadcast.setAction(Audio218290_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		                        // The playlist is stored before the broadcast goes out, so
		                        // receivers can fetch it with getPlaylist.
		                        currentPlaylist = playlist;
		                        
		                        broadcast.putExtra(EXTRA_FILENAME, filename);
		                        
		                        sendBroadcast(broadcast);
		                        
		                	}
		                } else {
		                	// loading error
		                	
		                        final Intent broadcast = new Intent();
		                        broadcast.setAction(Audio218290_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		                        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING
		                        // from loadPlaylist.
		                        broadcast.putExtra(EXTRA_STATUS, status.name());
		                        broadcast.putExtra(EXTRA_FILENAME, filename);
		                        
		                        sendBroadcast(broadcast);
		                }
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	
                // EXPAND works from the playlist in the static field; with none there, it reports
                // ERROR_EXPANDING with neither filename nor id.
                setStatus( PlaylistStatus.EXPANDING );

                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
	                
                if(playlist != null) {
	                String playlistId = playlist.id,
	                	   filename;
	                int    filesId,    // <resources> file names resource id
	                	   titlesId,   // <resources> file titles resource id
	                	   descriptionsId,
	                	   trackTypesId;
	
	                // Each resource id defaults to 0 when its extra is absent.
	                filesId = intent.getIntExtra(Audio218290_PlaylistManager.EXTRA_FILES_RES_ID,
	                												 0);
	                titlesId = intent.getIntExtra(Audio218290_PlaylistManager.EXTRA_TITLES_RES_ID,
	                												 0);
	                
	                descriptionsId = intent.getIntExtra(Audio218290_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
	                												 0);
	
	                trackTypesId = intent.getIntExtra(Audio218290_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
	                												 0);
	                
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns off saving after expansion; a null filename does
	                // not, and savePlaylist then rejects it and reports ERROR_SAVING.
	                boolean done = "".equals(filename);
	                
	                boolean saveAfterExpanding = !done
	                						&&
	                							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                // A CANCEL that arrived before this point skips the expansion and reports
	                // CANCELLED_EXPANDING with the playlist id.
	                if(!cancelled) {
		                final Resources rsrcs;
		
		                if(playlist != null && ( rsrcs = getResources()) != null) {
		
		                    // A new expander replaces any earlier one in the field, so
		                    // onStartCommand and onDestroy cancel this one.
		                    expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
			                if(expander != null) {
			                    final String fileNames[] = rsrcs.getStringArray(filesId);
			                    final String titles[] = rsrcs.getStringArray(titlesId);
			                    final String descriptions[] = rsrcs.getStringArray(descriptionsId);
			                    final String trackTypes[] = rsrcs.getStringArray(trackTypesId);
			                    // Metadata that does not come from the resources is copied over,
			                    // so the built playlist keeps the load time, revision, intro track
			                    // and artwork URL.
			                    expander.loadTime = playlist.loadTime;
			                    expander.revisionId = playlist.revisionId;
			                    expander.introTrack = playlist.introTrack;
			                    expander.channelArtworkUrl = playlist.channelArtworkUrl;
			                    
			                    // The old playlist stays in currentPlaylist until this result is
			                    // accepted below.
			                    newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
		                    }
		
		                }
	                } else {
		                setStatus( PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError((String) null, playlist.id);
		                newPlaylist = null;
	                }
               
	               // When the flag is clear but the expander reports cancelled, as after onDestroy
	               // cancels it, the result is dropped and CANCELLED_EXPANDING is reported.
	               if(!cancelled && expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError((String) null, playlistId);
	               } else if(newPlaylist != null) {
	                   setStatus(PlaylistStatus.EXPANDED);
	                   
	   	                if(newPlaylist != null) {

	   	                    final Intent broadcast = new Intent();
	   	                    broadcast.setAction(Audio218290_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	   	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	   	                    // currentPlaylist is replaced only here, on success, and the new
	   	                    // playlist is announced by id.
	   	                    currentPlaylist = newPlaylist;
	   	                    broadcast.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);

	   	                    sendBroadcast(broadcast);
	   	            	}
	   	                
	                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
	                    // before SAVED or ERROR.
	                    if(saveAfterExpanding) {
		                    savePlaylist(newPlaylist, filename);
	                    }
	               } else if(!cancelled) {
	                   setStatus( PlaylistStatus.ERROR_EXPANDING);
		               broadcastError((String) null, playlistId);
	               }
               } else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError((String) null, (String) null);
               }
            } else if (com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
                // reports its own failures.
                setStatus(PlaylistStatus.SAVING);
            	
                savePlaylist(currentPlaylist, intent.getStringExtra(com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.EXTRA_FILENAME));
            } else if(com.mivorio.dev540217.app696646.Audio218290_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }
    
    // If action is cancel then kill anything current and stop ourself
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
    	// Runs on the main thread as each intent arrives, before IntentService queues it, so a
    	// CANCEL takes effect while an earlier request is still in onHandleIntent.
    	if(intent != null && Audio218290_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		
    		// cancel the current load/expansion
    		if(loader != null) {
    			// This also marks a loader that is saving, since savePlaylist keeps its loader in
    			// the same field.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
    			expander.cancel();
    		}
    		
    		// and kill ourself
    		stopSelf();
    	}
    	// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
    	// does nothing.
    	return super.onStartCommand(intent,flags,startId);
    }
    
    /**
     * Returns the playlist only when the read neither failed nor was cancelled and its timestamp
     * is within the age limit; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
        
    	loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
    		
	        try {
	            // The time is taken before reading, so a slow read does not make the file look
	            // older.
	            long currentTime = System.currentTimeMillis();
	            
	            loader.load(this,filename);
	            
	            // A load that was cancelled but did not fail sets no status here; the caller
	            // detects it through loader.isCancelled.
	            if(!loader.isCancelled() && !loader.hasFailed()) {

		            // A positive maxAgeMillis rejects a playlist older than that age
	                long myMaxAgeMillis = maxAgeMillis;
		            
	                // Example: with a limit of 86400000 and a timestamp 3600000 ms before
	                // currentTime, diff is 3600000 and the playlist is FRESH; at 90000000 ms old,
	                // or with a future timestamp giving a negative diff, it is STALE; a limit of 0
	                // or less accepts any age.
	                long diff = currentTime - loader.timestamp;
	                if(myMaxAgeMillis <= 0
	                   ||
	                   ( 
	                   		diff >= 0 &&
	                   		diff <= myMaxAgeMillis
	                   )
	                  ) {
	                    
	                		result = loader.getPlaylist(this);
	                		setStatus(PlaylistStatus.FRESH);
		            } else {
	                    setStatus(PlaylistStatus.STALE );
		            }
	            } else if(loader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it is caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
           } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
    	}
		return result;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException from the write all end in
     * ERROR_SAVING and an ERROR broadcast carrying the filename if one was given.
     */
    private void savePlaylist(Playlist playlist, String filename ) {
        boolean saved = false;

        if(playlist != null && filename != null && !"".equals(filename)) {

	        setStatus(PlaylistStatus.SAVING);
	        // Kept in the shared loader field, which onDestroy leaves untouched while status is
	        // SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null) {
		        try {
	    			
		            loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            
		            saved = true;
		
		            final Intent broadcast = new Intent();
		            broadcast.setAction(Audio218290_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            
		            sendBroadcast(broadcast);
		        } catch(IOException e) {
		            e.printStackTrace();
		        }
    		}
        }
        
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    } 
    
    /**
     * The status comes from the field, so callers call setStatus first for the broadcast to carry
     * the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio218290_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null) {
                broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(broadcast);
    	
    }
}
