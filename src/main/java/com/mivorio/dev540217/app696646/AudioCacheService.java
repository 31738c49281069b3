/*
 * Keeps a cache of downloaded audio files as a long-lived Android service that other components
 * bind to or send actions to. Each AudioCacheStore call is forwarded to the current map, with
 * neutral defaults once the map is gone. Saving, loading and downloading run in separate services
 * (AudioCacheSaver, AudioCacheLoader, FileDownloader), and their result broadcasts come back to
 * the three inner receivers. The receivers update shared state (the map, the saving/loading flags
 * and file names, the pending file) and re-broadcast results under this service's own AudioCache
 * actions. A file switch through selectFile saves the loaded cache first and loads the pending one
 * only after the saver reports back.
 */
package com.mivorio.dev540217.app696646;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev540217.app696646.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating to the cache field, so callers can use the service
 * itself as the store.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Action of the broadcast sent by downloadAudio when the requested file already exists on disk
     * and no download is started.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev540217.app696646.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Receiver for the saver's results, registered in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save is started and cleared when the saver reports success, cancellation or
     * error.
     */
    private boolean saving;
    /**
     * Name of the file being saved. Saver broadcasts for any other name are ignored, and startSave
     * refuses to start a second save of this same name.
     */
    private String savingFilename;
    /**
     * Receiver for the loader's results. It has the same lifecycle as saverReceiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file being loaded. Only a LOADED broadcast with this exact name may replace the
     * cache.
     */
    private String loadingFilename;
    /**
     * Receiver for FileDownloader progress broadcasts. It updates item status in the cache.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache file whose contents are in the map now. It is set only when a load completes, and
     * onDestroy saves to it.
     */
    private String loadedFilename = "";
    /**
     * File requested through selectFile while another one is loaded. It is loaded once the save of
     * the current file finishes, whether that save succeeds, is cancelled or fails.
     */
    private String pendingFilename = "";

    private final Handler handler = new Handler();

    /**
     * Starts as an empty map, is replaced by the map delivered by each completed load, and is set
     * to null in onDestroy. Every delegating method checks it for null for that reason.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * Sends the whole map, as an AudioCacheMap extra, to the saver service with the target file
     * name. Nothing happens for a null or empty name, after destruction, or when a save to the
     * same name is already running.
     */
    private void startSave(final String filename) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {

            final Intent service = new Intent(this, AudioCacheSaver.class);
            service.putExtra("com.mivorio.dev540217.app696646.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            service.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);

            saving = true;
            savingFilename = filename;
            startService(service);
        }
    }

    /**
     * On API 33 and later, receivers must state whether they are exported, and passing
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts. Older versions use
     * the plain registration.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder that holds this service, through which they can reach
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null or shared empty map is replaced by a fresh one, so the listener below is never
        // attached to the shared _empty instance.
        if (cache == null || cache == AudioCacheMap._empty) {
            cache = new AudioCacheMap();
        }
        // Each status change in the map is turned into a STATUS_CHANGE broadcast and also passed
        // to the listener set through setListener, if there is one. The loader receiver attaches
        // the same kind of listener to every newly loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String key, final CacheState status) {
                sendStatusBroadcast(key, status);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        });

        // The null checks ensure that each receiver is registered only once per service instance.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(FileDownloaderReceiver.DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.CANCELLED);
            filter.addAction(FileDownloaderReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }
        // Registering the saver receiver also resets the saving state, so a file name left over
        // from before cannot block the first save.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.SAVED);
            filter.addAction(AudioCacheSaverReceiver.CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFilename = "";
            }
        }
        // Same reset for the loading state, so the first loadCache call is not refused as a
        // duplicate.
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.LOADED);
            filter.addAction(AudioCacheLoaderReceiver.CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can touch state that is being
        // torn down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFilename here lets the startSave call below go through even if a save
            // of loadedFilename was running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Saves the loaded cache before the map is dropped. This must come before cache = null,
        // because startSave does nothing without a map. If nothing was ever loaded, the empty
        // loadedFilename makes it do nothing.
        startSave(loadedFilename);
        if (cache != null) {
            // The listener is detached so a running save or other holder of the map cannot call
            // back into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action string. START and SET_ITEM do nothing besides keeping
        // the service started, and any unknown action is ignored.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev540217.app696646.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev540217.app696646.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name, and
            // LOAD_CACHE does the same.
            startSave(filename != null && filename.length() != 0 ? filename :
                    "com.mivorio.dev540217.app696646_cache.dat");
        } else if (action.equals("com.mivorio.dev540217.app696646.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
            loadCache(filename != null && filename.length() != 0 ? filename :
                    "com.mivorio.dev540217.app696646_cache.dat");
        } else if (action.equals("com.mivorio.dev540217.app696646.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD")) {
            // Overwrite and autoplay default to false when their extras are absent.
            downloadAudio(
                    intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev540217.app696646.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.mivorio.dev540217.app696646.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FROM_URI"));
        }

        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(final String key) {
        // After onDestroy the getters return neutral values: an empty item, an empty string,
        // false, or NONE.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * External observer of status changes, called after the broadcast is sent. It may be null.
     */
    private StatusListener listener;

    @Override
    public final void setListener(final StatusListener value) {
        // Stored only on the service, never passed to the map. The map's own listener, set in
        // onCreate or after a load, forwards to it.
        listener = value;
    }

    @Override
    public final void setSize(final String key, final int value) {
        // Writes to the map are silently dropped once it has been set to null.
        if (cache != null) cache.setSize(key, value);
    }

    @Override
    public final void setStatusAt(final String key, final int value, final CacheState status) {
        if (cache != null) cache.setStatusAt(key, value, status);
    }

    @Override
    public final void setStatus(final String key, final CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Sets the cached file path for the given URI.
     */
    @Override
    public final void setFilePath(final String key, final String value) {
        if (cache != null)
            cache.setFilePath(key, value);
    }

    /**
     * Marks whether the file for the given URI has been downloaded.
     */
    @Override
    public final void setDownloaded(final String key, final boolean value) {
        if (cache != null)
            cache.setDownloaded(key, value);
    }

    @Override
    public final boolean contains(final String key) {
        return cache != null ? cache.contains(key) : false;
    }

    @Override
    public final boolean isDownloaded(final String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    @Override
    public final CacheState getStatus(final String key) {
        return cache != null ? cache.getStatus(key) : CacheState.NONE;
    }

    /**
     * Return the cached file path for the given URI.
     */
    @Override
    public final String getFilePath(final String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getCacheName(final String key) {
        return cache != null ? cache.getCacheName(key) : "";
    }

    /**
     * Generate a cache file path for the given URI.
     */
    @Override
    public final String generateFilePath(final String key) {
        return cache != null ? cache.generateFilePath(key) : "";
    }


    /**
     * Load the cache from the saved file.
     */
    final void loadCache(final String filename) {
        // Refuses a null or empty name, a destroyed service, and a load of the same file already
        // in progress. The cache is replaced later, in AudioCacheLoaderReceiver, not here.
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(loadingFilename)) {

            final Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);

            loading = true;
            loadingFilename = filename;
            startService(service);

            // A request that is now being loaded is no longer pending, so the saver receiver will
            // not load it a second time.
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Switches the cache to another file; the filename must not be null. With nothing loaded, it
     * loads at once. With "a.dat" loaded, selecting "b.dat" sets pending to "b.dat" and saves
     * "a.dat", and when the saver reports back for "a.dat" the receiver calls loadCache("b.dat").
     * Selecting "a.dat" again only clears any pending request.
     */
    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                startSave(loadedFilename);
            } else {
                pendingFilename = "";
            }
        }
    }


    /**
     * Cancel a download in progress.
     */
    public final void cancelDownload(final String fromUri) {
        // Does nothing after destruction or for a null or empty URI.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState oldStatus = cache.getStatus(fromUri);

            if (oldStatus != CacheState.QUEUED) {
                // A cancel request goes to FileDownloader only when the item's status is
                // DOWNLOADING. The downloader's CANCELLED broadcast then sets the status to
                // CANCELLED.
                if (oldStatus == CacheState.DOWNLOADING) {
                    Intent service = new Intent("com.mivorio.dev540217.app696646.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    service.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", fromUri);
                    startService(service);
                }
            }
        }
    }


    /**
     * Schedules a download. Unless overwrite is set, a file that is already in the cache is
     * reported instead. Returns true if the file was found in the cache or a download was queued.
     */
    public final boolean downloadAudio(final String fromUri, boolean overwrite, final boolean autoplay) {
        // Returns false after destruction, for a null or empty URI, or when CacheSettings reports
        // the cache unavailable.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Shortcut path: if the item is marked downloaded and its file still exists, it is set
            // to READY and reported without downloading. If the flag is set but the file is gone,
            // it falls through and downloads again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                if ((new File(toPath)).exists()) {
                    cache.setStatus(fromUri, CacheState.READY);

                    final Intent result = new Intent();
                    result.setAction(BROADCAST_ALREADY_IN_CACHE);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", fromUri);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.TO_PATH", toPath);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", autoplay);
                    sendBroadcast(result);

                    return true;
                }
            }

            // Status is set to QUEUED before the downloader starts, and the DOWNLOADING,
            // DOWNLOADED, CANCELLED and ERROR broadcasts move it on from there.
            if (CacheSettings.isCacheAvailable()) {

                // Cache is active
                cache.setStatus(fromUri, CacheState.QUEUED);

                (new File(cache.getCacheDirectory())).mkdirs();

                // The generated path is stored in the item before the intent is built, so the
                // downloader is given the same path that later getFilePath calls return.
                final String toPath = cache.generateFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);

                final Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", fromUri);
                service.putExtra("com.mivorio.dev540217.app696646.extra.TO_PATH", cache.getFilePath(fromUri));
                service.putExtra("com.mivorio.dev540217.app696646.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", autoplay);
                // The downloader is always sent false here. The overwrite argument only decides
                // whether the cached-copy shortcut above is skipped.
                service.putExtra("com.mivorio.dev540217.app696646.extra.OVERWRITE", false);

                // HTML responses are listed as unacceptable, so a page returned in place of audio
                // is not kept as the file.
                final ArrayList<String> types = new ArrayList<String>();
                types.add("text/html");
                service.putStringArrayListExtra("com.mivorio.dev540217.app696646.extra.UNACCEPTABLE_MIME_TYPES", types);

                startService(service);

                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Only files that are marked downloaded can be deleted, and only while the cache is
        // available. Returns true whenever these checks pass, before the delete result is known.
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                CacheSettings.isCacheAvailable() && cache.isDownloaded(fromUri)) {

            final String toPath = cache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if ((new File(toPath)).exists()) {
                    // Runs when the DeleteFileTask finishes. On success the item keeps its entry
                    // but is marked not downloaded and READY, and DELETED is broadcast. On failure
                    // an ERROR broadcast carries a localized message with the path.
                    final DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(final boolean result) {
                            if (result) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                                final Intent deleted = new Intent();
                                deleted.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.DELETED");
                                deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                deleted.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", fromUri);
                                deleted.putExtra("com.mivorio.dev540217.app696646.extra.TO_PATH", toPath);
                                sendBroadcast(deleted);
                            } else {
                                final String message = getString(R.string.unable_to_delete_file, toPath);
                                final Intent error = new Intent();
                                error.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.ERROR");
                                error.addCategory(Intent.CATEGORY_DEFAULT);
                                error.putExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE", message);
                                error.putExtra("com.mivorio.dev540217.app696646.extra.FILE", fromUri);
                                sendBroadcast(error);
                            }
                        }
                    }; // Callback

                    final DeleteFileTask deleter = new DeleteFileTask(callback);
                    deleter.execute(toPath);
                } else {
                    // The file is already gone, so only the item's flags are reset, and no
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Handles the saver's results only for the file named in savingFilename. Every outcome (saved,
     * cancelled, error) clears the saving state and then starts a load of any pending file, so a
     * file switch continues even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        static final String SAVED = "com.mivorio.dev540217.app696646.AudioCacheSaver.broadcast.SAVED";
        static final String CANCELLED = "com.mivorio.dev540217.app696646.AudioCacheSaver.broadcast.CANCELLED";
        static final String ERROR = "com.mivorio.dev540217.app696646.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (SAVED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
                // A broadcast for any other file name is ignored, including one for a save that
                // ended before the state was reset.
                if (filename != null && filename.equals(savingFilename)) {
                    final Intent result = new Intent();
                    result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);
                    sendBroadcast(result);
                    saving = false;
                    savingFilename = "";
                    // The save is complete, so loading the pending file cannot race with writing
                    // the old cache.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelledBroadcast(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (ERROR.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendErrorBroadcast();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results only for the file named in loadingFilename. Only LOADED changes
     * the cache; cancellation and error just clear the loading state and leave the current map in
     * use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        static final String LOADED = "com.mivorio.dev540217.app696646.AudioCacheLoader.broadcast.LOADED";
        static final String CANCELLED = "com.mivorio.dev540217.app696646.AudioCacheLoader.broadcast.CANCELLED";
        static final String ERROR = "com.mivorio.dev540217.app696646.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The current map is replaced by the one carried in the broadcast, and
                    // loadedFilename is updated to match.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev540217.app696646.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) pendingFilename = "";

                    // A listener is attached to the new map so its status changes still produce
                    // broadcasts and reach the service's listener, the same way onCreate wires the
                    // first map.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String uri, final CacheState status) {
                            sendStatusBroadcast(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    final Intent result = new Intent();
                    result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);
                    sendBroadcast(result);
                    loading = false;
                    loadingFilename = "";

                }
            } else if (CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelledBroadcast(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if (ERROR.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into status changes in the cache and into AudioCache
     * broadcasts. Broadcasts for URIs that are not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        static final String ERROR = "com.mivorio.dev540217.app696646.FileDownloader.broadcast.ERROR";

        /**
         * Sent when file downloading has started, with the uri of the associated file.
         */
        static final String DOWNLOADING = "com.mivorio.dev540217.app696646.FileDownloader.broadcast.DOWNLOADING";

        /**
         * Sent when file downloading is complete, with the uri of the associated file.
         */
        static final String DOWNLOADED = "com.mivorio.dev540217.app696646.FileDownloader.broadcast.DOWNLOADED";

        /**
         * Sent when file downloading has been cancelled, with the uri of the associated file.
         */
        static final String CANCELLED = "com.mivorio.dev540217.app696646.FileDownloader.broadcast.CANCELLED";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (DOWNLOADING.equals(action)) {
                String key = (String) intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    String path = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.TO_PATH");

                    // Setting the status fires the map listener, which sends a STATUS_CHANGE
                    // broadcast before the DOWNLOADING one below.
                    cache.setStatus(key, CacheState.DOWNLOADING);

                    final Intent result = new Intent();
                    result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.DOWNLOADING");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", key);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.TO_PATH", path);
                    sendBroadcast(result);
                }
            }
            // The downloaded flag is set before the status, so the shortcut in downloadAudio and
            // the checks in deleteCachedFile treat the file as present once it is DOWNLOADED.
            if (DOWNLOADED.equals(action)) {
                String key = (String) intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    String path = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.TO_PATH");

                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheState.DOWNLOADED);

                    // The autoplay flag first given to downloadAudio comes back through the
                    // downloader's broadcast and is passed on to listeners here.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                    final Intent result = new Intent();
                    result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.DOWNLOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", key);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.TO_PATH", path);
                    result.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", autoplay);
                    sendBroadcast(result);
                }
            } else if (CANCELLED.equals(action)) {
                String key = (String) intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    cache.setStatus(key, CacheState.CANCELLED);
                }
            } else if (ERROR.equals(action)) {
                String key = (String) intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.contains(key)) {
                    // The status is set to ERROR first. A non-empty message from the downloader is
                    // forwarded; otherwise the generic error broadcast is sent.
                    cache.setStatus(key, CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent result = new Intent();
                        result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.ERROR");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev540217.app696646.extra.FILE", message);
                        sendBroadcast(result);
                    } else
                        sendErrorBroadcast();
                }
            }
        }
    }


    /**
     * The status is sent by enum name, so receivers map it back with CacheState.valueOf.
     */
    final void sendStatusBroadcast(final String key, final CacheState status) {
        // Notify observers
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.STATUS_CHANGE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app696646.extra.STATUS", status.name());
        result.putExtra("com.mivorio.dev540217.app696646.extra.FILE", key);
        sendBroadcast(result);
    }


    /**
     * Generic error with an empty FILE extra, used when no file or message is known.
     */
    final void sendErrorBroadcast() {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app696646.extra.FILE", "");
        sendBroadcast(result);
    }

    /**
     * Used by both the saver and loader receivers, so a receiver cannot tell from this broadcast
     * whether a save or a load was cancelled.
     */
    final void sendCancelledBroadcast(final String filename) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev540217.app696646.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
