/*
 * Checks how the stream-info loader reads a live stream's status page from a local HTTP server.
 * The server answers only /7.html, yet the loader is given .../stream, so metadata can arrive only
 * if the loader fetches that page on the stream's host. Each test sets the page text, runs the
 * loader on the thread pool, waits for it and idles the main looper so its listener callbacks run.
 * Every callback, result or error, is appended to one list, so the tests also check the order of
 * the calls.
 */
package com.mivorio.dev540217.app696646;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A live stream's info dialog rests on the status page the loader reads from the stream's server. */
@RunWith(RobolectricTestRunner.class)
public class AudioLoaderTest {
	private HttpServer server;
	private String page;
	private String url;
	/**
	 * Results and errors land here in call order; errors are stored as "code:text".
	 */
	private final List<Object> delivered = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// ISO-8859-1 gives one byte per character, so the declared length equals the page's
			// length.
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void load() throws Exception {
		AudioLoader loader = new AudioLoader(new AudioLoader.ResultListener() {
			@Override
			public void onResult(TrackMetadata result) {
				delivered.add(result);
			}

			@Override
			public void onError(String html, int code) {
				delivered.add(code + ":" + html);
			}
		});
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		// get() only waits for the background work; the listener is called on the main thread,
		// which idle() then runs.
		loader.get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesTheStreamsMetadata() throws Exception {
		// The first six comma-separated numbers fill the counters in order; everything after the
		// sixth comma, its own comma included, becomes the title.
		page = "<html><body>12,1,40,100,30,128,Artist - Song, live</body></html>";
		load();
		TrackMetadata metadata = (TrackMetadata) delivered.get(0);
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(30, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist - Song, live", metadata.getSongTitle());
	}

	@Test
	public void otherPageIsAParseErrorThenNoResult() throws Exception {
		page = "<html><body>Not a status page</body></html>";
		load();
		// The failing stream's URL, which the screens keep so as not to ask it again.
		assertEquals("-3:" + url, delivered.get(0));
		// After the error the listener still gets onResult, with null.
		assertNull(delivered.get(1));
	}
}
