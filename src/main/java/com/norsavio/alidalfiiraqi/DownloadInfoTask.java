package com.norsavio.alidalfiiraqi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's SHOUTcast-style status page, 7.html on the stream's host and port,
 * whose body is "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class DownloadInfoTask extends TrackInfoTask<String, LoadedPlaylist> {

	public interface Callback {

		void onInfoLoaded(LoadedPlaylist result);

		// e is what stopped the lookup: the server could not be reached, answered with an error,
		// or its page is not a status page.
		void onInfoFailed(Exception e);
	}

	/**
	 * Hands a status on to a screen's track info, or the address whose page failed with its
	 * error type.
	 */
	public interface PlaylistCallback {

		void onPlaylistLoaded(LoadedPlaylist lp);

		void onPlaylistError(String url, int errorCode);
	}

	private static final int TIMEOUT = 15000;

	private final Callback callback;

	public DownloadInfoTask(Callback callback) {

		this.callback = callback;
	}

	@Override
	protected LoadedPlaylist lookUp(String streamUrl) throws IOException {

		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// The servers give the status page only to a browser; anything else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// Any answer other than 200 fails the lookup, carrying the code and address in the
			// message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + page);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			return parse(body.toString("UTF-8"), page);
		} finally {
			connection.disconnect();
		}
	}

	private static LoadedPlaylist parse(String html, URL page) throws IOException {

		// The title is last and may hold commas of its own.
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		if (fields.length < 7) {
			throw new IOException("Not a status page: " + page);
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Each of the first six fields must be a whole number, or the page is not taken as
				// a status page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			throw new IOException("Not a status page: " + page, e);
		}
		return new LoadedPlaylist(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], fields[6].trim());
	}

	@Override
	protected void onFound(LoadedPlaylist result) {

		callback.onInfoLoaded(result);
	}

	@Override
	protected void onFailed(Exception e) {

		callback.onInfoFailed(e);
	}
}
