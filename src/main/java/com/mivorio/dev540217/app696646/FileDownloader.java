/*
 * Downloads one URI per queued intent to a local file and reports each stage through broadcasts.
 * onHandleIntent runs on the IntentService worker thread: it reads the extras, calls downloadFile,
 * and ends with an error, cancelled or downloaded broadcast. downloadFile holds a Wi-Fi lock while
 * HttpDownloader streams into the file and a DownloadProgressListener sends progress broadcasts. A
 * cancel action arrives through onStartCommand on the main thread, and reaches the running
 * download through the shared fields cancelled, currentUri and progressListener.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread
     * after downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
	/**
	 * Set by the worker for each intent so that a cancel request can be matched against the
	 * download in progress.
	 */
	private volatile String currentUri; 
	/**
	 * Listener of the current download, replaced for each one, so that a cancel can set its own
	 * flag.
	 */
	DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Bridges HttpDownloader callbacks to progress broadcasts for one source URI and keeps a
     * running sum of the bytes reported through addBytes.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
    	private String fromUri;
    	private long downloadedBytes;
    	/**
    	 * Set from outside by onStartCommand or onDestroy; once true, progress broadcasts stop.
    	 */
    	boolean cancelled;
    	
    	DownloadProgressListener(String fromUri) {
    		this.fromUri = fromUri;
    	}
    	
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, downloadedBytes);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			downloadedBytes += bytes;
		}
    }
    
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overWrite) {
		// Without a source or a target there is nothing to do, and null tells the caller that no
		// file was produced.
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File destFile = new File(toPath);
		// A directory target gets a file inside it, named by URLUtil.guessFileName; a null name
		// throws, and nothing here catches it.
		if (destFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(toPath, null, null);
			if (fileName != null) {
				destFile = new File(destFile, fileName);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		
		// With overWrite false and an existing file, no request is made and the existing file is
		// returned as the result, so a downloaded broadcast still follows.
		if (overWrite || !destFile.exists()) {
    		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
    		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    		
			try {
	    		if (wifiLock != null) {
	    			// Without reference counting, the single release in finally undoes the
	    			// acquire.
	    			wifiLock.setReferenceCounted(false);
	        		try {
	        			// A failed acquire is only logged, and the download goes on without the
	        			// lock.
	        			wifiLock.acquire();
	        		} catch (UnsupportedOperationException uoe) {
	        			uoe.printStackTrace();
	        		}
	        	}
	    		
				String path = destFile.getAbsolutePath();
				broadcastDownloading(fromUri, path);
				
				// Stored in the field so that a cancel can reach it; the local copy keeps pointing
				// at this download's listener.
				progressListener = new DownloadProgressListener(fromUri);
				DownloadProgressListener listener = progressListener;
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
		    	
		    	// Uses timeouts of 30000 and 60000 ms; when openConnection returns null nothing is
		    	// written, yet destFile is still returned.
		    	HttpURLConnection urlConnection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
	        	if (urlConnection != null) {
	        		// Thrown as a FileNotFoundException so the IOException handler below turns it
	        		// into an error broadcast carrying this message.
	        		if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
		        		throw new FileNotFoundException("Unacceptable content-type.");
		        	}
	        		
	        		HttpDownloader.downloadToFile(urlConnection, destFile, listener);
	        	}
	    	} catch (IOException e) {
				e.printStackTrace();
				// The null return keeps onHandleIntent from sending a downloaded broadcast after
				// this error.
				broadcastError(fromUri, e.getMessage());
	    		return null;
	    	} finally {
	    		// Runs on every exit, including exceptions; isHeld guards the case where acquire
	    		// failed or the lock was null.
	    		if (wifiLock != null && wifiLock.isHeld()) {
	    			wifiLock.release();
	    		}
	    	}
		}
		
		return destFile;
    }
    
    @Override
    public void onDestroy() {
    	// Flags the download so progress broadcasts stop when the service is torn down
    	// mid-transfer.
    	cancelled = true;
    	if (progressListener != null) {
    		progressListener.cancelled = true;
    	}
    	
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (action != null && action.equals(ACTION_CANCEL)) {
    			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    			// A cancel with no URI extra stops whatever is running; one with a URI must be
    			// non-empty and equal currentUri, so an empty string cancels nothing.
    			if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
    				cancelled = true;
    				if (progressListener != null) {
    					progressListener.cancelled = true;
    				}
    				broadcastCancelled(currentUri);
    				stopSelf();
    			}
    		}
    	}

    	// The cancel intent is still handed to super, which queues it for onHandleIntent like any
    	// other intent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	currentUri = intent.getStringExtra(EXTRA_FROM_URI);
    	final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    	String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    	// Existing files are overwritten unless the sender passes false.
    	final boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    	File destination = null;
    	
    	// A missing URI or path ends the intent with an error broadcast and never reaches
    	// downloadFile.
    	if (currentUri != null && toPath != null) {
        	destination = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);
    	} else {
    		broadcastError(currentUri, getString(R.string.error_invalid_parameters));
    		return;
    	}
    	
    	// Checked after downloadFile returns, so a cancel takes priority over the downloaded
    	// broadcast.
    	if (cancelled) {
    		broadcastCancelled(currentUri);
    		return;
    	}
    	
    	// Null means an error was already broadcast, so nothing more is sent; autoPlay is only
    	// echoed back to receivers.
    	if (destination != null) {
    		boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    		broadcastDownloaded(currentUri, destination.getAbsolutePath(), autoPlay);
    	}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent i = new Intent();
    	i.setAction(BROADCAST_PROGRESS);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    	sendBroadcast(i);
    }
    
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent i = new Intent();
    	i.setAction(BROADCAST_DOWNLOADING);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
    	sendBroadcast(i);
    }
    
	private void broadcastCancelled(String fromUri) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}
	
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_DOWNLOADED);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		i.putExtra(EXTRA_AUTOPLAY, autoPlay);
    	sendBroadcast(i);
    }
    
    private void broadcastError(String fromUri, String error) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, error);
    	sendBroadcast(i);
    }
    
    private static final String PREFIX = "com.mivorio.dev540217.app696646.FileDownloader";
    // Extras use the app package, not the service name
    private static final String EXTRA_PREFIX = "com.mivorio.dev540217.app696646";
    /**
     * Each broadcast adds CATEGORY_DEFAULT, so receivers must filter on these action strings
     * together with that category.
     */
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = PREFIX + ".broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = PREFIX + ".broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = PREFIX + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + ".extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + ".extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + ".extra.TOTAL_BYTES";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + ".extra.OVERWRITE";
}
