package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache index from the file FILENAME in the app's files folder and answers
 * AudioCacheService with LOADED and the index (AUDIO_CACHE), or ERROR when the file is missing
 * or unreadable, or CANCELLED when it was stopped before it was done.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set by onDestroy on another thread. It is volatile so that onHandleIntent sees it when it
	 * checks after the read.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		// The action starts as ERROR and only a completed read changes it, so any caught exception
		// is answered with ERROR.
		Intent broadcast = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			AudioCacheMap cache = AudioCacheMap.read(in);
			if (stopped) {
				broadcast.setAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			} else {
				broadcast.setAction("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
				broadcast.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", cache);
			}
		} catch (IOException | IllegalArgumentException e) {
			// answered with ERROR
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		// The file name is sent back with every answer, including ERROR and CANCELLED.
		broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
