/*
 * Runs SetRingtoneService on three tracks it must refuse. It checks that each run broadcasts X +
 * "ERROR" and that none of the ringtone, notification or alarm defaults was set. The refused
 * tracks are a live stream, a remote file the server cannot supply, and an asset missing from its
 * folder.
 */
package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of the service's extras and broadcast actions.
	 */
	static final String X = "com.norsavio.alidalfiiraqi.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	// Runs the service on the intent as the screen sends it; returns the action it broadcast
	private String set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(X + "AUDIO_ITEM", item)
				.putExtra(X + "AUDIO_FOLDER", folder).putExtra(X + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast matters, since earlier runs' broadcasts stay in the list.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void refusesALiveStreamAndATrackItCannotRead() throws Exception {
		// a server that has none of the files
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// No contexts are created, so every request gets a 404.
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals(X + "ERROR", set(new AudioItem(host + "/live", "Radio", "", AudioItem.Source.STREAM), "", 1));
			assertEquals(X + "ERROR", set(new AudioItem(host + "/gone.wav", "Gone", "", AudioItem.Source.REMOTE), "", 2));
		} finally {
			server.stop(0);
		}
		// An asset is read from the app, so this case needs no server.
		assertEquals(X + "ERROR", set(new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET), "Audio198048", 4));
		// Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm.
		for (int type : new int[]{1, 2, 4}) {
			// A null default means no refused track was left set as a sound.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}
}
