/*
 * Runs one playlist screen: it builds the track list from resource arrays, or asks
 * Audio198049_PlaylistManager to load or expand it, then binds to AudioService to play it. The
 * manager and the player report back through broadcasts that the inner receivers turn into list
 * refreshes, status text and seek bar updates. onStart binds the service and registers the
 * receivers, and onStop releases them in matching pairs, so they live only while the screen is
 * visible. Buttons, list rows and menus become intents sent to AudioService, AudioCacheService and
 * SetRingtoneService. Shuffle and repeat modes are kept in shared preferences and read back
 * whenever they are needed. Track info runs through dialog 3, a progress dialog shown during a
 * metadata lookup, and dialog 2, the result, and both survive recreation through the saved state.
 */
package com.norsavio.alidalfiiraqi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the list adapter's item and
 * context menu listener, so the adapter reports taps to onItemClick and long presses to
 * onCreateItemContextMenu with a list index.
 */
public class Audio198049 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ItemContextMenuListener
{
    /**
     * Preferences file for the shuffle and repeat modes. The setters write the mode names here and
     * loadShuffleMode and loadRepeatMode read them back, so the modes persist across launches and
     * outlive any one playlist object.
     */
    private static final String PREFS_NAME = "com.norsavio.alidalfiiraqi.AudioActivity";
    /**
     * Holds ShuffleMode.name(), which is turned back into the enum with valueOf, so renaming an
     * enum constant makes older stored values unreadable.
     */
    private static final String PK_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds RepeatMode.name(), which is read back with valueOf the same way.
     */
    private static final String PK_REPEAT_MODE = "REPEAT_MODE";

    // Ringtone types handed to SetRingtoneService
    private static final int RINGTONE = 1;
    /**
     * The types passed as the RINGTONE_TYPE extra of SetRingtoneService and to
     * getRingtoneTypeName, which accepts only these three values.
     */
    private static final int NOTIFICATION_SOUND = 2;
    /**
     * ALARM_SOUND is 4 while its menu group is 3, so each place that turns a group into a type
     * maps it case by case instead of passing the number through.
     */
    private static final int ALARM_SOUND = 4;

    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    /**
     * Groups 1 to 3 double as permission request codes: checkStoragePermission passes the group to
     * requestPermissions, and onRequestPermissionsResult switches on it to choose the ringtone
     * type.
     */
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    /**
     * Groups from 4 upward only select an action in onContextItemSelected; none of them goes
     * through the permission flow.
     */
    private static final int CONTEXT_SHARED = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * For each group the menu item id carries the list index of the track, so
     * onContextItemSelected takes the action from the group and the track from the item id.
     */
    private static final int CONTEXT_CACHE_ADD = 11;
    private static final int CONTEXT_CACHE_STORAGE = 12;
    private static final int CONTEXT_CACHE_REMOVE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_NEXT = 15;
    private static final int CONTEXT_PLAY_PAUSE = 16;
    private static final int CONTEXT_PLAY_STOP = 17;
    private static final int CONTEXT_PLAY_RESTART = 18;
    private static final int CONTEXT_DELETE_FILE = 19;

