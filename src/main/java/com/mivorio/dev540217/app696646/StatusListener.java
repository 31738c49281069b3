package com.mivorio.dev540217.app696646;

import com.mivorio.dev540217.app696646.CacheItem.CacheState;

/**
 * Told when a cache entry's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheState status);
}
