/*
 * Drives each screen's playlist manager, an IntentService, through EXPAND, SAVE, LOAD and CANCEL
 * intents. It checks four outcomes: the broadcasts sent, the status kept in SharedPreferences, the
 * playlist held in a static field, and the JSON file in the app's files directory. Managers are
 * found by reflection from a screen number, so loops can cover screens 48 to 52 alike. serve()
 * starts the app's own HTTP server for expansion with a hook that lets a test act in the middle of
 * a request, and sent() uses seen as a cursor so each call returns only new broadcasts.
 */
package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix that every manager's extras share; a broadcast's status is read under X + "STATUS".
	 */
	private static final String X = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * No-op unless a test replaces it; the filter reads this field at each request, so a later
	 * assignment still takes effect.
	 */
	private Runnable onRequest = () -> { };
	/**
	 * How many broadcasts sent() has already returned.
	 */
	private int seen;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	// AppHost's serving, each request seen first by onRequest
	private void serve() throws Exception {
		HttpContext root = AppHost.serve(app);
		// Added before any request is served, so each later request under this context first runs
		// onRequest.
		root.getFilters().add(Filter.beforeHandler("onRequest", ex -> onRequest.run()));
		server = root.getServer();
	}

	private static Class<? extends IntentService> manager(int screen) throws Exception {
		// Screen 48 gives com.norsavio.alidalfiiraqi.Audio198048_PlaylistManager; asSubclass fails
		// at once if the class is not an IntentService.
		return Class.forName("com.norsavio.alidalfiiraqi.Audio1980" + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	private static Playlist current(int screen) throws Exception {
		// The accessor is static, hence the null receiver.
		return (Playlist)manager(screen).getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	// What a screen hands its manager before EXPAND or SAVE
	private void setCurrent(int screen, boolean withTracks) throws Exception {
		Playlist.Builder b = new Playlist.Builder(app);
		// For screen 48 this is "Audio198048/playlist_48". The expand test expects it back as the
		// playlist id, with the part before the slash as folderPath.
		b.cacheKey = "Audio1980" + screen + "/playlist_" + screen;
		if (withTracks) {
			// Without tracks the playlist starts empty, and EXPAND must fill it from the resource
			// ids in the intent.
			b.withResources(app, id(screen, "files"), id(screen, "titles"), id(screen, "descriptions"), id(screen, "types"));
		}
		manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, b.build());
	}

	private int id(int screen, String array) {
		// Screen 48 with "files" looks up the array Audio198048_track_files; an unknown name gives
		// 0.
		return app.getResources().getIdentifier("Audio1980" + screen + "_track_" + array, "array", app.getPackageName());
	}

	private Intent intent(int screen, String action) {
		// For screen 48 and "LOAD", the action ends in Audio198048.PlaylistManager.action.LOAD and
		// the file is Audio198048_playlist.json.
		return new Intent("com.norsavio.alidalfiiraqi.Audio1980" + screen + ".PlaylistManager.action." + action)
				.putExtra(X + "FILENAME", "Audio1980" + screen + "_playlist.json");
	}

	private Intent expand(int screen) {
		// With SAVE_AFTER_EXPANDING set, a successful expand broadcasts PLAYLIST_SAVED right after
		// PLAYLIST_EXPANDED.
		return intent(screen, "EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
				.putExtra(X + "FILES_RES_ID", id(screen, "files")).putExtra(X + "TITLES_RES_ID", id(screen, "titles"))
				.putExtra(X + "DESCRIPTIONS_RES_ID", id(screen, "descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", id(screen, "types"));
	}

	// One intent through a new instance of the manager, as Android starts it
	private IntentServiceController<? extends IntentService> run(int screen, Intent intent) throws Exception {
		// handleIntent runs the intent on the test thread, so its broadcasts and file are in place
		// when this returns.
		return Robolectric.buildIntentService(manager(screen), intent).create().handleIntent();
	}

	// The broadcasts sent since the last call: "PLAYLIST_SAVED", "ERROR:ERROR_EXPANDING", ...
	private List<String> sent() {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		List<String> out = new ArrayList<>();
		for (Intent i : all.subList(seen, all.size())) {
			// Keeps only the text after the last dot of the action.
			String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			// PLAYLIST_SAVED and the like stay bare. PLAYLIST_NOT_LOADED and any other action get
			// their status appended, as in "PLAYLIST_NOT_LOADED:STALE" or "ERROR:ERROR_SAVING".
			out.add(action.startsWith("PLAYLIST") && !action.endsWith("NOT_LOADED") ? action : action + ":" + i.getStringExtra(X + "STATUS"));
		}
		seen = all.size();
		return out;
	}

	private String status(int screen) {
		// Reads the status the manager stored for that screen; null when none was ever written.
		return app.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio1980" + screen + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void expandFetchesThePlaylistFileAndSavesTheTracks() throws Exception {
		serve();
		setCurrent(48, false);
		run(48, expand(48));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
		assertEquals(PlaylistStatus.SAVED, Audio198048_PlaylistManager.getStatus(app));
		Playlist p = Audio198048_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio198048/playlist_48", p.id);
		assertEquals("Audio198048", p.folderPath);
		// Six tracks, where screen 48's resource arrays alone give four, so expansion replaced at
		// least one entry with several tracks fetched from the server.
		assertEquals(6, p.size());
		AudioItem hymn = p.getItem(4);
		// The expected URL puts the track under the screen's folder on loopback port 18048.
		assertEquals("http://127.0.0.1:18048/Audio198048/evening.wav", hymn.url);
		assertEquals("Evening Hymn", hymn.title);
		assertEquals("Loopback Choir", hymn.artist);
		assertTrue(hymn.isDownloadable() && !hymn.source.isLiveStream());
		assertTrue(p.getItem(5).source.isLiveStream());
		assertTrue(new File(app.getFilesDir(), "Audio198048_playlist.json").isFile());
	}

	@Test
	public void expanderReadsPlsFiles() throws Exception {
		serve();
		// Entry 1 has a relative file and an "Artist - Title" title; entry 2 is absolute, has
		// length -1 and has no title.
		byte[] pls = "[playlist]\nFile1=a.wav\nTitle1=Band - Song\nLength1=30\nFile2=http://127.0.0.1:18048/live\nLength2=-1\nNumberOfEntries=2\n".getBytes();
		server.createContext("/dir/list.pls", ex -> {
			ex.sendResponseHeaders(200, pls.length);
			ex.getResponseBody().write(pls);
			ex.close();
		});
		// One input entry of type "playlist", with the fallback title "Fallback" and no
		// descriptions.
		Playlist p = new Playlist.PlaylistExpander("Audio198048/x", null).expand(new String[]{"http://127.0.0.1:18048/dir/list.pls"},
				new String[]{"Fallback"}, new String[0], new String[]{"playlist"}).getPlaylist();
		assertEquals(2, p.size());
		// The relative a.wav resolves against the .pls file's directory, and "Band - Song" splits
		// into artist Band and title Song.
		assertEquals("http://127.0.0.1:18048/dir/a.wav Song Band false", p.urlAt(0) + " " + p.getItem(0).title + " " + p.getItem(0).artist + " " + p.getItem(0).source.isLiveStream());
		// Entry 2 has no title in the file, so the fallback from the titles array is used.
		assertEquals("Fallback", p.getItem(1).title);
		assertTrue(p.getItem(1).source.isLiveStream());
	}

	@Test
	public void savedPlaylistLoadsBackFresh() throws Exception {
		setCurrent(48, true);
		Playlist saved = Audio198048_PlaylistManager.getCurrentPlaylist();
		// Repeat mode and current index are set before saving, to check that both survive the
		// file.
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		run(48, intent(48, "SAVE"));
		assertEquals(List.of("PLAYLIST_SAVED"), sent());
		// Clearing the static forces LOAD to read the file rather than find the playlist in
		// memory.
		Audio198048_PlaylistManager.setCurrentPlaylist(null);
		run(48, intent(48, "LOAD"));
		assertEquals(List.of("PLAYLIST_LOADED"), sent());
		assertEquals("FRESH", status(48));
		Playlist loaded = Audio198048_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.equalsPlaylist(saved));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
		// No file has been saved yet, so LOAD reports NOT_FOUND.
		run(48, intent(48, "LOAD"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent());
		setCurrent(48, true);
		run(48, intent(48, "SAVE"));
		// The sleep makes the saved file older than the 10 ms allowed below, so LOAD reports
		// STALE.
		Thread.sleep(20);
		run(48, intent(48, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", 10L));
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE"), sent());
		try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio198048_playlist.json"))) {
			out.write("<html>not a playlist</html>".getBytes());
		}
		run(48, intent(48, "LOAD"));
		// With an empty file name, LOAD sends ERROR rather than PLAYLIST_NOT_LOADED, and SAVE
		// fails with ERROR_SAVING.
		run(48, intent(48, "LOAD").putExtra(X + "FILENAME", ""));
		run(48, intent(48, "SAVE").putExtra(X + "FILENAME", ""));
		assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), sent());
		// an empty file is no playlist either, on every manager
		for (int screen = 48; screen <= 52; screen++) {
			// Creates the file, or truncates it, at zero bytes.
			new FileOutputStream(new File(app.getFilesDir(), "Audio1980" + screen + "_playlist.json")).close();
			run(screen, intent(screen, "LOAD"));
			assertEquals("screen " + screen, List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), sent());
			assertEquals("ERROR_LOADING", status(screen));
		}
	}

	@Test
	public void expandFailsWithoutPlaylistOrServer() throws Exception {
		Audio198048_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist there is nothing to expand.
		run(48, expand(48));
		setCurrent(48, false);
		// A playlist is set, but serve() was not called, so the fetch has no server to reach.
		run(48, expand(48));
		assertEquals(List.of("ERROR:ERROR_EXPANDING", "ERROR:ERROR_EXPANDING"), sent());
		// Both failures leave the playlist without tracks.
		assertNull(Audio198048_PlaylistManager.getCurrentPlaylist().getItem(0));
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		serve();
		setCurrent(48, false);
		IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(manager(48), expand(48)).create();
		// Sends CANCEL while the expand is inside its first request. The assertions expect the
		// manager to act on it from onStartCommand while onHandleIntent is still running.
		onRequest = () -> c.get().onStartCommand(intent(48, "CANCEL"), 0, 2);
		c.handleIntent();
		assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), sent());
		// A cancelled expand leaves the playlist empty and writes no file.
		assertEquals(0, Audio198048_PlaylistManager.getCurrentPlaylist().size());
		assertFalse(new File(app.getFilesDir(), "Audio198048_playlist.json").exists());
	}

	@Test
	public void everyManagerExpandsSavesLoadsAndCancels() throws Exception {
		serve();
		for (int screen = 48; screen <= 52; screen++) {
			setCurrent(screen, false);
			run(screen, expand(screen));
			// Screen 48 expands to six tracks, the others to four.
			assertEquals(screen == 48 ? 6 : 4, current(screen).size());
			run(screen, intent(screen, "LOAD"));
			IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(manager(screen), expand(screen)).create();
			// Here CANCEL arrives before the expand starts and still stops it, so a pending cancel
			// applies to the next expand.
			c.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
			c.handleIntent();
			assertEquals("screen " + screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR:CANCELLED_EXPANDING"), sent());
			assertEquals("CANCELLED_EXPANDING", status(screen));
		}
	}

	@Test
	public void screensReadTheStoredStatus() throws Exception {
		// With nothing stored yet, the status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio198048_PlaylistManager.getStatus(app));
		// commit() writes at once, so the next read sees the new status.
		app.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
		// EXPANDING answers true to all three checks, while SAVING below counts only for
		// isSavingOrExpanding.
		assertTrue(Audio198048_PlaylistManager.isExpanding(app) && Audio198048_PlaylistManager.isLoadingOrExpanding(app) && Audio198048_PlaylistManager.isSavingOrExpanding(app));
		app.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager", 0).edit().putString("STATUS", "SAVING").commit();
		assertTrue(Audio198048_PlaylistManager.isSavingOrExpanding(app));
		assertFalse(Audio198048_PlaylistManager.isLoadingOrExpanding(app) || Audio198048_PlaylistManager.isExpanding(app));
	}
}
