/*
 * Persists one parcelled AudioCacheMap to a private app file as an entry count followed by
 * fixed-order records. Each request runs on the IntentService worker thread, and the outcome is
 * reported only by broadcast.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files folder, then broadcasts SAVED or
 * ERROR with that FILENAME. AudioCacheLoader reads the same format.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev540217.app696646.extra.AUDIO_CACHE");
        // Becomes SAVED only after close has succeeded, and close is what flushes the buffer.
        String action = "com.mivorio.dev540217.app696646.AudioCacheSaver.broadcast.ERROR";
        try {
            // MODE_PRIVATE replaces earlier contents rather than appending.
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, MODE_PRIVATE)));
            try {
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    // writeUTF throws UTFDataFormatException, an IOException, for strings over
                    // 65535 encoded bytes, which yields ERROR.
                    out.writeUTF(entry.getKey());
                    // Stored by name, which the loader turns back into a constant with valueOf.
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.filePath);
                    out.writeInt(item.size);
                }
            } finally {
                out.close();
            }
            action = "com.mivorio.dev540217.app696646.AudioCacheSaver.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app696646.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
