/*
 * An IntentService that loads, expands and saves playlists on its worker thread. onHandleIntent
 * handles the LOAD, EXPAND and SAVE actions, and onStartCommand handles CANCEL. Each step records
 * a PlaylistStatus in the volatile field and in private SharedPreferences, so the static helpers
 * can report progress to other components without a reference to the service. Results go out as
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE later read. A cancel sets a flag and stops the active loader or expander, and the
 * intent handler checks these before reporting each outcome.
 */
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
 * Run in background, e.g. loading saving playlists etc.
 */
public class Audio198050_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader    loader;

    /**
     * Set only by a CANCEL intent, and never reset in this instance, so later intents handled by
     * the same instance see it as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or the read was cancelled, and sets
     * the matching status on every path except a cancelled read, which leaves the status as it
     * was. A maxAgeMS of zero or less turns off the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read, so the age is measured from when loading began; e.g.
                // maxAgeMS 86400000 and a timestamp 90000000 ms older than nowMS gives STALE.
                long nowMS = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long loadAgeMS = nowMS - this.loader.timestamp;
                    // A negative age means the stored timestamp is later than now, which is also
                    // treated as stale.
                    if (maxAgeMS > 0 && (loadAgeMS < 0 || loadAgeMS > maxAgeMS)) {
                        this.updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.toPlaylist(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last written by updateStatus and falls back to UNKNOWN when the key is
     * absent. Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences name and the STATUS key must match the ones used in updateStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write all end in
     * ERROR_SAVING plus an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean savedOK = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy does not mark the loader cancelled, so a write
            // in progress is left to finish.
            this.updateStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    savedOK = true;
                    this.updateStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction(
                            "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra(
                            "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(playlistSavedBroadcast);

                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached after a failed write or after skipping the save because of invalid input.
        if (!savedOK) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field first and then the preferences, so broadcastError and the static helpers
     * both see the new value. commit() writes synchronously, so another component calling
     * getStoredStatus right after sees this status.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failure status with
     * updateStatus before calling this. The filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(
                "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(
                "com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorBroadcast.putExtra(
                    "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            errorBroadcast.putExtra(
                    "com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        this.sendBroadcast(errorBroadcast);

    }
    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio198050_PlaylistManager() {
        super("Audio198050_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops a read or write unless the status is SAVING. A pending or running expansion is
        // cancelled either way.
        if (this.status != PlaylistStatus.SAVING  && this.loader != null
                && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so a LOAD, EXPAND or SAVE queued
        // behind another waits for it to finish.
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            // LOAD: status goes to LOADING first so isLoadingOrExpanding is true for the whole load.
            if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.LOAD".equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(
                        "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxPlaylistAge = intent.getLongExtra(
                        "com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without trying to read.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxPlaylistAge);
                    // Any one of the service flag, a cancelled loader or a cancelled expander
                    // turns the result into CANCELLED_LOADING, even if a playlist was returned.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(
                                        "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", playlistFilename);

                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra(
                                    "com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", playlistFilename);

                            this.sendBroadcast(broadcast);

                        }
                    } else {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }

                } else {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else  if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist using four string-array resources whose ids come
                // from the intent extras.
                this.updateStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept because playlist is reassigned below and may become null before the
                    // error broadcasts need the id.
                    final String savedPlaylistID = playlist.id;
                    final int filesRes =
                            intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes =
                            intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes =
                            intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes =
                            intent.getIntExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename =
                            intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpand;
                    // Only an empty filename turns saving off here; a missing (null) one still
                    // reads the flag and is then rejected by savePlaylist as ERROR_SAVING.
                    if ("".equals(playlistFilename)) {
                        saveAfterExpand = false;
                    } else {
                        saveAfterExpand = intent.getBooleanExtra(
                                "com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Resources resources;
                    // When a cancel arrived before expansion starts, it is reported here, and
                    // playlist is set to null so nothing is published below.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The header fields are copied onto the expander so the expanded playlist
                        // keeps the original creator, annotation, info and image.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            // Each id must name a string array resource; the default 0 is not a
                            // valid id, and getStringArray throws Resources.NotFoundException for
                            // it.
                            final String[] playlistFiles = resources.getStringArray(filesRes);
                            final String[] playlistTitles = resources.getStringArray(titlesRes);
                            final String[] playlistDescriptions =
                                    resources.getStringArray(descriptionsRes);
                            final String[] playlistTrackTypes =
                                    resources.getStringArray(trackTypesRes);
                            this.expander.creator = playlist.creator;
                            this.expander.annotation = playlist.annotation;
                            this.expander.info = playlist.info;
                            this.expander.image = playlist.image;
                            playlist = this.expander.expand(
                                    playlistFiles, playlistTitles,
                                    playlistDescriptions, playlistTrackTypes).getPlaylist();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Outcomes are checked in this order: a cancelled expander, then success, then
                    // failure. Failure is reported only when the cancel flag is clear, because a
                    // cancel caught at the start has already been broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistID);
                    } else if (playlist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.norsavio.alidalfiiraqi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saves the expanded playlist, moving the status from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else if (!this.cancelled) {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistID);
                    }

                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                this.updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while a LOAD or EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
