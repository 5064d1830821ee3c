/*
 * Fetches a live stream's status line off the main thread and reports it through a Listener.
 * doInBackground builds the status page URL, reads the whole body, strips markup and splits it
 * into seven fields; every failure returns null with errorCode set. onPostExecute, on the main
 * thread, turns null into an onError call followed by an empty StreamInfo, so the Listener always
 * gets one onStreamInfo per run. The url and errorCode fields are written by doInBackground and
 * read by onPostExecute.
 */
package com.caltavik.kalimosodo;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Looks up a live stream's info, started with execute(streamUrl). It fetches the status page
 * /7.html from the stream's server, whose body is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * and hands the StreamInfo to its Listener on the main thread. On failure the Listener gets the
 * stream's URL with an error code, then StreamInfo.empty() so the track info still shows.
 */
final class AudioLoadListener extends LoadTask<String, StreamInfo> {

	interface Listener {
		void onStreamInfo(StreamInfo info);

		void onError(String url, int code);
	}

	/** The status page could not be fetched. */
	static final int ERROR_NO_PAGE = -1;
	/** The server did not answer in time; it may later. */
	static final int ERROR_TIMEOUT = -2;
	/** The server's /7.html is not a status line. */
	static final int ERROR_NOT_STATUS = -3;

	private static final int TIMEOUT_MS = 15000;

	private final Listener listener;
	private String url;
	private int errorCode;

	AudioLoadListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL statusUrl = new URL(new URL(url), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers send the stream itself, not the page, to agents other than Mozilla.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_NO_PAGE;
					return null;
				}
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			// The song title may hold commas, so it is the rest of the line after the sixth.
			String[] values = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
			// Fewer than six commas in the body means it is not a status line, e.g. an HTML error
			// page.
			if (values.length < 7) {
				errorCode = ERROR_NOT_STATUS;
				return null;
			}
			return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			errorCode = ERROR_NOT_STATUS;
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the IOException one: SocketTimeoutException is a
			// subclass and would otherwise be reported as ERROR_NO_PAGE.
			errorCode = ERROR_TIMEOUT;
		} catch (IOException e) {
			errorCode = ERROR_NO_PAGE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(url, errorCode);
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}
}
