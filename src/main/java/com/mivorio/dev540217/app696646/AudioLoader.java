package com.mivorio.dev540217.app696646;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (the comma separated "7.html" page of a
 * SHOUTCAST server: current listeners, stream status, peak, max, unique listeners, bitrate and
 * song title) and hands the parsed values on.
 */
public class AudioLoader extends TrackInfoTask<String, TrackMetadata> {
	/** The server could not be reached or read; the failing URL is passed on. */
	static final int ERROR_CONNECTION = -1;
	/** The page could not be parsed; the failing URL is passed on. */
	static final int ERROR_PARSE = -3;

	/**
	 * Receives a live stream's status. A failure first reaches onError, then onResult with null.
	 */
	public interface ResultListener {
		void onResult(TrackMetadata result);

		default void onError(String html, int code) {
		}
	}

	private String errorText;
	private int errorCode;

	public AudioLoader(ResultListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		String page = statusPageUrl(params[0]);
		String html;
		try {
			html = fetch(page);
		} catch (IOException e) {
			errorText = params[0];
			errorCode = ERROR_CONNECTION;
			return null;
		}
		TrackMetadata metadata = parse(html);
		if (metadata == null) {
			errorText = params[0];
			errorCode = ERROR_PARSE;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		if (result == null)
			resultListener.onError(errorText, errorCode);
		resultListener.onResult(result);
	}

	/** The status page sits at the root of the stream's server. */
	static String statusPageUrl(String streamUrl) {
		URL url;
		try {
			url = new URL(streamUrl);
		} catch (IOException e) {
			return streamUrl;
		}
		return url.getProtocol() + "://" + url.getAuthority() + "/7.html";
	}

	private static String fetch(String page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// SHOUTCAST servers answer a browser with the status page, anything else with the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1 && out.size() < 65536)
				out.write(buffer, 0, count);
			in.close();
			return out.toString("ISO-8859-1");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * "<html><body>12,1,40,100,30,128,Artist - Song</body></html>" gives 12 current listeners,
	 * online, peak 40, max 100, 30 unique listeners, 128 kbit/s and the song title, which may
	 * itself hold commas. Anything else gives null.
	 */
	static TrackMetadata parse(String html) {
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		String[] values = body.split(",", 7);
		if (values.length < 7)
			return null;
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.online = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = values[6].trim();
		return metadata;
	}
}
