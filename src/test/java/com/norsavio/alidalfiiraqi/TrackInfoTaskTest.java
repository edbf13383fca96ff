package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	// What a lookup handed to its callback
	static class Got implements DownloadInfoTask.Callback, MetadataTask.Callback {
		LoadedPlaylist status;
		MetadataTask.MetadataHolder tags;
		Exception error;

		public void onInfoLoaded(LoadedPlaylist result) { status = result; }
		public void onInfoFailed(Exception e) { error = e; }
		public void onMetadataLoaded(MetadataTask.MetadataHolder holder) { tags = holder; }
		public void onMetadataFailed(Exception e) { error = e; }
	}

	private HttpServer server;
	private volatile String page;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	// A stream server on loopback: 7.html to a browser, the stream to anything else
	private String streamUrl() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla");
			byte[] body = (browser ? page : "ICY-AUDIO").getBytes("UTF-8");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@SuppressWarnings("unchecked")
	private static <S> void run(TrackInfoTask<S, ?> task, S source) throws Exception {
		task.execute(source).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheLiveStreamStatusPage() throws Exception {
		String url = streamUrl();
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
		String[] pages = {null, "<html><body>Server is being updated</body></html>", "1,1,5,x,2,64,Song"};
		for (String p : pages) {
			page = p;
			Got got = new Got();
			run(new DownloadInfoTask(got), url);
			assertNull(got.status);
			assertTrue(got.error instanceof IOException);
		}
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		Got got = new Got();
		run(new DownloadInfoTask(got), "http://127.0.0.1:" + closedPort + "/live");
		assertTrue(got.error instanceof IOException);
	}

	@Test
	public void readsTheTagsOfARemoteFileOrFails() throws Exception {
		String url = "http://127.0.0.1:9/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Got got = new Got();
		run(new MetadataTask(got), url);
		assertEquals("Song Band Album 1999",
				got.tags.title + " " + got.tags.artist + " " + got.tags.album + " " + got.tags.year);

		String bad = "http://127.0.0.1:9/gone.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
		got = new Got();
		run(new MetadataTask(got), bad);
		assertNull(got.tags);
		assertTrue(got.error instanceof IllegalArgumentException);
	}

	@Test
	public void readsTheTagsOfAClipThroughItsDescriptor() throws Exception {
		File clip = File.createTempFile("clip", ".ogg");
		Files.write(clip.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip@16"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		Got got = new Got();
		run(new AssetInfoTask(got), afd);
		assertEquals("Band", got.tags.artist);
		assertNull(got.tags.title);
		assertTrue(!afd.getParcelFileDescriptor().getFileDescriptor().valid());
	}
}
