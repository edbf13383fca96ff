/*
 * Drives the Audio198048 screen's long-press menu under Robolectric: Track info for a bundled
 * clip, a remote file and a live stream, the lookups that fail, and the actions that set the
 * ringtone, notification sound and alarm. Tags are planted in ShadowMediaMetadataRetriever under
 * the exact data source the screen will open. trackInfo walks the progress dialog and then the
 * info dialog by their managed ids. defaultSound reads back the media store row behind a default
 * sound. Each test gets a freshly opened screen from AppHost, which is closed after it.
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio198048LongPressTest {

	/**
	 * Planted tags and thrown errors for SERVER + "remote.wav" only take effect if the screen
	 * opens exactly that string.
	 */
	private static final String SERVER = "http://127.0.0.1:18048/Audio198048/";

	private final AppHost host = new AppHost();
	private Audio198048 screen;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio198048.class);
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * Plants title, artist, album and year, in that order, for one data source. values needs at
	 * least four entries, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private void tags(DataSource source, String... values) {
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		for (int i = 0; i < keys.length; i++) {
			ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
		}
	}

	// Long-press -> Track info: the progress dialog until the lookup ends, then the info dialog's texts
	private List<String> trackInfo(int position) throws Exception {
		pick(screen, position, "Track info");
		TrackInfoTask<?, ?> task = screen.trackInfoTask;
		// Progress dialog 3 is checked only when a background lookup was started. get() then
		// blocks until that work ends, so the settle below sees its result.
		if (task != null) {
			assertTrue(shadowOf(screen).getDialogById(3).isShowing());
			task.get();
		}
		host.settle();
		assertNull(shadowOf(screen).getDialogById(3));
		List<String> shown = List.of();
		AlertDialog info = (AlertDialog)shadowOf(screen).getDialogById(2);
		// If no info dialog shows, the empty list is returned, and failedLookups relies on that to
		// detect the toast-only path.
		if (info != null && info.isShowing()) {
			shown = lines(info);
			info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.settle();
			assertFalse(info.isShowing() || screen.showingTrackInfo);
			// Android prepares a managed dialog on every show, Robolectric only a new one
			screen.removeDialog(2);
		}
		return shown;
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledClipAndARemoteFile() throws Exception {
		// Asset clips reach the retriever as a file descriptor. The transform turns that
		// descriptor into "asset@" plus its start offset, so the tags can be keyed to the offset
		// that openFd reports.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset = screen.getAssets().openFd("Audio198048/tone_a.wav").getStartOffset();
		tags(DataSource.toDataSource("asset@" + offset), "Chime", "Loopback Choir", "Tones", "2024");
		tags(DataSource.toDataSource(SERVER + "remote.wav"), "", "Loopback Band", "Downloads", "2023");
		// The expected order is title, artist, album and year, followed by the track's
		// description.
		assertEquals(List.of("Chime", "Loopback Choir", "Tones", "2024", "A short bundled clip"), trackInfo(0));
		// no title tag: the track's own title
		assertEquals(List.of("Morning Download", "Loopback Band", "Downloads", "2023", "A file from the loopback server"),
			trackInfo(2));
	}

	@Test
	public void trackInfoShowsALiveStreamsServerStatus() throws Exception {
		// For a stream, the first text joins the title and a second name with a blank line. The
		// second text is a status block of listener counts and bitrate, and the third is the
		// description.
		assertEquals(List.of("Morning Radio\n\nLoopback Live",
			"Online\nCurrent listeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps",
			"A live stream from the loopback server"), trackInfo(3));
	}

	@Test
	public void failedLookups() throws Exception {
		// a bundled clip that cannot be opened: a message, no info dialog
		((AudioListAdapter)list(screen).getAdapter())
			.getItem(1).url = "missing.wav";
		// The empty list means no info dialog appeared, so the toast is the only report of the
		// failure.
		assertEquals(List.of(), trackInfo(1));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// unreadable tags: the track's own title and description
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SERVER + "remote.wav"), new RuntimeException());
		// When the retriever throws for this source, the tag lines drop out entirely instead of
		// showing blanks.
		assertEquals(List.of("Morning Download", "A file from the loopback server"), trackInfo(2));
		// a stream server that does not answer is not asked again
		AudioItem stream = ((AudioListAdapter)list(screen).getAdapter()).getItem(3);
		int port;
		// Binding port 0 yields a free loopback port. Closing the socket at the end of the try
		// leaves nothing listening there, so the first lookup is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		stream.url = "http://127.0.0.1:" + port + "/live";
		assertEquals(List.of("Morning Radio", "A live stream from the loopback server"), trackInfo(3));
		// A server now answers on that same port, yet the next lookup still returns the same
		// fallback texts.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/7.html", exchange -> {
			// The declared length of 13 matches the body's byte count, as HttpServer expects for a
			// fixed-length reply.
			exchange.sendResponseHeaders(200, 13);
			exchange.getResponseBody().write("1,1,1,1,1,1,x".getBytes());
			exchange.close();
		});
		server.start();
		List<String> again = trackInfo(3);
		server.stop(0);
		assertEquals(List.of("Morning Radio", "A live stream from the loopback server"), again);
	}

	// The default sound of the type as the media store holds it; its file is a copy of the track
	private String defaultSound(int type, String track) throws Exception {
		String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
			MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor c = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type),
				columns, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertArrayEquals(Files.readAllBytes(Paths.get(track)), Files.readAllBytes(Paths.get(c.getString(0))));
			// For example, "Morning Chime in Ringtones 100" is the title, then the relative path
			// with its slashes removed, then the ringtone, notification and alarm flags as digits.
			return c.getString(1) + " in " + c.getString(2).replace("/", "") + " " + c.getInt(3) + c.getInt(4) + c.getInt(5);
		}
	}

	/**
	 * Clicks a button on the newest dialog, then settles so the effects of its handler can be
	 * observed.
	 */
	private void answer(int button) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle();
	}

	@Test
	public void longPressSetsTheRingtoneNotificationSoundAndAlarmThroughThePermissionSteps() throws Exception {
		// Storage reads as mounted and write-settings as refused, so the action has to go through
		// both permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		pick(screen, 0, "Set as ringtone");
		// first step: the system screen that lets the app change settings
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
		// The op is switched to allowed before the result is delivered, which matches what the
		// settings screen would have left behind.
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// second step: storage
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(storage.requestedPermissions));
		// The grant is made on the application before the callback, so the granted state agrees
		// with the result array passed in.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
			new int[]{PackageManager.PERMISSION_GRANTED});
		// Settling lets the started work write the copy and set the default before it is read
		// back.
		host.settle();
		assertEquals("Morning Chime in Ringtones 100",
			defaultSound(RingtoneManager.TYPE_RINGTONE, "src/main/assets/Audio198048/tone_a.wav"));
		// both granted now: straight to the service
		host.longPress(screen, 2, "Set as notification sound");
		host.longPress(screen, 1, "Set as alarm");
		assertEquals("Morning Download in Notifications 010",
			defaultSound(RingtoneManager.TYPE_NOTIFICATION, "src/server/Audio198048/remote.wav"));
		assertEquals("Morning Bell in Alarms 001", defaultSound(RingtoneManager.TYPE_ALARM, "src/main/assets/Audio198048/tone_b.wav"));

		// Position 3 is the live stream. The action is refused with a toast that names the kind of
		// sound.
		pick(screen, 3, "Set as alarm");
		assertEquals("A live stream cannot be set as alarm", ShadowToast.getTextOfLatestToast());
	}
}
