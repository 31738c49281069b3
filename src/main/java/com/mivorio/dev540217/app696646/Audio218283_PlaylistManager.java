/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled in
 * turn on one worker thread. onHandleIntent dispatches on the action. Each step records a
 * PlaylistStatus through setStatus, which keeps the instance field and a shared-preferences entry
 * in step, so the static query methods can read progress from any context. Results go out as
 * broadcasts. The loaded or expanded playlist is kept in a static field that expand and save read,
 * so a load or setCurrentPlaylist must come before them. Cancel intents act at once in
 * onStartCommand on the main thread, outside the serial queue.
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

/**
 * Service to manage loading, expanding, and saving playlists.
 */
public class Audio218283_PlaylistManager extends IntentService
{
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand,
	 * because queued intents reach onHandleIntent only after the current one has finished.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	/**
	 * These extras are read from incoming intents and also attached to result broadcasts. STATUS
	 * carries a PlaylistStatus constant name.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/**
	 * Every broadcast uses CATEGORY_DEFAULT. LOADED and SAVED carry the filename, EXPANDED carries
	 * the playlist id, and NOT_LOADED and ERROR carry the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * The preferences file holds the last status under the key "STATUS", so getStatus works
	 * without a running service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app696646.Audio218283.PlaylistManager"; //$NON-NLS-1$

	/**
	 * Replaced only by a successful load, a successful expand or setCurrentPlaylist. Expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Broadcasts an error.
	 */
	private void broadcastError(String filename, String id)
	{
		// The status extra comes from the instance field, so callers set the status before calling
		// this. The filename and id extras are added only when non-null.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(errorIntent);
	}

	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
	 * Nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns whether the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than an instance field, so it reflects whichever
		// service instance wrote last.
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * Returns whether the playlist is loading. Also returns whether the playlist is still being
	 * expanded after loaded.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading, so a load followed by an expand reads as one loading
		// sequence.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Returns whether the playlist is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expand may end in a save when SAVE_AFTER_EXPANDING
		// is set.
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Loads a playlist if it is fresh enough. If not fresh it returns null. 
	 * @param maxAge the maximum age in milliseconds for the saved playlist to be usable; zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Cancellation, failure, a missing file and stale data all return null; only the status
		// set here tells them apart.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading the file. For example, with maxAge 86400000
				// (one day) and a timestamp 90000000 ms before now, the age exceeds maxAge, so the
				// status is STALE and the result is null.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If open leaves the loader cancelled or failed, nothing is read and null is
				// returned; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.timestamp;
					// The age >= 0 test rejects timestamps later than now, unless maxAge <= 0
					// turns the age check off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// The tracks are too old to be accurate.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// NOT_FOUND is kept apart from ERROR_LOADING and reaches receivers through the
				// NOT_LOADED broadcast's status extra.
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
	 * The instance copy of the status, used for broadcast status extras and for the cancel checks
	 * in the expand path.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the status of the current playlist and loading/expanding sequences. 
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// An absent key yields UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) //$NON-NLS-1$
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		return status;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Created on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Creates an instance of the service.
	 */
	public Audio218283_PlaylistManager() {
		super("Audio218283_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so its file write can finish. A running or pending
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Saves a fully-loaded playlist. 
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) //$NON-NLS-1$
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist to serialise it, replacing any loader left
			// over from a load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; the success path returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit() writes synchronously, so the stored status is in place before any broadcast
		// that follows, and receivers calling getStatus see it.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name()); //$NON-NLS-1$
				prefsEditor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is validated.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

				if (filename != null && !"".equals(filename))
					handleActionLoad(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist, the status becomes ERROR_EXPANDING and the error
				// broadcast carries no id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String id = playlist.id;
					// An absent resource id extra defaults to 0.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off save-after-expanding. A null filename does not,
					// and savePlaylist then rejects it.
					boolean saveAfterExpanding = "".equals(filename) ? false : //$NON-NLS-1$
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					final Playlist expandedPlaylist = handleActionExpand(playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id);
					// The status check stops a second cancel broadcast when handleActionExpand has
					// already reported one.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and then sets either SAVED or ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore. Handled in onStartCommand().
			}
		}
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(String filename, long maxAge)
	{
		final Playlist playlist = loadPlaylist(filename, maxAge);

		// A loader left cancelled, or a cancelled expander from earlier work, is also reported as a
		// cancelled load.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		{
			// Cancellation wins over a successful read: the loaded playlist is dropped and the
			// current playlist is left unchanged.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else if (playlist != null)
		{
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} 
		}
		else
		{
			// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra says which one applies.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist handleActionExpand(Playlist playlist, int files_res_id, int titles_res_id, int descriptions_res_id, int track_types_res_id)
	{
		// A cancel that arrived before this request ran stops the expand before any resource work.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return null;
		}

		Playlist returnPlaylist = null;
		if (playlist != null)
		{
			final Resources resources = getResources();
			if (resources != null)
			{
				// The expander starts from the playlist's id and name, then copies its creation
				// time, sort order, shuffle and repeat flags. Only the tracks come from the four
				// string-array resources.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null)
				{
					final String[] files = resources.getStringArray(files_res_id);
					final String[] titles = resources.getStringArray(titles_res_id);
					final String[] descriptions = resources.getStringArray(descriptions_res_id);
					final String[] track_types = resources.getStringArray(track_types_res_id);
					
					expander.createdAt = playlist.createdAt;
					expander.sortOrder = playlist.sortOrder;
					expander.shuffleEnabled = playlist.shuffleEnabled;
					expander.repeatEnabled = playlist.repeatEnabled;
					returnPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
				}
			}
		}

		return returnPlaylist;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives. After cancelling the loader and
		// expander it calls stopSelf, which leads to onDestroy. The intent still goes to super, so
		// CANCEL is also queued and then ignored in onHandleIntent.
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

		return super.onStartCommand(intent, flags, startId);
	}
}
