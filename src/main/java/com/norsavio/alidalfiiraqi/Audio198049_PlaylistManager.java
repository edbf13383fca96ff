package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norsavio.alidalfiiraqi.Playlist.PlaylistExpander;
import com.norsavio.alidalfiiraqi.Playlist.PlaylistLoader;
import com.norsavio.alidalfiiraqi.Playlist.PlaylistLoader.StopReason;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
*/
public class Audio198049_PlaylistManager extends IntentService {

	//
	// Actions on the playlist file
	//
	
	// Load the playlist
	public static final String ACTION_LOAD = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.LOAD";

	// Expand the playlist
	public static final String ACTION_EXPAND = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.EXPAND";

	// Save the playlist
	public static final String ACTION_SAVE = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.SAVE";
	
	// Cancel loading/expanding/saving
	public static final String ACTION_CANCEL = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.CANCEL";

	// Passed as a String extra on EXTRA_FILENAME
	public static final String EXTRA_FILENAME = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME";
	
	// Maximum age of playlist in millisecs
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//
	// These extras identify the resources used to expand the playlist
	//
		
	// Resource ID to string array of file names for audio files
	public static final String EXTRA_FILES_RES_ID = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID";

	// Resource ID to string array of titles
	public static final String EXTRA_TITLES_RES_ID = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID";

	// Resource ID to string array of descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Resource ID to string array of track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// After expanding the playlist, save it with the specified filename. the filename
	// must be passed as EXTRA_FILENAME ("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME").
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	//
	// Broadcasts preceded by "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast."
	//
	//	When a playlist file has been successfully loaded, a broadcast with the action
	// PlaylistManager.broadcast.PLAYLIST_LOADED is fired. The filename parameter of the
	// playlist that was loaded should be passed as EXTRA_FILENAME.
	//
	//	When a playlist file has not been loaded, a broadcast with the action
	// PlaylistManager.broadcast.PLAYLIST_NOT_LOADED is fired. Possible causes for this are: error loading,
	// file not found or playlist too stale. The filename parameter and
	// the status are passed as EXTRA_FILENAME and EXTRA_STATUS.
	//
	//	When a playlist has been successfully expanded, a broadcast with the action
	// PlaylistManager.broadcast.PLAYLIST_EXPANDED is fired.
	//
	//	When a playlist has been successfully saved, a broadcast with the action
	// PlaylistManager.broadcast.PLAYLIST_SAVED is fired. The filename parameter of
	// the playlist that was saved should be passed as EXTRA_FILENAME.
	//
	// When an error has occurred, a broadcast with the action
	// PlaylistManager.broadcast.ERROR is fired. The status is passed as EXTRA_STATUS.
	// This error can occur during load, expand or save. For load and save, the
	// filename is passed as EXTRA_FILENAME if available. For expand, the playlist ID
	// of the current playlist is passed as EXTRA_PLAYLIST_ID if available.
	//
	public static final String BROADCAST_PLAYLIST_LOADED = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with EXTRA_STATUS set to STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylistFile
	 * recorded last.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.ERROR";

	//
	// Extras for broadcasts preceded by "com.norsavio.alidalfiiraqi.PlaylistManager.extra."
	//
	public static final String EXTRA_STATUS = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS";
	/**
	 * Sent on expansion results; on errors it is only present when the current playlist was known.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file that mirrors the worker status, so static readers in other components can
	 * see it without a service instance.
	 */
	private static final String PREFSNAME = "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	
	// Current playlist
	private static Playlist currentPlaylist;

	// Whether cancelled or not
	private volatile boolean cancelled;
	
	// Status of our worker thread. This is written to memory as well as to preferences
	// so that it can be queried through the static methods
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The current loader, if loading or saving
	private volatile PlaylistLoader loader;
	
	// The current expander, if expanding
	private volatile PlaylistExpander expander;

