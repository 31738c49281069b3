package com.mivorio.dev540217.app696646;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HttpURLConnection downloads for FileDownloader. Failures are thrown as IOException, never
 * returned as null.
 */
public final class HttpDownloader {
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * Reports a download's progress. addBytes gets the expected size when the server states it;
	 * onProgress gets the bytes written so far and returns true to cancel.
	 */
	public interface ProgressCallback {
		boolean onProgress(long progressBytes);
		void addBytes(long bytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Connects to url and checks the response code. acceptHeader may be null; FileDownloader passes
	 * null for extraHeaders, which is not read.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader,
			Map<String, String> extraHeaders, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setConnectTimeout(connectTimeoutMs);
		http.setReadTimeout(readTimeoutMs);
		http.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			http.setRequestProperty("Accept", acceptHeader);
		}
		int code = http.getResponseCode();
		if (code < 200 || code >= 300) {
			http.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return http;
	}

	/** True when the response's media type (without parameters) is one of unacceptableTypes. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection,
			Collection<String> unacceptableTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
		for (String type : unacceptableTypes) {
			if (mediaType.equals(type.trim().toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to a ".part" file beside destFile and renames it when complete.
	 * Returns false, leaving no file, when the callback cancels.
	 */
	public static boolean downloadToFile(HttpURLConnection connection, File destFile,
			ProgressCallback callback) throws IOException {
		File partFile = new File(destFile.getPath() + ".part");
		boolean complete = false;
		try {
			long length = connection.getContentLength();
			if (length >= 0) {
				callback.addBytes(length);
			}
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					long written = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						written += count;
						if (callback.onProgress(written)) {
							return false;
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (destFile.exists() && !destFile.delete() || !partFile.renameTo(destFile)) {
				throw new IOException("Cannot write " + destFile);
			}
			complete = true;
			return true;
		} finally {
			if (!complete) {
				partFile.delete();
			}
			connection.disconnect();
		}
	}
}
