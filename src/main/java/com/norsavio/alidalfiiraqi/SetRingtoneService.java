package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm: copies it into the public
 * folder of that sound type, registers the copy with the media store, makes it the default of
 * its type and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER";
	// RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4)
	private static final String EXTRA_RINGTONE_TYPE = "com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR";

	/**
	 * Milliseconds, used for both the connect and the read timeout: 15 seconds each.
	 */
	private static final int TIMEOUT = 15000;

	public SetRingtoneService() {

		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// The default 0 matches no sound type, so copy() throws and ERROR is broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		// Starts as ERROR, so a null item, a live stream and every caught failure all report
		// ERROR.
		String result = BROADCAST_ERROR;
		try {
			// A live stream never ends, so there is no file to copy.
			if (item != null && !item.source.isLiveStream()) {
				Uri uri = copy(item, folder, type);
				// The default is set only after the copy has been written and registered, so it
				// never points at a partial file.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			// A RuntimeException here is mostly a refused settings or storage permission.
			Log.w("SetRingtoneService", "Cannot set the sound", e);
		}
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(result).setPackage(getPackageName()));
	}

	/**
	 * Copies the track into the public folder of its sound type, through the media store, which
	 * registers the copy as it is made.
	 */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {

		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		InputStream in;
		if (item.isLocalAsset()) {
			// A bundled clip lies in the playlist's asset folder, as the screen opens it.
			String path = item.url;
			// An empty or absent folder means the clip lies at the root of the assets.
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			in = getAssets().open(path);
		} else {
			URLConnection connection = new URL(item.url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			in = connection.getInputStream();
		}
		// The copy takes the URL's last path segment as its file name, and the MIME type comes
		// from that name's extension.
		String name = Uri.parse(item.url).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// An extension the map does not know falls back to audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three flags is true, the one that matches the type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		OutputStream out = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the folder and hands the app its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					out = resolver.openOutputStream(uri);
				}
			} else {
				// Before Q the file is written straight into the public folder, and the DATA
				// column tells the media store where it lies.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				// The file is opened only once the media store row exists; a null uri leaves out
				// null and fails below.
				if (uri != null) {
					out = new FileOutputStream(file);
				}
			}
			if (out == null) {
				throw new IOException("The media store did not take " + name);
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The input is closed even when the media store refuses the copy.
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// Never null here: out is set only when uri is not null.
		return uri;
	}
}
