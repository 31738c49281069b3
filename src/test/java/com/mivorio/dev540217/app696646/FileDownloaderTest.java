/*
 * Checks the file downloader service against a local HTTP server that returns five bytes with a
 * chosen Content-Type. The download helper starts the server, builds an intent with the source
 * URL, the target path and text/html as the only unacceptable MIME type, and runs the service's
 * worker method directly on the test thread. It then returns every broadcast except progress ones.
 * The test downloads once as audio, checking the broadcasts and the file's bytes, then once as
 * HTML, expecting an error and no file.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The server is stopped in finally, so a failing download does not leave the port bound.
     */
    private static List<Intent> download(String type, File to) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, 5);
            try (OutputStream out = ex.getResponseBody()) { out.write("sound".getBytes()); }
        });
        server.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3")
                    .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                    .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
            FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
            service.onHandleIntent(intent);
        } finally {
            server.stop(0);
        }
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Progress broadcasts are dropped, leaving the downloading, downloaded and error ones.
            if (!FileDownloader.BROADCAST_PROGRESS.equals(i.getAction())) sent.add(i);
        }
        return sent;
    }

    @Test
    public void downloadsFileAndRefusesHtml() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File ok = new File(dir, "ok.mp3");
        List<Intent> sent = download("audio/mpeg", ok);
        // A good download sends exactly two of them: DOWNLOADING, then DOWNLOADED carrying the
        // absolute target path.
        assertEquals(2, sent.size());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, sent.get(0).getAction());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, sent.get(1).getAction());
        assertEquals(ok.getAbsolutePath(), sent.get(1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("sound", new String(Files.readAllBytes(ok.toPath())));

        // The shadow keeps broadcasts across calls, so they are cleared to leave only the second
        // download's.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        File html = new File(dir, "page.mp3");
        sent = download("text/html", html);
        // Only the last broadcast is checked, as an error; the HTML body must not be left on disk.
        assertEquals(FileDownloader.BROADCAST_ERROR, sent.get(sent.size() - 1).getAction());
        assertFalse(html.exists());
    }
}
