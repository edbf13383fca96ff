/*
 * IntentService runs onHandleIntent for each request in turn on one worker thread, while
 * onStartCommand sees every intent first on the main thread, so a cancel can flag the running
 * loader or expander at once. The static currentPlaylist is the hand-off point: a successful load
 * or expand stores it before broadcasting, EXPAND builds from it and SAVE writes it, so those two
 * need a prior load or setCurrentPlaylist. Each status change is committed to a private
 * preferences file, which the static helpers read to answer callers outside the service.
 */
package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background, reporting progress
// through broadcasts and a status value kept in shared preferences.

public class Audio198048_PlaylistManager extends IntentService {

	/**
	 * Preference key holding the enum name of the latest status, in the file used by both
	 * setStatus and getStatus.
	 */
	public static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and stays reachable through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it holds for the rest of
	 * this instance.
	 */
	private volatile boolean cancelRequested = false;

	public Audio198048_PlaylistManager() {

		super("Audio198048_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name must match a PlaylistStatus constant
	 * or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {

		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(statusName);
			}
		}

		return ps;
	}

	/**
	 * Returns a playlist only when the read completes and is fresh enough, setting FRESH;
	 * otherwise returns null with STALE, NOT_FOUND or ERROR_LOADING, or with the status untouched
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A max age of zero or less turns the check off. Example: with 86400000 ms and
					// a file stamped 25 hours ago, age is 90000000 and the status becomes STALE; a
					// stamp in the future also counts as stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast
	 * when the playlist is null, the filename is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist p, String filename) {

		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(Playlist p) {

		currentPlaylist = p;
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.norsavio.alidalfiiraqi.Audio198048.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell a cancel from a failure; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {

		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {

		PlaylistStatus ps = getStatus(cw);

		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {

		PlaylistStatus ps = getStatus(cw);

		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader is marked cancelled only while not saving, so a save in progress is not flagged
		// as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86400000 ms, one day.
				long maxAgeMilliseconds = intent.getLongExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							// Broadcast that the playlist was loaded.
							if (p != null) {
								Intent outgoing = new Intent();
								outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
								outgoing.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = p;
								outgoing.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(outgoing);
							}
						} else {
							Intent outgoing = new Intent();
							outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							outgoing.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as STALE or
							// NOT_FOUND.
							outgoing.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS", status.name());
							outgoing.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outgoing);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist curPlaylist = currentPlaylist;
				if (curPlaylist != null) {
					String playlistId = curPlaylist.id;
					// All four ids must name string-array resources; the default 0 names none, and
					// getStringArray then throws.
					int filesResId = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding;
					// Only an empty filename turns saving off; a null one leaves the extra in
					// charge, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
					} else {
						if (curPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
								if (playlistExpander != null) {
									String[] paths = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.creator = curPlaylist.creator;
									playlistExpander.annotation = curPlaylist.annotation;
									playlistExpander.info = curPlaylist.info;
									playlistExpander.image = curPlaylist.image;
									p = playlistExpander.expand(paths, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// An expander cancelled mid-run wins over any result it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// Broadcast that the playlist was expanded.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent outgoing = new Intent();
							outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outgoing.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							outgoing.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(outgoing);
						}
						// Saving runs in the same worker call, moving the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing was loaded or expanded, this
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel reaches a load or
			// expand still in progress instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, which also leads to onDestroy.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, where CANCEL does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
