package com.norsavio.alidalfiiraqi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells its callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Object> {

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= goes on after a failure, so every file is tried and one failure makes the result
			// false. No paths at all gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread, so the callback may touch views.
		callback.onDeleted((Boolean) result);
	}
}
