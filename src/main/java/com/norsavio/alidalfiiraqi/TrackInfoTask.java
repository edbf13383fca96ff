package com.norsavio.alidalfiiraqi;

import android.os.AsyncTask;

/**
 * The track info lookups' common base: looks one source up in the background and hands the
 * result, or the exception that stopped the lookup, to the UI thread. A cancelled lookup reports
 * nothing.
 */
public abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {

	private Exception failure;

	protected abstract Result lookUp(Source source) throws Exception;

	protected abstract void onFound(Result result);

	protected abstract void onFailed(Exception e);

	@Override
	protected final Result doInBackground(Source... sources) {

		try {
			// Only the first source is looked up; any further ones are ignored.
			return lookUp(sources[0]);
		} catch (Exception e) {
			// Written on the background thread and read in onPostExecute, which AsyncTask runs
			// after doInBackground returns.
			failure = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {

		// A failure reaches onFailed only; a null result without a failure still goes to onFound.
		if (failure != null) {
			onFailed(failure);
		} else {
			onFound(result);
		}
	}
}
