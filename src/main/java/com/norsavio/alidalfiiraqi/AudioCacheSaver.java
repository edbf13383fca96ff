package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is given (AUDIO_CACHE) to the file FILENAME in the app's files folder
 * and answers AudioCacheService with SAVED, or ERROR, or CANCELLED when it was stopped before the
 * file was in place. The index goes to a side file first, so a failed save keeps the old one.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			File part = new File(file.getPath() + ".part");
			// The stream is closed before the rename, so the side file is complete when it
			// replaces the target.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
				cache.write(out);
			}
			// This is checked only after the write is done: a stop during the write lets it
			// finish, then the side file is deleted.
			if (stopped) {
				part.delete();
				result = "CANCELLED";
			} else if (part.renameTo(file)) {
				result = "SAVED";
			}
		} catch (IOException | IllegalArgumentException e) {
			// answered with ERROR
		}
		// The action is built from result, so it ends in SAVED, CANCELLED or ERROR.
		Intent broadcast = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}
}
