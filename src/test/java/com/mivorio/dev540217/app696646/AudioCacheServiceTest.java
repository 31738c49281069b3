/*
 * Exercises the audio cache service end to end against a local HTTP server that serves five bytes
 * of audio at /a.mp3. Each test sends intents whose action and extra names are built from the
 * package prefix. The send helper then plays Android's part: it runs every service the handling
 * started through IntentService's worker method, and idles the main looper so the broadcasts are
 * delivered. The assertions read the service's cache state and the STATUS_CHANGE broadcasts in the
 * order they were sent. One test drives the cache map directly, checking when it notifies its
 * listener and that it survives a Parcel round trip.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.mivorio.dev540217.app696646.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names, e.g. P +
     * ".extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev540217.app696646";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the thread that executes them, so their work is done before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 5 matches the bytes of "sound" written next.
            ex.sendResponseHeaders(200, 5);
            try (OutputStream out = ex.getResponseBody()) { out.write("sound".getBytes()); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends a screen's intent to the service, then runs what it started and delivers the broadcasts, as Android would. */
    private AudioCacheService send(AudioCacheService service, String action, String extra, String value) throws Exception {
        // A null service gets a freshly created one; passing one back keeps its in-memory cache
        // between sends.
        if (service == null) service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + ".extra." + extra, value), 0, 1);
        // onHandleIntent is protected, so it is reached by reflection; invoking the IntentService
        // method dispatches to the subclass's override.
        Method run = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        run.setAccessible(true);
        // Handling one intent can start further services, so the loop drains them one at a time,
        // building each from its own intent and running its worker method synchronously, then
        // idling so the broadcasts it sent reach their receivers.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            run.invoke(Robolectric.buildService(type, next).create().get(), next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also idles when nothing was started, so broadcasts sent directly by onStartCommand are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * The STATUS extra of every STATUS_CHANGE broadcast so far, in the order sent.
     */
    private List<String> statuses() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + ".AudioCache.broadcast.STATUS_CHANGE").equals(i.getAction())) sent.add(i.getStringExtra(P + ".extra.STATUS"));
        }
        return sent;
    }

    @Test
    public void downloadThenDelete() throws Exception {
        AudioCacheService service = send(null, "DOWNLOAD", "FROM_URI", url);
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertTrue(file.exists());
        assertTrue(service.getItem(url).downloaded);
        // A download passes through exactly these three statuses.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());

        send(service, "DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // After the delete the URL is still known to the service, with its status back to READY.
        assertEquals(CacheState.READY, service.getStatus(url));
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        AudioCacheService first = send(null, "DOWNLOAD", "FROM_URI", url);
        send(first, "SAVE_CACHE", "FILENAME", "");
        // The second service is newly created, so it can know the URL only from the file the first
        // one saved under the same FILENAME value.
        AudioCacheService second = send(null, "LOAD_CACHE", "FILENAME", "");
        assertEquals(first.getFilePath(url), second.getFilePath(url));
        assertTrue(second.isDownloaded(url));
        assertEquals(CacheState.DOWNLOADED, second.getStatus(url));
    }

    @Test
    public void failedDownloadIsError() throws Exception {
        // The server has no context for /none.mp3, so the request gets a 404 reply.
        String missing = url.replace("a.mp3", "none.mp3");
        AudioCacheService service = send(null, "DOWNLOAD", "FROM_URI", missing);
        assertEquals(CacheState.ERROR, service.getStatus(missing));
        assertFalse(service.isDownloaded(missing));
    }

    @Test
    public void mapCreatesEntriesTellsChangesAndParcels() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        // Each notification is recorded as key plus status, e.g. "uQUEUED".
        map.setListener((key, status) -> heard.add(key + status));
        // Setting the downloaded flag on an unknown key does not create an entry.
        map.setDownloaded("u", true);
        assertFalse(map.contains("u"));
        map.setStatus("u", CacheState.QUEUED);
        // The repeated QUEUED status and the later flag and path changes add nothing to heard, so
        // only the first status change is announced.
        map.setStatus("u", CacheState.QUEUED);
        map.setDownloaded("u", true);
        map.setFilePath("u", "/f");
        assertEquals(Arrays.asList("uQUEUED"), heard);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read must start from the beginning of what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(CacheState.QUEUED, copy.getStatus("u"));
        assertTrue(copy.isDownloaded("u"));
        assertEquals("/f", copy.getFilePath("u"));
    }

    @Test
    public void loadingUnsavedFileGivesEmptyCache() throws Exception {
        // Loading a file that was never saved still announces LOADED, exactly once.
        send(null, "LOAD_CACHE", "FILENAME", "never_saved.dat");
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (P + ".AudioCache.broadcast.LOADED").equals(i.getAction())).count());
    }
}
