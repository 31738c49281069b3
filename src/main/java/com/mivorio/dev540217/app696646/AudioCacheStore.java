/*
 * Declares the cache operations that AudioCacheMap implements: per-key reads and writes, one
 * status listener, and naming of cached files under the cache directory. Callers pass the track
 * URI as the key throughout.
 */
package com.mivorio.dev540217.app696646;

import com.mivorio.dev540217.app696646.CacheItem.CacheState;

/**
 * The audio cache, keyed by track URI.
 */
public interface AudioCacheStore {
    CacheItem getItem(String key);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setSize(String key, int value);

    void setStatusAt(String key, int value, CacheState status);

    void setStatus(String key, CacheState status);

    void setFilePath(String key, String value);

    void setDownloaded(String key, boolean value);

    boolean contains(String key);

    boolean isDownloaded(String key);

    CacheState getStatus(String key);

    String getFilePath(String key);

    String getCacheName(String key);

    String generateFilePath(String key);
}
