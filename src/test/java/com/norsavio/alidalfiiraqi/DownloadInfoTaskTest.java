/*
 * Checks that DownloadInfoTask turns a stream's status page into listener counts and a title, and
 * that every failure reaches the callback as an IOException with no result. Each test starts a
 * loopback server, sets page, runs a task with a fresh Got and reads back what the callback
 * recorded. The server only answers /7.html while the task is given the /live address, so a result
 * shows that the task fetched /7.html on the stream's host as a browser.
 */
package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTaskTest {

	// What a lookup handed to its callback
	static class Got implements DownloadInfoTask.Callback {
		LoadedPlaylist status;
		Exception error;

		public void onInfoLoaded(LoadedPlaylist result) { status = result; }
		public void onInfoFailed(Exception e) { error = e; }
	}

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it between
	 * runs.
	 */
	private volatile String page;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	// A stream server on loopback: 7.html to a browser, the stream to anything else
	private String streamUrl() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
			byte[] body = (browser ? String.valueOf(page) : "ICY-AUDIO").getBytes("UTF-8");
			// A null page gives 404, though a body is still written.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	private static void run(DownloadInfoTask task, String url) throws Exception {
		// get() waits for the background work; idle() then runs what was posted to the main
		// looper, which is where the callback is expected to arrive.
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheLiveStreamStatusPage() throws Exception {
		String url = streamUrl();
		// Six numbers come before the title, and the title keeps everything after the sixth comma.
		// So "Band &amp; Co - Song, live" keeps its comma and has its entity decoded to "Band & Co
		// - Song, live".
		page = "<html><body>12,1,40,500,30,128,Band &amp; Co - Song, live</body></html>";
		Got got = new Got();
		run(new DownloadInfoTask(got), url);
		LoadedPlaylist s = got.status;
		assertEquals(12, s.currentListeners);
		assertEquals(1, s.online);
		assertEquals(40, s.peakListeners);
		assertEquals(500, s.maxListeners);
		assertEquals(30, s.uniqueListeners);
		assertEquals(128, s.bitrate);
		assertEquals("Band & Co - Song, live", s.getTitle());
	}

	@Test
	public void statusPageFailuresReachTheCallback() throws Exception {
		String url = streamUrl();
		// The three pages are a 404, a page with no number row, and a row whose fourth field is
		// "x" instead of a number.
		String[] pages = {null, "<html><body>Server is being updated</body></html>", "1,1,5,x,2,64,Song"};
		for (String p : pages) {
			page = p;
			Got got = new Got();
			run(new DownloadInfoTask(got), url);
			assertNull(got.status);
			assertTrue(got.error instanceof IOException);
		}
	}
}
