package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	static final String X = "com.norsavio.alidalfiiraqi.SetRingtoneService.";
	static final byte[] SOUND = "RIFF-sound".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private String serve(String path) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, SOUND.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(SOUND); }
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// Runs the service on the intent as the screen sends it; returns the action it broadcast
	private String set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(X + "AUDIO_ITEM", item)
				.putExtra(X + "AUDIO_FOLDER", folder).putExtra(X + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	// The default sound of the type, as the media store holds it: file, title, type flags
	private String[] defaultSound(int type, byte[] sound) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertArrayEquals(sound, Files.readAllBytes(new File(c.getString(0)).toPath()));
			return new String[]{c.getString(1), c.getString(2).replace("/", ""), c.getString(3) + c.getString(4) + c.getString(5)};
		}
	}

	@Test
	public void setsABundledClipOrARemoteFileAsEachSoundType() throws Exception {
		String host = serve("/tones/");
		assertEquals(X + "RINGTONE_SET", set(new AudioItem("tone_a.wav", "Bell", "", AudioItem.Source.ASSET), "Audio198048", 1));
		assertEquals(X + "RINGTONE_SET", set(new AudioItem(host + "/tones/ding.wav", "Ding", "", AudioItem.Source.REMOTE), "", 2));
		assertEquals(X + "RINGTONE_SET", set(new AudioItem(host + "/tones/wake.wav", "Wake", "", AudioItem.Source.REMOTE), "", 4));
		byte[] clip = Files.readAllBytes(new File("src/main/assets/Audio198048/tone_a.wav").toPath());
		assertArrayEquals(new String[]{"Bell", "Ringtones", "100"}, defaultSound(RingtoneManager.TYPE_RINGTONE, clip));
		assertArrayEquals(new String[]{"Ding", "Notifications", "010"}, defaultSound(RingtoneManager.TYPE_NOTIFICATION, SOUND));
		assertArrayEquals(new String[]{"Wake", "Alarms", "001"}, defaultSound(RingtoneManager.TYPE_ALARM, SOUND));
	}

	@Test
	public void refusesALiveStreamAndAFileItCannotRead() throws Exception {
		String host = serve("/tones/");
		assertEquals(X + "ERROR", set(new AudioItem(host + "/live", "Radio", "", AudioItem.Source.STREAM), "", 1));
		assertEquals(X + "ERROR", set(new AudioItem(host + "/gone.wav", "Gone", "", AudioItem.Source.REMOTE), "", 2));
		assertEquals(X + "ERROR", set(new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET), "Audio198048", 4));
		for (int type : new int[]{1, 2, 4}) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}
}
