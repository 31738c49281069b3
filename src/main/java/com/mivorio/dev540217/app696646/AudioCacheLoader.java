package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev540217.app696646.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it as AUDIO_CACHE,
 * or ERROR, each with that FILENAME. A file never saved loads as an empty map, so the service
 * takes the name and saves to it later.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
        final AudioCacheMap cache = new AudioCacheMap();
        boolean loaded = true;
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                for (int count = in.readInt(); count > 0; count--) {
                    final String key = in.readUTF();
                    final CacheItem item = new CacheItem();
                    item.state = CacheState.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    item.filePath = in.readUTF();
                    item.size = in.readInt();
                    cache.items.put(key, item);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the empty map is the result.
        } catch (IOException e) {
            e.printStackTrace();
            loaded = false;
        }
        final Intent result = new Intent(loaded ? "com.mivorio.dev540217.app696646.AudioCacheLoader.broadcast.LOADED"
                : "com.mivorio.dev540217.app696646.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);
        if (loaded) {
            result.putExtra("com.mivorio.dev540217.app696646.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(result);
    }
}
