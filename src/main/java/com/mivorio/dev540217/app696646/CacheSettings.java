package com.mivorio.dev540217.app696646;

import android.os.Environment;

/**
 * Fixed cache settings; the app has no settings screen.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The cache folder lives on external storage, so the cache is usable only while it is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files are kept and used; a flag is cleared only when its file is gone.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Entries left QUEUED (for example from an earlier run) are downloaded again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