	/**
	 * IntentService handles intents one at a time on a single worker thread named here, so load,
	 * expand and save never overlap.
	 */
	public Audio198049_PlaylistManager() {
		super("Audio198049_PlaylistManager");
	}

	//
	// Static methods to get info while the worker thread is busy
	//

	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist to become the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Read the status of the worker thread. This requires accessing preferences.
	 * @param context context to access preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing preference reads as UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Query whether it is busy expanding.
	 * @param context context to access preferences
	 * @return true if it is busy expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Query whether it is busy loading or expanding.
	 * @param context context to access preferences
	 * @return true if it is busy loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the preference once so both comparisons test the same value.
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Query whether it is busy saving or expanding.
	 * @param context context to access preferences
	 * @return true if it is busy saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * Update the status in memory and in preferences.
	 * @param status new status of the worker thread.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The in-memory copy is what broadcastError reports; the preference copy is what the
		// static queries see.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the status is on disk before the next step's
				// work or broadcast starts.
				edit.commit();
			}
		}
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stop a running load or expansion, unless busy saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// A save in progress is left to finish so the file is not left half written; only
			// loads are stopped here.
			loader.stopReason = StopReason.CANCELLED;
		}
		// A pending expansion is cancelled too, not just a running one.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Loads a file with the specified filename.
	 * If the file is too old, and maxAgeMillis is positive, then the status is
	 * updated to STALE and null is returned.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field so onStartCommand and onDestroy can stop it from another thread.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Get a timestamp
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// On cancel no status is set here; the caller reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A file dated in the future also counts as stale
					if (maxAgeMillis <= 0 || ((now - loader.timestamp) >= 0 && (now - loader.timestamp) <= maxAgeMillis)) {
						// Only on a fresh, uncancelled, error-free load is a playlist built; every
						// other path returns null.
						result = loader.toPlaylist(this);
						// We're fresh!
						updateStatus(PlaylistStatus.FRESH);
					} else {
						// Too stale
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex) {
				// Couldn't find the file
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				// Something else went wrong
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/*
	 * Saves the specified playlist to a file with the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set the status before saving, so queries can detect that saving is in progress
			updateStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returns early so the error status and broadcast below run only on invalid input
				// or an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Not succesful
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * This is the main method for the work of loading, expanding or saving the playlist.
	 * It runs on a worker thread.
	 * Use updateStatus() to change the status, which stores it in memory and in
	 * preferences, so that other components can query the status of this service
	 * while it is running.
	 */
		@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get the desired action from the intent
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// This action loads the specified file, replacing the current playlist.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the file's maximum age. Default is 1 day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					// Try to load the file
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The loading/expanding/saving of the file was cancelled.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Load successful. Send a broadcast to let everybody know.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load; failures
							// keep the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Not succesful
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// This action expands the current playlist.
				updateStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Zero is not a valid resource ID, so a missing extra makes getStringArray
					// throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still enables saving here; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								// Get the resources
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Pass other attributes
								expander.creator = oldPlaylist.creator;
								expander.annotation = oldPlaylist.annotation;
								expander.info = oldPlaylist.info;
								expander.image = oldPlaylist.image;
								
								// Attributes are copied onto the expander before expand so the
								// built playlist keeps the old creator, annotation, info and
								// image.
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Cancellation wins over a built playlist, matching the load path.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// See if we should save after expanding
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see the expansion
							// before any save result.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This action saves the current playlist.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and handles a null current playlist as a save
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
	  }
	}

	/**
	 * Runs on the main thread, so ACTION_CANCEL takes effect while onHandleIntent is still busy
	 * with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called via startService()
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop loading or expanding and stop the service.
				cancelled = true;
				if (loader != null) {
					loader.stopReason = StopReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below, so it is queued and reaches
				// onHandleIntent, which ignores it.
				stopSelf();
			}
		}    	
		return super.onStartCommand(intent, flags, startId);
	}
}
