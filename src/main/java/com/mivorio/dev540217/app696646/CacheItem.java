package com.mivorio.dev540217.app696646;

/**
 * One entry of the audio cache, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int size;

    /**
     * A new entry with status NONE, no file and nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
