/*
 * Holds one CacheItem per key in a HashMap and travels between components as a Parcelable. Writers
 * go through obtain, which creates entries on demand; reads go through getItem, so an unknown key
 * never adds an entry. AudioCacheSaver and AudioCacheLoader use the items field directly, with the
 * same fields in the same order as the parcel code.
 */
package com.mivorio.dev540217.app696646;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev540217.app696646.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries in memory. Setting a status or a file path creates the entry for an unknown
 * key; the other setters change known entries only. The one listener hears every status change.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Shared placeholder, compared by reference; it must never get entries or a listener.
     */
    public static final AudioCacheMap _empty = new AudioCacheMap();

    /**
     * Package-private so the saver and loader services can walk and fill it; records are changed
     * in place, never replaced.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not parcelled, so a map built by CREATOR starts with no listener.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Two calls for one key return the same object, so changes made through it persist in the map.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String key) {
        // Falls back to CacheItem.empty() instead of inserting, which keeps the read methods below
        // from growing the map.
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev540217.app696646/cache/audio").getPath();
    }

    @Override
    public void setListener(final StatusListener value) {
        listener = value;
    }

    @Override
    public void setSize(final String key, final int value) {
        // Unknown keys are ignored here, while setStatusAt creates the entry.
        final CacheItem item = items.get(key);
        if (item != null) item.size = value;
    }

    @Override
    public void setStatusAt(final String key, final int value, final CacheState status) {
        // The size is stored before the status, so a listener fired by setStatus already sees the
        // new size.
        obtain(key).size = value;
        setStatus(key, status);
    }

    @Override
    public void setStatus(final String key, final CacheState status) {
        final CacheItem item = obtain(key);
        // Only a real change notifies; an entry that obtain just created notifies unless the
        // status equals the state a new CacheItem starts with.
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setFilePath(final String key, final String value) {
        obtain(key).filePath = value;
    }

    @Override
    public void setDownloaded(final String key, final boolean value) {
        final CacheItem item = items.get(key);
        if (item != null) item.downloaded = value;
    }

    @Override
    public boolean contains(final String key) {
        // True for any key that obtain has touched, even if its entry holds only defaults.
        return items.containsKey(key);
    }

    @Override
    public boolean isDownloaded(final String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheState getStatus(final String key) {
        return getItem(key).state;
    }

    @Override
    public String getFilePath(final String key) {
        return getItem(key).filePath;
    }

    /**
     * The URI's hash keeps names of different URIs apart; the guessed name keeps the extension.
     */
    @Override
    public String getCacheName(final String key) {
        // Integer.toHexString prints the hash unsigned, so a hash of -1 gives "ffffffff_" and then
        // the guessed name, with no minus sign.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    @Override
    public String generateFilePath(final String key) {
        // Only computes the path; it neither stores it in the entry nor creates the file.
        return new File(getCacheDirectory(), getCacheName(key)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the entries only; the listener stays behind.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The order is count, then per entry the key, state name, downloaded as 0 or 1, file path
        // and size; createFromParcel reads it back in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.filePath);
            out.writeInt(item.size);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant.
                final CacheItem item = map.obtain(in.readString());
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.size = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
