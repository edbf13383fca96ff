package com.norsavio.alidalfiiraqi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * loading, expansion and saving of playlists
 */

public class Audio198052_PlaylistManager extends IntentService {

    /**
     * Constants
     */

    private static final String PREFS_FILE
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager";
    private static final String PREFS_STATUS
            = "STATUS";
    private static final String LOAD_PLAYLIST
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.EXPAND";
    private static final String CANCEL_PLAYLIST
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.CANCEL";
    private static final String SAVE_PLAYLIST
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.SAVE";
    private static final String ERROR_PLAYLIST
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED
            = "com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILES_RES_ID
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS
            = "com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS";

    /**
     * A persistent reference to the current playlist. At any point
     * in time, this playlist may be in the state it was loaded from
     * storage (i.e., it may not be fully "expanded" with all of its
     * content).
     */

    private static Playlist currentPlaylist = null;

    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio198052_PlaylistManager() {
        super("Audio198052_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Stop an outstanding load or save, unless saving is in progress
        if (status != PlaylistStatus.SAVING
                && store != null && (store.isReading() || store.isWriting())) {
            // Setting stopReason only asks the loader to stop; it does not wait. A save is left to
            // finish, so a file is not cut off halfway.
            store.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
        }
        // Cancel any outstanding expansion
        if (expander !=  null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_PLAYLIST.equals(action)) {
                // This runs on the main thread in onStartCommand, before the intent is queued.
                // That lets it reach a load or expansion already running on the worker thread. The
                // CANCEL intent itself is still passed on to onHandleIntent, which ignores it.
                cancelled = true;
                if (store != null) {
                    store.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service once the queue is done, and onDestroy then cancels
                // any running work. The cancelled flag is never reset, so later loads and
                // expansions handled by this instance are all reported as cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                // Load an existing playlist, using the filename and
                // maximum age passed along with the Intent.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms (one day). The int
                // product fits, since it is below 2^31.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive through the flag, the loader or a leftover expander. Any
                    // of these makes the result count as cancelled, even when a playlist was read.
                    if (!cancelled
                            && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        Intent i;

                        if (loadedPlaylist != null) {
                            // Announce that the indicated playlist
                            // has been loaded successfully
                            if (loadedPlaylist != null) {
                                i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // Announce that the playlist could not be loaded
                            i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is the one loadPlaylist left behind, such as
                            // NOT_FOUND, STALE or ERROR_LOADING. Receivers can use it to tell why
                            // nothing was loaded.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Loading was cancelled -- broadcast it
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // An error has occurred -- broadcast it
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                // Load all of the components of the playlist and create a
                // model that is fully prepared for playback
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // The playlist is read into a local copy once, so the expansion works on one
                // playlist even if setCurrentPlaylist replaces the shared one meanwhile.
                Playlist shallowPlaylist = currentPlaylist;
                String playlistId = null;

                if (shallowPlaylist != null) {
                    playlistId = shallowPlaylist.id;

                    // A missing resource-id extra falls back to 0. 0 is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException. That exception is
                    // not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs a filename. An empty filename turns saving off,
                    // while a null filename is refused later in savePlaylist.
                    boolean saveAfterExpanding = "".equals(filename)
                            ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylist.id);
                    } else if (shallowPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Read the files of each track, along with string
                            // resources containing their titles, descriptions
                            // and types.
                            expander = new Playlist.PlaylistExpander(
                                    shallowPlaylist.id, shallowPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = shallowPlaylist.creator;
                                // The annotation, info and image are copied from the
                                // shallow playlist as well.
                                expander.annotation = shallowPlaylist.annotation;
                                expander.info = shallowPlaylist.info;
                                expander.image = shallowPlaylist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }
                    // The expander's cancel state is checked first. A cancelled expansion is then
                    // reported as cancelled, even if getPlaylist() still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast the cancellation
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null){
                        // Expansion has been completed successfully
                        setStatus(PlaylistStatus.EXPANDED);

                        // Announce that the playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make the expanded version the current playlist
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // An error has occurred -- broadcast it
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // An error has occurred -- broadcast it
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current, shallow or expanded. With no current
                // playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Obtains a reference to the current playlist included in
     * this service, created and maintained by executing and managing
     * loads and expansions
     * @return a reference to the current playlist
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines and retrieves persistent status information
     * @return status information about the current playlist
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, "UNKNOWN"));
            }
        }
        return status;
    }

    /**
     * Replaces the current playlist
     * @param currentPlaylist the new current playlist
     */

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio198052_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Causes the current playlist to be saved to persistent storage using
     * the filename provided
     * @param playlist the playlist to be saved
     * @param filename the filename under which to save it
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching storage.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Intent i;

            // The save loader is kept in store, so onDestroy sees it and, while status is SAVING,
            // does not cancel it.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }

            try {
                // Actually save the playlist to the file indicated.
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Announce that the playlist has been saved
                i = new Intent();
                i.setAction(PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                // An error has occurred -- broadcast it
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the stored one the same. commit() writes synchronously, so
     * readStatus from another component sees the new value at once. This runs on the worker
     * thread, except for calls made from onStartCommand.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the new status to persistent storage
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancel goes out under the same action. Receivers tell them apart by the
     * status extra and by which of filename or playlist id is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_PLAYLIST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Determines whether the current playlist is being expanded
     * @param context the calling Context
     * @return whether the current status is EXPANDING
     */

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the status is LOADING
     * @param context the calling Context
     * @return whether the current status is LOADING or EXPANDING
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the status is SAVING
     * @param context the calling Context
     * @return whether the current status is SAVING or EXPANDING
     */

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is taken before reading, so a slow load does not make the saved state
                // look older than it is.
                long currentTime = System.currentTimeMillis();
                store.read(this, filename);

                // Don't restore if loading was cancelled or nothing was read
                if (store.isCancelled() || store.hasFailed()) {
                    // Nothing to restore
                    if (!store.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Don't restore a state that is too old.
                    long age = currentTime - store.timestamp;
                    // A non-positive maxAge turns the age check off. A negative age (saved
                    // timestamp later than now) also counts as stale. With the default of
                    // 86,400,000 ms, a save made 25 hours ago is STALE and is not restored.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }
}
