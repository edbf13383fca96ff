package com.norsavio.alidalfiiraqi;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, asking with the ACCEPT_HEADER given and
 * refusing a reply whose type is among UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING once
 * the reply is accepted, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or, after a CANCEL action for
 * the same FROM_URI, CANCELLED. The file is written beside TO_PATH and moved there when complete,
 * so a file at TO_PATH is always whole: without OVERWRITE it is kept and reported DOWNLOADED.
 */
public class FileDownloader extends Service {

	/**
	 * A single thread: downloads run one after another, in the order they were started.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
	private volatile int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromURI = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
		if ("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A CANCEL for a uri with no download, or with no uri, is ignored.
			Download download = fromURI != null ? downloads.get(fromURI) : null;
			if (download != null) {
				download.cancel();
			}
			lastStartId = startId;
			// The cancelled download removes itself when it ends and stops the service then, if it
			// was the last one.
			stopIfIdle();
		} else {
			Download download = new Download(intent);
			// A second request for the same uri replaces the map entry while the earlier one still
			// runs. remove(fromURI, this) keeps that one from dropping the newer entry.
			downloads.put(fromURI, download);
			lastStartId = startId;
			executor.execute(download);
		}
		return START_NOT_STICKY;
	}

	// The start id is read before the check, so a start arriving meanwhile keeps the service.
	private void stopIfIdle() {
		int startId = lastStartId;
		if (downloads.isEmpty()) {
			stopSelf(startId);
		}
	}

	@Override
	public void onDestroy() {
		for (Download download : downloads.values()) {
			// A running download sees the flag at its next block. shutdown lets it end but takes
			// no new work.
			download.cancel();
		}
		executor.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(String event, String fromURI, Bundle extras) {
		Intent broadcast = new Intent("com.example.audioplayer.FileDownloader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		if (extras != null) {
			broadcast.putExtras(extras);
		}
		broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", fromURI);
		sendBroadcast(broadcast);
	}

	private final class Download implements Runnable {

		private final Intent request;
		private volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
		}

		// Seen before the transfer starts and between the blocks it reads.
		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			String fromURI = request.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			String toPath = request.getStringExtra("com.example.audioplayer.extra.TO_PATH");
			File file = new File(toPath);
			File part = new File(toPath + ".part");
			Bundle extras = new Bundle();
			extras.putString("com.example.audioplayer.extra.TO_PATH", toPath);
			try {
				// Without OVERWRITE an existing file is not fetched again, yet it is still
				// reported DOWNLOADED.
				if (request.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false) || !file.exists()) {
					fetch(fromURI, part, extras);
					// A failed move goes through the error path, which deletes the part file.
					if (!part.renameTo(file)) {
						throw new IOException(toPath);
					}
				}
				extras.putBoolean("com.example.audioplayer.extra.AUTOPLAY", request.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
				broadcast("DOWNLOADED", fromURI, extras);
			} catch (IOException e) {
				// No partial file is left behind after any failure.
				part.delete();
				// Any failure after a cancel is reported CANCELLED, not only the
				// InterruptedIOException the cancel raises.
				if (cancelled) {
					broadcast("CANCELLED", fromURI, null);
				} else {
					Bundle error = new Bundle();
					error.putString("com.example.audioplayer.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromURI, e.getMessage()));
					broadcast("ERROR", fromURI, error);
				}
			} finally {
				downloads.remove(fromURI, this);
				stopIfIdle();
			}
		}

		private void fetch(String fromURI, File part, Bundle extras) throws IOException {
			if (cancelled) {
				// A download cancelled while still queued never opens a connection.
				throw new InterruptedIOException();
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
			try {
				// A server that stops sending ends the download with an ERROR in time.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				String accept = request.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code);
				}
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
				// Compared by the bare type in lower case, e.g. "Audio/MPEG; charset=x" gives
				// "audio/mpeg", so entries in the list must be lower case.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					throw new IOException(type);
				}
				// Sent only once the status code and content type are accepted.
				broadcast("DOWNLOADING", fromURI, extras);
				part.getParentFile().mkdirs();
				byte[] buffer = new byte[8192];
				// Both streams are closed before the rename in run.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					for (int n; (n = in.read(buffer)) != -1; ) {
						if (cancelled) {
							throw new InterruptedIOException();
						}
						out.write(buffer, 0, n);
					}
				}
			} finally {
				connection.disconnect();
			}
		}
	}
}