    /**
     * Request code for the system write-settings screen. It is distinct from groups 1 to 3, so
     * onActivityResult can tell it apart, and it is answered there rather than in
     * onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the player
     * service is doing, in the background. It returns whether any record changed, so onPostExecute
     * redraws the list once instead of once per item. Cancelling stops the loop between items.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * The screen whose playlist, services and list the task reads. doInBackground and
         * onPostExecute use it without a null check, so it has to be set before execute.
         */
        Audio198049 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean listChanged;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per pass, so a change made while the pass runs
                // applies from the next pass.
                boolean cleanupEnabled = CacheSettings.isCleanupEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                // With a bound player service the pass also syncs playing, streaming and paused
                // statuses; without one it only clears downloaded flags whose file is gone.
                if (activity.audioService != null)
                {
                    Playlist playingPlaylist = activity.audioService.getPlaylist();
                    // When the service plays another playlist, currentItem becomes
                    // AudioItem.empty(), so isSameAs is false for every row and no row gets a
                    // playing status.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(playingPlaylist);
                    AudioItem currentItem =
                        (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    listChanged = false;
                    // The loop checks isCancelled before each item, so a cancelled pass ends
                    // early; its partial result is then dropped by onPostExecute.
                    for (int i = 0; i < count && !isCancelled(); i += 1)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioItemUrl = audioItem.url;
                            boolean sameTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(audioItemUrl))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(audioItemUrl);

                                // An item marked cached keeps the flag only when cleanup is
                                // enabled and its file exists. For example, cached with cleanup on
                                // and the file present stays cached; if the file was deleted, or
                                // cleanup is off, the flag is cleared and the list is marked
                                // changed.
                                if (cacheItem.cached && !(cleanupEnabled && activity.hasCacheFile(audioItemUrl)))
                                {
                                    activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                    listChanged = true;
                                }

                                // The status is taken from the record fetched before setDownloaded
                                // ran, so the checks below see the status from the start of this
                                // step.
                                CacheItem.Status cacheItemStatus = cacheItem.status;

                                // With the queue enabled, a QUEUED item is handed to download
                                // again without autoplay, unless it is not downloadable or is a
                                // live stream.
                                if (queueEnabled && (cacheItemStatus == CacheItem.Status.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (cacheItemStatus == CacheItem.Status.PLAYING ||
                                         cacheItemStatus == CacheItem.Status.STREAMING)
                                {
                                    if (!isPlayingPlaylist || !sameTrack)
                                    {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.Status.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the row keeps what the steps above left.
                            if (isPlayingPlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.Status.STREAMING);
                                        listChanged = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.Status.PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioItemUrl, CacheItem.Status.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the downloaded flag is checked, by the same
                    // rule as above; statuses stay as they are.
                    int count = activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i += 1)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioItemUrl = audioItem.url;

                            if (activity.audioCacheService.contains(audioItemUrl) &&
                                activity.audioCacheService.getItem(audioItemUrl).cached &&
                                !(cleanupEnabled && activity.hasCacheFile(audioItemUrl)))
                            {
                                activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                listChanged = false;
            }

            // Boxed because the task is a raw AsyncTask, whose result travels as Object;
            // onPostExecute casts it back.
            return Boolean.valueOf(listChanged);
        }

        /**
         * Cancellation just drops the result; the list keeps its current contents.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean)result;
            // The list is redrawn only when the pass ran to completion, something changed and the
            // list view exists.
            if (!isCancelled() && listChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart. Everything is ignored unless
     * this screen's playlist is the one the service plays, so playback started elsewhere does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state extra carries a PlayerState name that valueOf turns back into the
                    // enum; it has to be present and a valid name, or valueOf throws.
                    String stateName = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.STATE");
                    int playerType = intent.getIntExtra("com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE", 0);

                    AudioService.PlayerState audioPlayerState =
                        AudioService.PlayerState.valueOf(stateName);
                    switch (audioPlayerState)
                    {
                    // Preparing shows the pause button, stops the blinking time, puts the now
                    // playing text in place and sets the position to zero before the first
                    // position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the progress and clears the status text, unless it already
                    // reads no_track, which is kept as a message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    // Playing goes through updateSeekAndControls, which reads the duration and
                    // position from the service and schedules progressUpdater.
                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time blink until a Preparing, Stopped or Playing
                    // state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }

                    // After each state change the whole list is redrawn so that row status icons
                    // follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateSeekAndControls takes from getDuration, and TimeFormatter renders it
                    // as the current time.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.norsavio.alidalfiiraqi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text is blanked when the
                    // service is stopped and the status is not no_track, so a stopped player does
                    // not show a stale title.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    setStatusText(nowPlaying);
                }
                else if ("com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.norsavio.alidalfiiraqi.broadcast.ERROR".equals(action))
                {
                    // The error text replaces the status line; a broadcast without a message
                    // leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives Audio198049_PlaylistManager's answers to the LOAD, EXPAND and SAVE requests. The
     * playlist itself is not in the intent; it is read from the manager's static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, since it compares the service's
                // list with the old playlist. It is true when the service is bound and either has
                // no playlist or plays this one; with no service it is false.
                boolean playingCurrentPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingCurrentPlaylist = false;
                }

                // The modes come from the preferences rather than from the loaded file, so the
                // user's last choices override whatever was saved with the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio198049_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList so the list opens on the index of the
                    // track the service is playing.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // A loaded playlist is saved back through the manager; EXPANDED does not do
                    // this here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (playingCurrentPlaylist)
                    {
                        // audioService cannot be null here, since playingCurrentPlaylist is false
                        // without it. The service is handed the new object so both share one
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }

                    updateSeekAndControls();
                    // A player that was already paused when the list arrived gets the blinking
                    // time display again.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                     .equals(action))
            {
                // No saved playlist was usable, so the tracks are expanded from the resource
                // arrays instead; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                     .equals(action))
            {
                boolean playingCurrentPlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio198049_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }
                }

                // Expansion has finished, so the refresh progress is hidden whether or not the
                // manager had a playlist.
                hideRefreshAction();
            }
            else if ("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_SAVED"
                     .equals(action))
            {
            }
            else if ("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name read back with valueOf; a missing
                // extra skips the switch.
                String statusCodeName =
                    intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS");

                if (statusCodeName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeName);
                    switch (status)
                    {
                    // Only a failed expansion needs handling here: it ends the refresh progress
                    // that expandPlaylist started.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Bound in onStart and, when needed, in playTrack. On connect it takes the service from the
     * ServiceBinder, syncs the controls and decides who owns the playlist.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // The binder is cast to ServiceBinder and its service reference read with get(), so
            // this connection only works with services that return that binder.
            audioService = (AudioService)((ServiceBinder)localBinder).service.get();
            // Once bound, onStart skips binding again and onStop unbinds; serviceStarting stays
            // set until onStop clears both.
            serviceBound = true;
            updateSeekAndControls();
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Hand-over rules: a service with no tracks takes this playlist; a service already
            // playing the same playlist gives its instance to the screen, so indexes and states
            // are shared; a service playing another playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.queuePosition = 0;
                    audioService.setCacheEnabled(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;

                        audioService.queuePosition = 0;
                        audioService.setCacheEnabled(false);

                        AudioListAdapter adapter =
                            (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A refresh that finished before the service connected starts the first track now,
                // and the request is consumed.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // Same ServiceBinder arrangement as the player connection; on connect the cache
            // service loads its records from the named file.
            audioCacheService = (AudioCacheService)((ServiceBinder)localBinder).service.get();
            cacheServiceBound = true;

            audioCacheService.loadCache("Audio198049_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;

            // The pending loader is dropped together with the connection.
            pendingCacheLoader = null;
        }
    };

    /**
     * The toolbar's background colour from onToolbarSwatchReady, also applied to the music
     * controls.
     */
    private int toolbarColor;

    /**
     * The body of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, saved and restored so a recreated dialog opens
     * where the user left it; set to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The title to 760 fields are the contents of dialog 2. The lookup callbacks fill them,
     * onPrepareDialog displays them, and the saved state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up; non-null means dialog 3 is waiting. It is saved as a
     * parcelable so a recreated screen restarts the lookup in onPrepareDialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup in progress, if any; cancelled from dialog 3's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URL whose info lookup failed, saved under the key LastBad7Html.
     * isNewFailure compares against it, so asking again for that URL shows the basic info without
     * a new download.
     */
    volatile String lastFailedUrl;

    /**
     * Cancelled in onStop, so no pass outlives the visible screen.
     */
    private CacheCleanupTask cacheCleanupTask;
    /**
     * True when the resource arrays hold tracks that have to be expanded. It decides whether
     * onCreate loads through the manager or builds the list directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the service are ready;
     * refreshList or onServiceConnected consumes it.
     */
    private boolean refreshPending;

    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose action view is expanded as a progress indicator; null when the
     * menu lacks it or is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshAction ran before the menu existed, so onCreateOptionsMenu shows
     * the progress then; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is showing; cleared by its OK button or cancel, and saved so a recreated
     * screen knows to rebuild it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; replaced by the manager's loaded list or by the service's
     * instance when both refer to the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager pendingCacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app label's resource; AppNameHelper.getName treats both -1
     * and 0 as no resource and falls back to the label.
     */
    int appNameResId = -1;

    /**
     * The ringtone request in progress: the group id (1 to 3) and the list index, -1 when none.
     * They are set before any dialog or system request, because the answer arrives in another
     * callback, and cleared on every ending path.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamingMode streamingMode = StreamingMode.STREAM;
    private Toast toast = null;

    /**
     * Starting colours for the icons; updateIconColors replaces both in onCreate and again when
     * the toolbar colours are known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private AudioService audioService;
    /**
     * The cache service, set by cacheServiceConnection; many actions check it and fall back to
     * sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * serviceStarting is set as soon as a bind is requested, so a second onStart before the
     * connection arrives does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flips on each blink tick; it says whether the next tick shows the time view.
     */
    private boolean blinkVisible = false;
    private static boolean initialized;
    private static AndromoActivity.ParentNavigator navigationHelper;

    /**
     * The static block creates one navigator shared by every instance; isParentReachable uses it.
     */
    static
    {
        initialized = true;
        navigationHelper = new AndromoActivity.ParentNavigator();
    }

    /**
     * Each receiver field is non-null only while registered; onStart creates and registers it,
     * onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The last text put in the track title. It is saved across recreation and compared against
     * no_track to decide when to blank the title.
     */
    private String statusText;

    /**
     * Feature switches for the context and options menus; they are all true here, and false would
     * drop the matching entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity, so it runs posted work on the main thread; the lookup callbacks
     * post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time view between visible and invisible. For example, starting with
     * blinkVisible false the first tick hides it and the next shows it; stopBlinking forces it
     * visible again.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The display rotation read in onCreate; -1 when no display was found.
     */
    private int displayRotation = -1;

    /**
     * Moves the seek bar and current time from the service's position and reposts itself every
     * 1000 ms while the service is playing; once playback stops it stops reposting. A position of
     * -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1)
                    {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime(TimeFormatter.format(playbackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        // Play always gives the service this playlist from its current index. Pause and stop send
        // their actions to the service. Prev and next go through the service only when it plays
        // this playlist; otherwise they just move the playlist's own index and redraw the list.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play replaces whatever playlist the service held, including one started from
                    // another screen.
                    audioService.setPlaylist(playlist);
                    audioService.queuePosition = 0;
                    Intent playerIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    playerIntent.putExtra("com.norsavio.alidalfiiraqi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playerIntent.putExtra("com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE", 0);

                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent playerIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playerIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist also guarantees audioService is non-null for the intent below.
                if (isPlayingPlaylist())
                {
                    Intent playerIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the selection moves here; nothing plays until the user presses
                        // play.
                        playlist.previousTrack();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent playerIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.nextTrack(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle starts from the stored mode rather than the playlist's field, so the
                // button follows what the preferences hold.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int listIndex)
    {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (listIndex >= 0)
        {
            playTrack(listIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        // Nothing is added for an index outside the playlist. Each entry uses the list index as
        // its item id, which onContextItemSelected reads back; the track info entry needs an
        // actual item.
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that have telephony, as hasPhoneService
            // decides.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, listIndex, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_SHARED, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();

        // An item id of -1 carries no list index, so the base class handles the selection.
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
            case CONTEXT_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();

                        gettingTrackInfoItem = audioItem;

                        // This only shows the progress dialog; the lookup itself starts in
                        // onPrepareDialog for id 3, which also restarts it after recreation.
                        showDialog(3);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                // The ringtone path first needs write-settings access (API 23 and up), then
                // storage permission, and only then calls setAsRingtone; each step keeps the
                // request in pendingRequestCode and pendingItemIndex.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings()) { checkStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, itemId); }
                    else { requestSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId); }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings()) { checkStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemId); }
                    else { requestSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemId); }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings()) { checkStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemId); }
                    else { requestSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemId); }
                }
                break;
            case CONTEXT_SHARED:
                if (shareEnabled)
                {
                    Intent shared = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // An item with neither title nor URL gives an empty text, so the share
                            // falls back to the app's name.
                            String sharedText = buildListeningText(audioItem);

                            if (sharedText.length() == 0)
                            {
                                sharedText =
                                    getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
                            }

                            shared = new Intent(android.content.Intent.ACTION_SEND);
                            shared.setType("text/plain");
                            shared.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shared != null)
                    {
                        startActivity(shared);
                    }
                }
                break;
            // Downloads the track with autoplay, directly through the bound cache service or by
            // starting AudioCacheService with the URL. Non-downloadable items and live streams are
            // skipped.
            case CONTEXT_CACHE_ADD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            boolean autoplay = true;
                            audioCacheService.download(audioItem.url, false, autoplay);
                        }
                        else
                        {
                            Intent downloadIntent =
                                new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", true);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // The same as the entry above but without autoplay, so the track is only stored.
            case CONTEXT_CACHE_STORAGE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            boolean autoplay = false;
                            audioCacheService.download(audioItem.url, false, autoplay);
                        }
                        else
                        {
                            Intent downloadIntent =
                                new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_CACHE_REMOVE:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case CONTEXT_PLAY:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PLAY_NEXT:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and restart act only when the row is the current track of the playlist
            // the service plays; other rows are ignored.
            case CONTEXT_PLAY_PAUSE:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isTrackAt(itemId);

                    if (isCurrentTrack)
                    {
                        audioService.queuePosition = 0;
                        audioService.setCacheEnabled(false);

                        Intent playerIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            case CONTEXT_PLAY_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isTrackAt(itemId);

                    if (isCurrentTrack)
                    {
                        audioService.queuePosition = 0;
                        audioService.setCacheEnabled(false);

                        Intent playerIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            // On the current track, restart seeks to zero and resets its cached progress; on any
            // other track only the cached progress is reset. The list is redrawn only when
            // something changed.
            case CONTEXT_PLAY_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean listChanged = false;

                    boolean isCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isTrackAt(itemId);
                    if (isCurrentTrack)
                    {
                        audioService.queuePosition = 0;
                        audioService.setCacheEnabled(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        }
                        listChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        listChanged = true;
                    }

                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service when there is one, or by starting
            // AudioCacheService with the DELETE action.
            case CONTEXT_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent =
                                new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            deleteIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate applies the theme, sets the layout through setContentView and installs
        // the toolbar, so every findViewById below depends on it running first.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio198049_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated view keep the
        // id from its layout, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) { stub.setVisibility(View.GONE); }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their listener.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // The recycler view is used without a null check from here on, so the layout has to
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) { appNameResId = AppNameHelper.resolveNameId(this); }

        boolean restoringTrackInfo = false;
        // The keys mirror onSaveInstanceState. restoringTrackInfo is true when a lookup was
        // pending or dialog 2 was showing.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) { restoringTrackInfo = true; }
            else if (showingTrackInfo) { restoringTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any earlier refresh request is dropped.
        refreshPending = false;
        // When the manager is already loading or expanding, for example across a rotation, no new
        // request starts; its answer arrives through the receiver registered in onStart.
        if (!Audio198049_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.hasResourceTracks(this,
                                           R.array.Audio198049_track_types,
                                           R.array.Audio198049_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved playlist may be at most 86400000 ms (24 hours) old; while track info is
                // showing or being restored the limit passed is 0.
                long maxPlaylistAge = 86400000;
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxPlaylistAge = 0;
                }

                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // A playlist without expandable tracks is built right away from the resource
                // arrays, with no manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);

                // The cache key is the same one expandPlaylist uses, so both paths describe one
                // playlist.
                builder.cacheKey = "Audio198049/playlist_671643_550641_198049";

                Playlist.Builder resourceBuilder =
                    builder.withResources(this,
                                          R.array.Audio198049_track_files,
                                          R.array.Audio198049_track_titles,
                                          R.array.Audio198049_track_descriptions,
                                          R.array.Audio198049_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // With a saved state, the flags restored above are kept; a fresh start works them out
            // here.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.hasResourceTracks(this,
                                               R.array.Audio198049_track_types,
                                               R.array.Audio198049_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh progress, or defers it until the menu
            // exists.
            if (Audio198049_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setup(this,
                       (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation stays -1 when the window manager has no default display.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks updateIconColors to take the colours from the toolbar theme;
        // onToolbarSwatchReady later passes the toolbar's real title colour.
        updateIconColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows progress during a lookup; other ids go to
        // the base class.
        Dialog dialog = null;
        switch (id)
        {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill this view each time the dialog
                // shows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
        case 3:
            {
                // The progress dialog is indeterminate because the lookup reports no progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds a fresh one; with no task running the
                        // dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and progress requested before the
        // menu existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) { showRefreshAction(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // showUp false leaves the up arrow to AndromoActivity, which shows it only when a parent
        // screen is reachable.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling stops a lookup whose callbacks would otherwise reach a finished screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) { blinkTimer.stop(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        switch (id)
        {
        case R.id.share:
            {
                // Share text comes from the service's now playing text when it is prepared, else
                // from the playlist's current item, and falls back to the app's name.
                String listeningText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        // A remote current item adds its URL after a space. For example, text L
                        // and URL U give "L U"; with no text only U is left.
                        if (listeningText.length() > 0) { listeningText = listeningText + " "; }
                        listeningText = listeningText + audioItem.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
                }

                Intent shared = new Intent(android.content.Intent.ACTION_SEND);
                shared.setType("text/plain");
                shared.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(shared);

                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent playerIntent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(playerIntent);
            }

            handled = true;
            break;

        case R.id.refresh:
            {
                // The list position is saved first, since the expanded list replaces the adapter's
                // data and refreshList scrolls back to the saved index.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            {
                // The shuffle items leave handled false, so the base class also sees them; it acts
                // only on the home item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

        case R.id.repeat_mode_off:
            // The repeat items do nothing without a playlist and then fall through to the base
            // class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        // Items not handled here go to AndromoActivity, which handles the up arrow.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are saved each time the screen leaves the
        // foreground.
        saveListPosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section (artist, album, year, stream info, description) is shown only
        // when its value is non-empty; otherwise its heading, line and text are hidden together.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A track without a title still shows the track_has_no_title text, so the
                        // dialog is never left without a title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view has laid out the new
                            // text; trackInfoScrollY is 0 for a new lookup and the saved offset
                            // after recreation.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Captured as final for the callbacks, which can run after gettingTrackInfoItem has
            // changed.
            final AudioItem itemToDownload = gettingTrackInfoItem;
            if (itemToDownload != null)
            {
                // Live streams are asked for stream info through DownloadInfoTask; anything else
                // has its tags read by MetadataTask, or by AssetInfoTask for bundled files.
                if (itemToDownload.source.isLiveStream())
                {
                    // A URL that failed last time is not downloaded again; it goes straight to the
                    // basic info.
                    if (isNewFailure(itemToDownload.url))
                    {
                        gettingTrackInfoItem = itemToDownload;
                        DownloadInfoTask downloadInfoTask =
                            new DownloadInfoTask(
                                new DownloadInfoTask.Callback()
                            {
                                @Override
                                public final void onInfoLoaded(LoadedPlaylist result)
                                {
                                    showTrackInfo(itemToDownload, result);
                                }

                                @Override
                                public final void onInfoFailed(Exception e)
                                {
                                    if (e != null)
                                    {
                                        // Remembers the failing URL. isNewFailure then skips it
                                        // until another URL fails.
                                        lastFailedUrl = itemToDownload.url;
                                    }

                                    showTrackInfo(itemToDownload, LoadedPlaylist.empty());
                                }
                            });

                        // The task is stored so the progress dialog's cancel and onDestroy can
                        // stop it.
                        trackInfoTask = downloadInfoTask;
                        downloadInfoTask.execute(new String[]{itemToDownload.url});
                    }
                    else
                    {
                        showTrackInfo(itemToDownload,
                                      LoadedPlaylist.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = itemToDownload;
                    MetadataTask.Callback callback =
                        new MetadataTask.Callback()
                    {
                        // Clears the pending lookup at once, then posts the dialog change through
                        // the handler; the dialog shows the tags, using the item's own title when
                        // the tags hold none.
                        @Override
                        public final void onMetadataLoaded(final MetadataTask.MetadataHolder holder)
                        {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        if (holder.title != null && holder.title.length() > 0)
                                        {
                                            trackInfoTitle = holder.title;
                                        }
                                        else
                                        {
                                            trackInfoTitle = itemToDownload.title;
                                        }
                                        trackInfoAlbum = holder.album;
                                        trackInfoArtist = holder.artist;
                                        trackInfoYear = holder.year;
                                        // Tagged files have no stream info, so that section stays
                                        // hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = itemToDownload.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onMetadataFailed(Exception e)
                        {
                            showTrackInfo(itemToDownload, LoadedPlaylist.empty());
                        }
                    };

                    // Bundled assets are opened by descriptor and read by AssetInfoTask, which
                    // closes the descriptor when done.
                    if (itemToDownload.isLocalAsset())
                    {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String url = itemToDownload.url;
                            // Assets inside a playlist folder are opened as folder/name. For
                            // example, folder "a" and URL "b.mp3" open "a/b.mp3".
                            // The playlist may still be loading when a restored dialog asks.
                            String path = playlist != null ? playlist.folderPath : null;

                            if (path != null && !"".equals(path))
                            {
                                url = path + "/" + url;
                            }
                            // openFd throws IOException when the asset is missing, which the catch
                            // below handles.
                            assetInfoTask.execute(
                                new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the pending state and closes
                            // the progress dialog with a message, with no info dialog shown.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio198049TrackInfoErrorRunnable(Audio198049.this));
                            }
                        }
                    }
                    else
                    {
                        MetadataTask metadataTask =
                            new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{itemToDownload.url});
                    }
                }
            }
            else
            {
                // With no pending item, for example when a restored progress dialog outlived its
                // lookup, the dialog is just closed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenus mark the stored shuffle and repeat modes as checked each time the menu
        // opens.
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId = -1;

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(itemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId = -1;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    // An unmatched repeat mode checks the off entry.
                    itemId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(itemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the menu group given to requestPermissions. A grant sets the pending
        // track with the matching type, and a denial does nothing.
        switch (requestCode)
        {
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RINGTONE);
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, NOTIFICATION_SOUND);
            }
            break;
        case CONTEXT_MENU_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, ALARM_SOUND);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request ends here whatever the outcome, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On coming back to the screen, an expandable playlist is refreshed according to the
        // manager's last stored status: EXPANDED expands again and SAVED loads with the 24-hour
        // limit; any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio198049_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxPlaylistAge = 86400000;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys mirror those read in onCreate; the pending item is saved only when a lookup is
        // running.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while dialog 2 is showing; otherwise the key is left out
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The streaming mode is read on each start, so a change made in settings applies on
        // return.
        streamingMode = PodcastPreferences.getStreamingMode(this);

        // Binds only when neither bound nor already binding, which prevents a second bind when
        // onStart runs before the connection arrives.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START action and player type 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playerIntent =
                new Intent("com.norsavio.alidalfiiraqi.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop clears the field, so
        // registrations stay paired one to one.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are refreshed at once, before the service connects; updateSeekAndControls
        // disables the seek bar while there is no service.
        updateSeekAndControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio198049_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // A bind that has not connected yet, or whose service went away, is released as well.
        if (serviceBound || serviceStarting)
        {
            // A bind that has not connected yet, or whose service went away, is released as well.
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next setStatusText and updateSeekAndControls look
        // them up again and refresh the now playing text.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden, and the pending request is forgotten.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
    {
        // -1 means the toolbar background is not a plain colour; the controls' background then
        // stays as it was, while the icons still take the title colour.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
        }

        updateIconColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Called from AndromoActivity.onCreate after the theme is set and before the toolbar is
        // looked up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the event name, lower-cased: "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Builds share text from an item. Title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     * Remote items add " " and the URL. The result is wrapped in the listening_to string, and is
     * empty when the item has neither title nor URL.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String infoText = "";

        String itemTitle = "";
        if (audioItem != null)
        {
            itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                infoText = itemTitle;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the details that are present go in the brackets. For example, album "B" and
                // year "Y" without an artist give "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    infoText += " (";
                    if (hasArtist)
                    {
                        infoText += artist;
                        if (hasAlbum) { infoText += ", " + album; }
                        if (hasYear) { infoText += ", " + year; }
                    }
                    else if (hasAlbum)
                    {
                        infoText += album;
                        if (hasYear) { infoText += ", " + year; }
                    }
                    else if (hasYear) { infoText += year; }
                    infoText += ")";
                }

                if (audioItem.isRemote())
                {
                    if (infoText.length() > 0) { infoText = infoText + " "; }
                    infoText = infoText + audioItem.url;
                }
            }
            else
            {
                // An item without a title is shared as its bare URL, whether remote or not.
                String itemUrl = audioItem.url;
                if (itemUrl != null && itemUrl.length() > 0) { infoText = audioItem.url; }
            }
        }

        // An empty info text stays empty so callers can fall back to the app name.
        String listeningText = infoText.length() == 0 ? "" : getString(R.string.listening_to, infoText);
        return listeningText;
    }

    private String getRingtoneTypeName(int audioType)
    {
        String typeName;

        // Only the three ringtone types have names; any other value throws
        // IllegalArgumentException.
        switch (audioType)
        {
        case RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case NOTIFICATION_SOUND:
            typeName = getString(R.string.notification_sound);
            break;
        case ALARM_SOUND:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + audioType);
        }

        return typeName;
    }

    private void expandPlaylist()
    {
        // Registers a new playlist with the shared cache key and the stored modes as the manager's
        // current playlist, then sends it the resource array ids. The manager fills and saves it
        // and answers with PLAYLIST_EXPANDED or ERROR.
        Intent playlistIntent =
            new Intent("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Audio198049_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.cacheKey = "Audio198049/playlist_671643_550641_198049";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio198049_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio198049_track_files);
        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio198049_track_titles);
        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio198049_track_descriptions);
        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio198049_track_types);

        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME",
                                "Audio198049_playlist.json");
        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);
        startService(playlistIntent);

        showRefreshAction();
    }

    void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created on the first call and only given the new playlist afterwards,
            // so the list's scroll state survives later refreshes.
            if (recyclerView.getAdapter() == null)
            {
                AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist,
                                         R.layout.audio_list_row_audio198049);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) { adapter.setPlaylist(playlist); }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls back to the first fully visible row that saveListPosition stored, 0 when
                // none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The first track starts only when the service is stopped, or paused on another
                // playlist; playback of this playlist is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist passes through the manager's static slot, not the intent; the intent
        // carries only the file name.
        Intent playlistIntent =
            new Intent("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.SAVE", null, this,
                       Audio198049_PlaylistManager.class);

        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME",
                                "Audio198049_playlist.json");
        Audio198049_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the screen
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound and plays this screen's playlist; most
        // playback-sensitive code checks this first.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) there is no runtime write-settings permission, so access is assumed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasPhoneService()
    {
        boolean hasPhone = false;

        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // Wi-Fi tablet, counts as none.
        if (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhone = true;
        }

        return hasPhone;
    }

    private boolean hasCacheFile(String url)
    {
        // Needs the bound cache service to map the URL to a file path; a null or empty URL gives
        // false.
        return audioCacheService != null && url != null && url.length() > 0 &&
               new File(audioCacheService.getFilePath(url)).exists();
    }

    private void showRefreshAction()
    {
        // Before the menu exists the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The remembered request is cleared even when there is no menu item, so it is not replayed
        // later.
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Only acts once the time view has been found; it then shows the view so a stopped blink
        // never leaves the time hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar may have been cleared by onStop, so it is looked up again here.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = false;

        boolean playingPlaylist = false;
        if (isPlaying) { playingPlaylist = isPlayingPlaylist(); }

        // The pause button shows only while playing this playlist; exactly one of play and pause
        // is visible.
        if (isPlaying && playingPlaylist) { showPauseButton = true; }

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null)
        {
            if (showPauseButton) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null)
        {
            if (showPauseButton) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators follow the stored modes, not the playlist's fields.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only recolours it.
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            // The second setColorFilter replaces the first, so the icon ends up in activeColor.
            case ALL_TRACKS:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeHelper.resolveThemeColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            // One Toast is reused, so rapid taps replace its text instead of queueing toasts.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The screen's playlist is reshuffled on switching to SHUFFLE. The service's list is
        // reshuffled only when there is no screen playlist or isIdenticalTo(playlist) is false.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.reshuffle(); }
        }

        Playlist serviceList = null;
        if (audioService != null) { serviceList = audioService.getPlaylist(); }

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceList.isIdenticalTo(playlist))
                {
                    serviceList.reshuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The mode is stored last, so the indicator and lists change even if the write fails.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PK_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode first, so playback follows it even when this screen has no
        // playlist.
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }

        if (playlist != null) { playlist.repeatMode = repeatMode; }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PK_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // The stored name is used when present, with OFF as the default. The fallbacks to the
        // playlist or the service apply only when repeatMode is still null, that is, when there
        // are no preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode =
                Playlist.RepeatMode.valueOf(prefs.getString(PK_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null) { repeatMode = playlist.repeatMode; }
            else
            {
                if (audioService != null) { repeatMode = audioService.getRepeatMode(); }
                else { repeatMode = Playlist.RepeatMode.OFF; }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Same order as loadRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString(PK_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null) { shuffleMode = playlist.shuffleMode; }
            else
            {
                if (audioService != null) { shuffleMode = audioService.getShuffleMode(); }
                else { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
            }
        }

        return shuffleMode;
    }

    private void showTrackInfo(final AudioItem audioItem, final LoadedPlaylist loadedPlaylist)
    {
        // The pending lookup is cleared at once, so onSaveInstanceState no longer saves it; the
        // dialogs change later through the handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Compared by reference with LoadedPlaylist.empty(), so any result other than
                    // that object shows stream info.
                    if (loadedPlaylist != null && loadedPlaylist != LoadedPlaylist.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        // A stream title goes under the item's title after a blank line. For
                        // example, "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (loadedPlaylist.getTitle().length() > 0)
                        {
                            trackInfoTitle =
                                audioItem.title + lineBreak + lineBreak +
                                loadedPlaylist.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = "";
                        // The stream info lists the online or offline state, the current and
                        // unique listeners, the peak and maximum listeners, and the bitrate, one
                        // per line.
                        if (loadedPlaylist.online != 0)
                        {
                            trackInfoShoutcast += getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast += lineBreak + getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(loadedPlaylist.currentListeners),
                                                Integer.valueOf(loadedPlaylist.uniqueListeners)) +
                                              lineBreak + getString(R.string.metadata_peak_listeners,
                                              Integer.valueOf(loadedPlaylist.peakListeners)) +
                                              lineBreak + getString(R.string.metadata_max_listeners,
                                              Integer.valueOf(loadedPlaylist.maxListeners)) +
                                              lineBreak + getString(R.string.metadata_bitrate,
                                              Integer.valueOf(loadedPlaylist.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams carry no tags, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailure(audioItem.url);
                }
            });
        }
    }

    /**
     * Shows the info a live stream's lookup loaded for the item.
     */
    void callTrackInfoTask(AudioItem audioItem, LoadedPlaylist loadedPlaylist)
    {
        // Hands over to showTrackInfo, which clears the pending lookup before showing the dialog.
        showTrackInfo(audioItem, loadedPlaylist);
    }

    /**
     * Drops the pending track info lookup.
     */
    void clearPendingRequest()
    {
        // Only the fields are cleared; the task itself is not cancelled here.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    private boolean isNewFailure(String url)
    {
        // A null URL is never new. For example, with lastFailedUrl "u1", "u2" gives true and "u1"
        // gives false.
        return (url != null && !url.equals(lastFailedUrl));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on the button id; the cancel listener
        // covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestSettingsPermission(int type, int position)
    {
        // The request is stored before the dialog shows, because the answer arrives in
        // onActivityResult.
        pendingRequestCode = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int selected)
            {
                switch (selected)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent i =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the system write-settings page for this app's own package;
                    // WRITE_SETTINGS_REQUEST identifies the return.
                    i.setData(Uri.parse("package:com.norsavio.alidalfiiraqi"));
                    startActivityForResult(i, WRITE_SETTINGS_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST:
            // The result code is not used; access is checked again, since only the setting itself
            // says whether the user granted it.
            if (canWriteSettings())
            {
                // With access granted, the stored request moves on to the storage permission step;
                // otherwise it is dropped.
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void checkStoragePermission(int type, final int position)
    {
        // The request is stored before any dialog or system prompt, because
        // onRequestPermissionsResult reads pendingItemIndex.
        pendingRequestCode = type;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for an explanation, a confirm dialog comes first and OK then
            // requests the permission with the stored group as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int selected)
                    {
                        switch (selected)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio198049.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // Without an explanation the permission is requested at once, with the group as
                // request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            // With the permission already held, the ringtone is set right away and the request
            // ends here.
            switch (type)
            {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setAsRingtone(position, RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                setAsRingtone(position, NOTIFICATION_SOUND);
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                setAsRingtone(position, ALARM_SOUND);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void updateIconColors(int iconColor)
    {
        // -1 takes the active colour from the primary colour of the toolbar theme, when one
        // resolves; otherwise the given colour is used.
        if (iconColor == -1)
        {
            int toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeHelper.getPrimaryColor(ThemeHelper.getThemeById(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = iconColor;
        }

        // Without a toolbar theme the inactive colour equals the active one, so the shuffle and
        // repeat indicators do not change colour between states.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The inactive colour is the theme's contrast colour for the active one.
            inactiveColor =
                ThemeHelper.getContrastColor(ThemeHelper.getThemeById(this, toolbarTheme), activeColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive colour; updateModeIndicators
        // recolours them when a mode is on.
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
    }

    private void setAsRingtone(int listIndex, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(listIndex)) { audioItem = playlist.getItem(listIndex); }
                if (audioItem != null)
                {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without telephony; notification and alarm sounds are still allowed there.
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(Audio198049.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The folder path goes with the item so the service can locate bundled
                        // files the way AssetInfoTask does.
                        String folderPath = playlist.folderPath;
                        Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM",
                                                audioItem);
                        ringtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER",
                                                folderPath);
                        ringtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE",
                                                type);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio198049.this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int listIndex)
    {
        // The index is set first, so the service receives the playlist already positioned.
        if (playlist != null) { playlist.setCurrentIndex(listIndex); }
        AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) { audioItem = adapter.getItem(listIndex); }

        // Nothing plays when the adapter has no item at that index, or when the service is not
        // bound yet.
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.queuePosition = 0;
                audioService.setCacheEnabled(false);

                Intent playerIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.norsavio.alidalfiiraqi.extra.TRACK_INDEX", listIndex);

                startService(playerIntent);

                // Clearing the view reference makes updateSeekAndControls refresh the now playing
                // text.
                trackTitleView = null;
                // When not bound, the play intent also binds, and onServiceConnected then syncs
                // the controls.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(playerIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekAndControls();
                }
            }
        }
    }

    private void setCurrentTime(String timeText)
    {
        // The view is looked up lazily, since onStop clears some cached views and the controls
        // come from a stub.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setStatusText(String trackTitle)
    {
        // The text is stored even when the view is missing, so it is saved and shown after
        // recreation.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void loadPlaylist(long maxPlaylistAge)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved list is
        // younger than maxPlaylistAge.
        Intent playlistIntent =
            new Intent("com.norsavio.alidalfiiraqi.Audio198049.PlaylistManager.action.LOAD", null, this,
                       Audio198049_PlaylistManager.class);
        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME",
                                "Audio198049_playlist.json");
        playlistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxPlaylistAge);
        startService(playlistIntent);
    }

    private void syncPlaylist(Playlist newPlaylist)
    {
        // Aligns a newly loaded playlist with the service before handing it over. When the service
        // plays an unrelated playlist, the method returns and leaves the service untouched.
        if (audioService != null)
        {
            if (newPlaylist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null)
                {
                    Playlist.initialize();

                    // When the service's list differs from the screen's, the current track is
                    // found in the new list by item, then by URL. For example, a service item at
                    // index 4 of the old list that sits at index 2 of the new one makes 2 current.
                    if (!currentPlaylist.equalsPlaylist(playlist))
                    {
                        if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        {
                            return;
                        }

                        int currentPlaylistIndex = currentPlaylist.getCurrentIndex();
                        if (currentPlaylistIndex == -1 || !AudioItem.isSameTrack(
                                currentPlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem()))
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null)
                            {
                                currentPlaylistIndex =
                                    newPlaylist.indexOf(serviceItem);
                                if (currentPlaylistIndex == -1)
                                {
                                    currentPlaylistIndex =
                                        newPlaylist.indexOfUrl(serviceItem.url);
                                }
                            }
                            else
                            {
                                currentPlaylistIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(currentPlaylistIndex))
                        {
                            newPlaylist.setCurrentIndex(currentPlaylistIndex);
                        }
                    }

                    // The player state is copied so rows show playing or paused correctly straight
                    // away.
                    newPlaylist.playerState = audioService.getPlayerState();
                }

                // The new playlist replaces the service's, including when the service had none.
                audioService.setPlaylist(newPlaylist);
                audioService.queuePosition = 0;
            }
        }
    }

    private void updateSeekAndControls()
    {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar =
            (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The maximum is the duration, in the same units as the positions from
                    // getCurrentPosition and the POSITION_CHANGED broadcasts.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1)
                    {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime(TimeFormatter.format(playbackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second updater only while playing; progressUpdater
                        // then keeps reposting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else { seekBar.setProgress(0); }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The play and pause buttons are synced on every call, which onStart and
                // onServiceConnected rely on.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // The status bar keeps its colour on this screen.
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Not a detail screen, so the up arrow depends on a reachable parent.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Selects the theme without an action bar in AndromoActivity.onCreate, which then installs
        // R.id.toolbar.
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared navigator with the "material" style, the only style for which
        // isReachable can be true.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent screens come from a resource array; the first one this app declares
        // wins.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The screen's title text, also used as its analytics title.
        return getString(R.string.Audio198049_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";

        return activityType;
    }
}
