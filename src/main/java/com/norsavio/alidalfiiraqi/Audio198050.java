/*
 * Runs one audio playlist screen: a track list in a RecyclerView, music controls bound to
 * AudioService, and a track info dialog. When the resource arrays contain tracks that need
 * expanding, onCreate hands loading to the Audio198050_PlaylistManager service, which answers with
 * broadcasts that PlaylistManagerReceiver turns into the current playlist; otherwise the playlist
 * is built on the spot from the same arrays. onStart binds the player service and registers three
 * receivers, and onStop undoes each of those steps, so the two must stay paired. Shuffle and
 * repeat modes are stored in SharedPreferences and copied into both the activity's playlist and
 * the service's playlist. Track info moves through dialog 3 (progress, where the lookup starts)
 * into dialog 2 (details), and its fields are saved in the instance state bundle so a rotation can
 * resume it.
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
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import com.norsavio.alidalfiiraqi.CacheItem.Status;
import com.norsavio.alidalfiiraqi.Playlist.ExpandMode;
import com.norsavio.alidalfiiraqi.Playlist.ShuffleMode;
import com.norsavio.alidalfiiraqi.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The same instance serves as the adapter's item click listener, its context menu listener and the
 * click listener of every music control button, which is why updateTrackList passes this three
 * times.
 */
public class Audio198050 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener, View.OnClickListener {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String PLAYLIST_FILENAME = "Audio198050_playlist.json";
    /**
     * Cache state file that the cache service connection hands to loadCache once it connects.
     */
    private static final String CACHE_FILENAME = "Audio198050_cache.dat";
    /**
     * Cache key given to the Playlist.Builder both in onCreate and in
     * refreshPlaylistFromResources, so playlists built on either path carry the same key.
     */
    private static final String PLAYLIST_ID = "Audio198050/playlist_671643_550641_198050";
    /**
     * Four parallel string arrays describe the tracks; the file and type arrays also decide, via
     * Playlist.hasResourceTracks, whether the manager service must expand the playlist.
     */
    private static final int TRACK_ARRAY_RES_ID = R.array.Audio198050_track_files;
    private static final int TITLE_ARRAY_RES_ID = R.array.Audio198050_track_titles;
    private static final int DESCRIPTION_ARRAY_RES_ID = R.array.Audio198050_track_descriptions;
    private static final int TRACK_TYPES_ARRAY_RES_ID = R.array.Audio198050_track_types;
    private static final int TRACK_INFO_LAYOUT_RES_ID = R.layout.audio_track_info;

    /**
     * Named preferences file that holds shuffle and repeat modes as enum names under the two
     * labels below; it is separate from getPreferences, which holds the list position.
     */
    private static final String PREFS_NAME = "com.norsavio.alidalfiiraqi.AudioActivity";
    private static final String PLAYLIST_MODE_LABEL = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_LABEL = "REPEAT_MODE";

    /**
     * Lower-cased by getEventName and returned as the analytics activity type.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Keys in the activity's own preferences: saveListPosition writes all three, and
     * updateTrackList reads SCROLL_POS back to scroll the list.
     */
    private static final String SCROLL_POS = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Extras put on play intents sent to AudioService: the playlist index to start at and a player
     * type, which this class always sets to 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.norsavio.alidalfiiraqi.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE";

    /**
     * Bundle keys for state that onSaveInstanceState writes and onCreate reads back; each key must
     * stay the same on both sides or the value comes back as null, false or 0.
     */
    private static final String AUDIO_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String AUDIO_DIALOG_LINK = "LastBad7Html";
    private static final String AUDIO_DIALOG_ITEM = "GettingTrackInfo";
    private static final String AUDIO_DIALOG_TITLE = "TrackInfoTitle";
    private static final String AUDIO_DIALOG_ARTIST = "TrackInfoArtist";
    private static final String AUDIO_DIALOG_ALBUM = "TrackInfoAlbum";
    private static final String AUDIO_DIALOG_YEAR = "TrackInfoYear";
    private static final String AUDIO_DIALOG_STATION = "TrackInfoShoutcast";
    private static final String AUDIO_DIALOG_DESC = "TrackInfoDescription";
    private static final String AUDIO_DIALOG_SCROLL = "TrackInfoScrollY";
    private static final String AUDIO_DIALOG_PROGRESS = "StartProgressWhenActionReady";
    private static final String AUDIO_DIALOG_NEEDREFRESH = "NeedRefreshAction";
    private static final String AUDIO_DIALOG_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUDIO_DIALOG_STATUS = "StatusText";

    /**
     * Codes 1 to 3 serve both as values of _pendingRequestType and as request codes for runtime
     * permissions, so onRequestPermissionsResult can map a code straight to a sound type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks only this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Menu ids from the options menu; the shuffle and repeat ids are both submenu holders and
     * radio items checked in onPrepareOptionsMenu.
     */
    private static final int SHUFFLE_MODE_ID = R.id.shuffle_mode;
    private static final int SHUFFLE_ON_ID = R.id.shuffle_mode_on;
    private static final int SHUFFLE_OFF_ID = R.id.shuffle_mode_off;
    private static final int REPEAT_MODE_ID = R.id.repeat_mode;
    private static final int REPEAT_MODE_OFF_ID = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_SINGLE_ID = R.id.repeat_mode_single;
    private static final int REPEAT_MODE_ALL_ID = R.id.repeat_mode_all;
    private static final int NOW_PLAYING_ID = R.id.goto_current_track;

    /**
     * Context menu group ids that name the action; the item id of the same entry carries the
     * playlist index. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and
     * onContextItemSelected handles every id in this list.
     */
    private static final int TAG_RINGTONE_ID = 1;
    private static final int TAG_NOTIFICATION_SOUND_ID = 2;
    private static final int TAG_ALARM_SOUND_ID = 3;
    private static final int TAG_SHARE_ID = 4;
    private static final int TAG_SHOW_TRACK_INFO_ID = 6;
    private static final int TAG_DOWNLOAD_THEN_PLAY_ID = 11;
    private static final int TAG_DOWNLOAD_ONLY_ID = 12;
    private static final int TAG_CANCEL_DOWNLOAD_ID = 13;
    private static final int TAG_STREAM_ID = 14;
    private static final int TAG_PLAY_ID = 15;
    private static final int TAG_PAUSE_ID = 16;
    private static final int TAG_STOP_ID = 17;
    private static final int TAG_MOVE_TO_FRONT_QUEUE_ID = 18;
    private static final int TAG_REMOVE_FROM_CACHE_ID = 19;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    /**
     * Last toolbar swatch colour, also painted as the background of the music controls.
     */
    private int _toolbarSwatch;

    // Playlist-related members
    private Playlist _playlist;
    /**
     * True when the playlist has to be expanded by the manager service; it decides whether
     * onRestart reloads and onStop saves, and it is kept across rotation.
     */
    private boolean _playlistExpandable;
    private Playlist.PlaylistLoader _playlistLoader;
    /**
     * When true, the next updateTrackList or service connection starts playback at track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean _pendingRefresh;

    // UI-related members
    int _appNameResId = -1;
    protected RecyclerView _recyclerView;
    protected LinearLayoutManager _layoutManager;
    /**
     * Set when the activity hands over state for a configuration change, cleared again in onPause.
     */
    private boolean _configRetained;
    /**
     * The sound action (1 to 3) and track index waiting on a permission or settings screen; -1 in
     * either field means nothing is waiting.
     */
    private int _pendingRequestType = -1;
    private int _pendingItemIndex = -1;
    /**
     * Mirror of the title text, set by setTitleText, so the title can be restored after rotation.
     */
    private String _statusText;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when that item was
     * removed.
     */
    private MenuItem _refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the menu item exists, so
     * onCreateOptionsMenu can start it.
     */
    private boolean _startProgressWhenReady; // save for restoring

    /**
     * Read from podcast preferences on every onStart.
     */
    private StreamingMode _streamingMode = StreamingMode.STREAM;

    //
    // The flag that indicates whether we need a Refresh button
    //
    private boolean _needRefreshAction; // save for restoring

    // Miscellaneous members
    private Toast _toast = null;

    /**
     * Both colours are overwritten by applyThemeColors; the indicators use the inactive colour
     * when their mode is off.
     */
    private int _activeColor = 0xdfffffff;
    private int _inactiveColor = 0xdfffffff;
    /**
     * _serviceBound turns true in onServiceConnected, while _serviceBindRequested turns true as
     * soon as bindService is called; together they stop onStart from binding twice and tell onStop
     * to unbind.
     */
    private boolean _serviceBound = false;
    private boolean _serviceBindRequested = false;

    // Services we bind to
    private AudioService _audioService;
    /**
     * Cache service fields, filled only by _cacheConnection; every caller checks _cacheService for
     * null and falls back to service intents.
     */
    private boolean _cacheServiceBound;
    private AudioCacheService _cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask _cacheSyncTask;

    //
    // Indicates whether to show the ringtone, notification sound,
    // and alarm sound actions
    //
    private boolean _ringtoneEnabled = true;
    private boolean _notificationEnabled = true;
    /**
     * Each flag is checked both when the context menu is built and again when its item is chosen.
     */
    private boolean _alarmEnabled = true;

    //
    // Indicates whether to show the share actions
    //
    private boolean _shareEnabled = true;
    /**
     * _shareEnabled governs the share entry in the context menu, while _showShareAction governs
     * the share action in the options menu.
     */
    private boolean _showShareAction = true;

    /**
     * Visibility phase of the current time text while paused; the blinker flips it on every tick.
     */
    private boolean _blinkOn = false;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Track description
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year) url" from whatever fields are non-empty. For
        // example, title "Song", album "A", artist "B", no year, local item gives "Song (A, B)";
        // the result is then wrapped in the listening_to string.
        String info = "";
        if (item != null) {
            info = item.title;
            if (info == null || info.length() <= 0) {
                // With no title only the URL is used, and the remote URL suffix below is skipped,
                // so the URL never appears twice.
                info = (item.url == null || item.url.length() <= 0) ? "" : item.url;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis holds the present fields in album, artist, year order with ", "
                // between them; artist "B" and year "1999" alone give "Song (B, 1999)", and with
                // none of the three no parenthesis is added.
                if (haveAlbum || haveArtist || haveYear) {
                    info += " (";
                    if (haveAlbum) {
                        info += album;
                        if (haveArtist) {
                            info += ", " + artist;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveArtist) {
                        info += artist;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }
                    info += ")";
                }
                // Remote items also get their URL after a space, so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.url;
                }
            }
        }
        // An empty description returns "" rather than a formatted string, which lets the share
        // handlers detect it and fall back to the app name.
        return info.length() == 0 ? "" : getString(R.string.listening_to, info);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Storage access request methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void requestStoragePermission(int type, final int itemIndex) {
        // Stored before anything else because the rationale dialog and onRequestPermissionsResult
        // both read these fields later instead of the arguments.
        _pendingRequestType = type;
        _pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //
            // Should we show an explanation?
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale due, the request waits for the user: OK asks for the permission
                // with the stored type as request code, while Cancel, any other button or
                // dismissing the dialog clears the pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio198050.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                _pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        _pendingRequestType = -1;
                                        _pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _pendingRequestType = -1;
                                _pendingItemIndex = -1;
                            }
                        });
            } else {
                // Permission has not been granted yet - go ahead and request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission was already granted
            switch (type) {
                // Permission is already held, so the sound is set at once; the request type maps
                // to the RingtoneManager type, and an unknown type does nothing.
                case REQUEST_RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because no permission result callback will follow on this path.
            _pendingRequestType = -1;
            _pendingItemIndex = -1;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist-related methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved playlist file; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.LOAD", null, this, Audio198050_PlaylistManager.class);
        loadIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate passes 86400000 ms (24 h), or 0 when a track info dialog is being resumed, and
        // onRestart passes 24 h.
        loadIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio track info-related methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    AudioItem _pendingTrack;
    /**
     * The running lookup task (a DownloadInfoTask, AssetInfoTask or MetadataTask); it is cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask _trackInfoTask;

    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int _trackInfoScrollY;
    /**
     * Text shown by dialog 2; a null or empty value hides that row together with its heading and
     * divider.
     */
    String _trackInfoTitle;
    String _trackInfoAlbum;
    String _trackInfoArtist;
    String _trackInfoYear;
    String _trackInfoShoutcast;
    String _trackInfoDescription;
    /**
     * True while dialog 2 is open; the OK button and cancel both clear it.
     */
    boolean _showingTrackInfo;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View _trackInfoView;

    /**
     * Saved in the bundle; volatile, so a write on one thread is seen by later reads on any
     * thread.
     */
    volatile String _lastFailedTrackUrl;

    /**
     * True for a non-null URL that differs from the last failed one; if the last failure was "u"
     * and url is "u", the live status fetch is skipped and the dialog opens with empty info.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(_lastFailedTrackUrl);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AudioListAdapter.ItemClickListener and AudioListAdapter.ItemContextMenuListener methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index; the track info entry also needs a non-null
        // item, and the ringtone entry also needs telephony.
        if (_playlist != null && _playlist.isValidIndex(index)) {
            AudioItem item = _playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The index is stored as the menu item id, which onContextItemSelected reads back
                // as the track position.
                menu.add(TAG_SHOW_TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (_ringtoneEnabled && hasTelephony()) {
                menu.add(TAG_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (_notificationEnabled) {
                menu.add(TAG_NOTIFICATION_SOUND_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (_alarmEnabled) {
                menu.add(TAG_ALARM_SOUND_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (_shareEnabled) {
                menu.add(TAG_SHARE_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Options menu methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ShuffleMode loadShuffleMode() {
        // Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws
        // IllegalArgumentException if the stored text is not a ShuffleMode name.
        ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // Sequential by default
            mode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_LABEL, ShuffleMode.SEQUENTIAL.name()));
        }
        // With no mode read, the playlist's mode is used, then the service's, then SEQUENTIAL.
        if (mode == null) {
            if (_playlist != null) {
                mode = _playlist.shuffleMode;
            } else if (_audioService != null) {
                mode = _audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadShuffleMode for the repeat mode, defaulting to OFF.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // Non-repeating by default
            mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_LABEL, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (_playlist != null) {
                mode = _playlist.repeatMode;
            } else if (_audioService != null) {
                mode = _audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Miscellaneous methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // Gives "audio_event" for the "Audio" type.
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AndromoActivity methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title used for analytics, taken from the same string as the toolbar title.
        return getString(R.string.Audio198050_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the theme key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // Tint the music controls with the toolbar swatch
        if (swatchColor != -1) {
            // -1 means no swatch was found, so the controls keep their current background.
            _toolbarSwatch = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(_toolbarSwatch);
            }
        }
        // Runs even without a swatch; a title colour of -1 makes applyThemeColors take the colour
        // from the toolbar theme.
        applyThemeColors(swatchTitleTextColor);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog calls this only the first time an id is shown and calls
        // onPrepareDialog on every show, while removeDialog discards the instance so the next show
        // builds it again.
        Dialog dlg;
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog must find the text views each time
                // dialog 2 is shown.
                _trackInfoView = LayoutInflater.from(this).inflate(TRACK_INFO_LAYOUT_RES_ID, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from reopening the
                                // dialog after rotation.
                                _showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Indeterminate progress shown while a track info lookup runs; cancelling it stops
                // the task and removes the dialog, so a later showDialog(3) builds a fresh one and
                // starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (_trackInfoTask != null) {
                                    _trackInfoTask.cancel(true);
                                    _trackInfoTask = null;
                                    _pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
            }
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Dialog 2 gets its text fields refreshed here; for dialog 3 the lookup for _pendingTrack
        // is started here, so every showDialog(3) starts a lookup.
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Skipped when the flag is off, such as a restored dialog whose info was never
            // fetched.
            if (_showingTrackInfo && _trackInfoView != null) {
                // Title: not allowed to be null
                TextView title = (TextView) _trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // The title row is never hidden; an empty title shows the track_has_no_title
                    // placeholder instead.
                    if (_trackInfoTitle == null || _trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(_trackInfoTitle);
                    }
                }
                // Artist
                View artistHeading = _trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = _trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) _trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, station and description each follow the same rule: with
                // text, the heading, divider and value are shown; with null or empty text all
                // three are set to GONE.
                if (_trackInfoArtist != null && _trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(_trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = _trackInfoView.findViewById(R.id.album_heading);
                View albumLine = _trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) _trackInfoView.findViewById(R.id.album_text);
                if (_trackInfoAlbum != null && _trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(_trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = _trackInfoView.findViewById(R.id.year_heading);
                View yearLine = _trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) _trackInfoView.findViewById(R.id.year_text);
                if (_trackInfoYear != null && _trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(_trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = _trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = _trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) _trackInfoView.findViewById(R.id.shoutcast_text);
                if (_trackInfoShoutcast != null && _trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(_trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = _trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = _trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) _trackInfoView.findViewById(R.id.description_text);
                if (_trackInfoDescription != null && _trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(_trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling before layout would have no height to move through.
                        final ScrollView scrollView = (ScrollView) _trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, _trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three routes: live streams fetch station status, bundled assets are read from an
            // asset file descriptor, and anything else is fetched by URL.
            final AudioItem item = _pendingTrack;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live stream: fetch the station metadata
                    if (isNewFailure(item.url)) {
                        // On success the listener gets the loaded station info; on failure it is
                        // told the URL failed and the dialog opens with empty info.
                        _pendingTrack = item;
                        final Audio198050TrackResultListener listener = new Audio198050TrackResultListener(this, item);
                        DownloadInfoTask.Callback callback = new DownloadInfoTask.Callback() {
                            @Override
                            public void onInfoLoaded(LoadedPlaylist info) {
                                listener.onPlaylistLoaded(info);
                            }

                            @Override
                            public void onInfoFailed(Exception e) {
                                // -1: the status page could not be read; isNewFailure skips the URL next time
                                listener.onPlaylistError(item.url, -1);
                                showTrackInfo(item, LoadedPlaylist.empty());
                            }
                        };
                        // Stored before execute so the progress dialog's cancel handler can stop
                        // it.
                        _trackInfoTask = new DownloadInfoTask(callback);
                        ((DownloadInfoTask) _trackInfoTask).execute(new String[]{item.url});
                    } else {
                        // Known failure
                        showTrackInfo(item, LoadedPlaylist.empty());
                    }
                } else {
                    // Both non-live routes share one callback: metadata goes to the info receiver,
                    // and a failure opens the dialog with no station info.
                    _pendingTrack = item;
                    final MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public void onMetadataLoaded(MetadataTask.MetadataHolder holder) {
                            new Audio198050TrackInfoReceiver(Audio198050.this, item).onTrackInfo(holder);
                        }

                        @Override
                        public void onMetadataFailed(Exception e) {
                            showTrackInfo(item, null);
                        }
                    };
                    // The asset path joins the playlist folder and the item URL: folder "audio"
                    // with "a.mp3" gives "audio/a.mp3", while a null or empty folder leaves just
                    // "a.mp3".
                    if (item.isLocalAsset()) {
                        // Asset file - use AssetInfoTask
                        _trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String url = item.url;
                            String path = _playlist.folderPath;
                            if (path == null || "".equals(path)) {
                                path = url;
                            } else {
                                path += "/" + url;
                            }
                            ((AssetInfoTask) _trackInfoTask).execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the task and pending track are
                            // cleared. The unknown-track runnable is posted so the info dialog still
                            // opens, using the item as it is.
                            ex.printStackTrace();
                            _trackInfoTask = null;
                            _pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio198050ShowUnknownTrackRunnable(this, item));
                            }
                        }
                    } else {
                        // Use MetadataTask for anything else
                        _trackInfoTask = new MetadataTask(callback);
                        ((MetadataTask) _trackInfoTask).execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no pending track (for example after a restore), the progress dialog is
                // removed and no info is got. The removal is posted, so it does not happen inside
                // onPrepareDialog.
                handler.post(new Audio198050ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and the list, restores track info state, then either starts a manager
        // load or builds the playlist at once.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio198050_activity_title);

        // The controls come from a ViewStub; NO_ID leaves the inflated root with the id from its
        // own layout instead of assigning one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View container = stub.inflate();
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields that updatePlayPauseButtons also fills lazily, so either
        // may run first.
        if (_playButton == null) {
            _playButton = (ImageButton) findViewById(R.id.play);
        }
        if (_playButton != null) {
            _playButton.setOnClickListener(this);
        }

        if (_pauseButton == null) {
            _pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (_pauseButton != null) {
            _pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the code uses it without a null check.
        _recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates need no new layout
        // pass for it.
        _recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        _layoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(_layoutManager);

        // Resolved once; the share handlers use it for the fallback "listening to <app>" text.
        if (_appNameResId == -1) {
            _appNameResId = AppNameHelper.resolveNameId(this);
        }

        boolean resumingTrackInfo;
        // resumingTrackInfo is true when a lookup was pending or the details dialog was open; it
        // later forces a playlist load with max age 0.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = _showingTrackInfo = savedInstanceState.getBoolean(AUDIO_DIALOG_SHOWING);
            _lastFailedTrackUrl = savedInstanceState.getString(AUDIO_DIALOG_LINK);
            _pendingTrack = savedInstanceState.getParcelable(AUDIO_DIALOG_ITEM);
            resumingTrackInfo = _pendingTrack != null || showingTrackInfo;
            _trackInfoTitle = savedInstanceState.getString(AUDIO_DIALOG_TITLE);
            _trackInfoAlbum = savedInstanceState.getString(AUDIO_DIALOG_ALBUM);
            _trackInfoArtist = savedInstanceState.getString(AUDIO_DIALOG_ARTIST);
            _trackInfoYear = savedInstanceState.getString(AUDIO_DIALOG_YEAR);
            _trackInfoShoutcast = savedInstanceState.getString(AUDIO_DIALOG_STATION);
            _trackInfoDescription = savedInstanceState.getString(AUDIO_DIALOG_DESC);
            _trackInfoScrollY = savedInstanceState.getInt(AUDIO_DIALOG_SCROLL, 0);
            _statusText = savedInstanceState.getString(AUDIO_DIALOG_STATUS);
            if (_statusText != null) {
                // The saved status becomes the title text again.
                setTitleText(_statusText);
            }
            _startProgressWhenReady = savedInstanceState.getBoolean(AUDIO_DIALOG_PROGRESS);
            _needRefreshAction = savedInstanceState.getBoolean(AUDIO_DIALOG_NEEDREFRESH);
            _playlistExpandable = savedInstanceState.getBoolean(AUDIO_DIALOG_EXPANDABLE);
        } else {
            resumingTrackInfo = false;
        }

        // Cleared before any load starts, so no automatic play is triggered by this creation.
        _pendingRefresh = false;
        // Is there already a playlist load in progress?
        if (!Audio198050_PlaylistManager.isLoadingOrExpanding(this)) {
            // Does this playlist have resource tracks to expand?
            _playlistExpandable = Playlist.hasResourceTracks(this, TRACK_TYPES_ARRAY_RES_ID, TRACK_ARRAY_RES_ID);
            // Expandable playlists go through the manager service, and the refresh action is
            // offered; otherwise the playlist is built at once from the resource arrays with
            // automatic expansion, the stored modes and this class as owner, and shown right away.
            if (_playlistExpandable) {
                _needRefreshAction = true;
                // A lookup pending across rotation asks for max age 0; otherwise 24 h is passed.
                loadPlaylist(!_showingTrackInfo && !resumingTrackInfo ? 86400000L : 0L);
            } else {
                // If not, build the playlist from scratch
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.cacheKey = PLAYLIST_ID;
                Playlist.Builder result = expander.withResources(
                        this,
                        TRACK_ARRAY_RES_ID,
                        TITLE_ARRAY_RES_ID,
                        DESCRIPTION_ARRAY_RES_ID,
                        TRACK_TYPES_ARRAY_RES_ID);
                result.expandMode = ExpandMode.AUTOMATIC;
                result.shuffleMode = loadShuffleMode();
                result.repeatMode = loadRepeatMode();
                result.ownerClassName = getClass().getName();
                _playlist = result.build();
                updateTrackList();
            }
        } else {
            // A load or expansion is already running, so none is started; on a fresh start the
            // expandable and refresh flags are recomputed, while after rotation the restored
            // values stay.
            if (savedInstanceState == null) {
                _playlistExpandable = Playlist.hasResourceTracks(this, TRACK_TYPES_ARRAY_RES_ID, TRACK_ARRAY_RES_ID);
                _needRefreshAction = _playlistExpandable;
            }
            // The spinner reappears when the manager is still expanding.
            if (Audio198050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are set up in the content ad layout.
        AdHelper.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed by the share and refresh flags before the base class adds
        // its own items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced onto the toolbar with its icon; otherwise the item is
        // removed.
        if (_showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in a field for the spinner, and a spinner requested before the
        // menu existed starts now.
        if (_needRefreshAction) {
            _refreshMenuItem = menu.findItem(R.id.refresh);
            if (_startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            _refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and false in addition to the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Return true if handled, false to use default implementation
        boolean handled = true;
        // Every branch that sets handled to false falls through to the base class in the return
        // below.
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text priority: the service's now-playing text, then describeTrack of the
                // playlist's current item, then "listening to <app name>".
                String text = "";
                if (_audioService != null && _audioService.isPrepared()) {
                    // Build a simple string to share the track
                    String title = _audioService.getNowPlayingText();
                    // The no_track placeholder counts as no title, so the share text never reads
                    // "listening to <no track>".
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem current = _audioService.getCurrentItem();
                    // A remote current item adds its URL after a space.
                    if (current != null && current.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.url;
                    }
                    text = title;
                } else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
                    text = describeTrack(_playlist.getCurrentItem());
                }
                // Both earlier sources came up empty, for example with no service and no current
                // index.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, _appNameResId));
                }
                // A plain text SEND intent started as it is, with no chooser.
                Intent send = new Intent("android.intent.action.SEND");
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);
                break;
            }
            case R.id.stop: {
                if (_audioService != null) {
                    // Stop goes to the service as an intent carrying its stop action.
                    startService(new Intent(_audioService.getStopAction(), null, this, _audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The position is saved first so updateTrackList can scroll back to it after the
                // expansion finishes.
                saveListPosition();
                refreshPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // handled stays false, so the base class also receives the shuffle selection.
            case SHUFFLE_ON_ID: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case SHUFFLE_OFF_ID: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case REPEAT_MODE_OFF_ID: {
                // Repeat modes change only when a playlist exists; otherwise the item goes to the
                // base class.
                if (_playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case REPEAT_MODE_SINGLE_ID: {
                if (_playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case REPEAT_MODE_ALL_ID: {
                if (_playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case NOW_PLAYING_ID: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // True only when this method acted; otherwise the base class decides.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode
        MenuItem menuItem = menu.findItem(SHUFFLE_MODE_ID);
        // The radio items are checked from the stored modes each time the menu opens, so they
        // match changes made with the indicator buttons.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int modeId = shuffleMode == ShuffleMode.SEQUENTIAL ? SHUFFLE_OFF_ID : SHUFFLE_ON_ID;
                MenuItem shuffleItem = subMenu.findItem(modeId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(REPEAT_MODE_ID);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int modeId;
                // OFF and any unknown mode check the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeId = REPEAT_MODE_SINGLE_ID;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = REPEAT_MODE_ALL_ID;
                        break;
                    }
                    case OFF:
                    default: {
                        modeId = REPEAT_MODE_OFF_ID;
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(modeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play needs a connected service; the service is handed this playlist with queue
            // position 0 and told to start at the current index, or at 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (_audioService != null) {
                    _audioService.setPlaylist(_playlist);
                    _audioService.queuePosition = 0;
                    Intent playIntent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, _playlist != null ? _playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (_audioService != null) {
                    startService(new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (_audioService != null) {
                    startService(new Intent(_audioService.getStopAction(), null, this, _audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the step goes to the service; otherwise
                // only the local selection moves and the list redraws, and with no playlist a
                // toast is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(_audioService.getPreviousAction(), null, this, _audioService.getClass()));
                } else if (_playlist != null) {
                    _playlist.previousTrack();
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(_audioService.getNextAction(), null, this, _audioService.getClass()));
                } else if (_playlist != null) {
                    _playlist.nextTrack(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast naming the new state.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Return true if handled, false to use default implementation
        boolean handled = true;
        int menuItemId = item.getItemId();
        // The context menu puts the playlist index in the item id and the action in the group id
        // (see onCreateItemContextMenu). So the switch is on the group, and menuItemId is the track
        // index everywhere below.
        if (menuItemId != -1) {
            // The group id names the action, set either by onCreateItemContextMenu or by entries
            // added elsewhere with the same ids.
            switch (item.getGroupId()) {
                // Setting a sound chains steps: the write-settings screen if needed, then
                // onActivityResult, then the storage permission, then onRequestPermissionsResult,
                // then setAsSound.
                case TAG_RINGTONE_ID: {
                    if (_ringtoneEnabled) {
                        // Below API 23 canWriteSettings returns true, so the settings screen is
                        // skipped.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, menuItemId);
                        } else {
                            // Request rights to control the system settings
                            requestWriteSettingsPermission(REQUEST_RINGTONE, menuItemId);
                        }
                    }
                    break;
                }
                case TAG_NOTIFICATION_SOUND_ID: {
                    if (_notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_SOUND, menuItemId);
                        } else {
                            // Request rights to control the system settings
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, menuItemId);
                        }
                    }
                    break;
                }
                case TAG_ALARM_SOUND_ID: {
                    if (_alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_SOUND, menuItemId);
                        } else {
                            // Request rights to control the system settings
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, menuItemId);
                        }
                    }
                    break;
                }
                case TAG_SHARE_ID: {
                    if (_shareEnabled) {
                        Intent shareIntent = null;
                        if (_playlist != null) {
                            AudioItem selected = _playlist.getItem(menuItemId);
                            if (selected != null) {
                                String description = describeTrack(selected);
                                // An item with no title or URL gives an empty description, so the
                                // share text falls back to "listening to <app name>".
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppNameHelper.getName(this, _appNameResId))
                                        : description;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The track is stored before showDialog(3) because onPrepareDialog reads
                // _pendingTrack to start the lookup.
                case TAG_SHOW_TRACK_INFO_ID: {
                    if (_playlist != null) {
                        AudioItem audioItem = _playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            _pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case TAG_DOWNLOAD_THEN_PLAY_ID: {
                    if (_playlist != null) {
                        AudioItem track = _playlist.getItem(menuItemId);
                        // Only downloadable, non-live tracks are fetched, through the bound cache
                        // service or else a DOWNLOAD intent; AUTOPLAY true here asks for playback
                        // once the download is done.
                        if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                            if (_cacheService != null) {
                                // The third argument is true here and false in the download-only
                                // branch, matching the AUTOPLAY extra used when the service is not
                                // bound.
                                _cacheService.download(track.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", track.url);
                                intent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case TAG_DOWNLOAD_ONLY_ID: {
                    if (_playlist != null) {
                        AudioItem track = _playlist.getItem(menuItemId);
                        if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                            if (_cacheService != null) {
                                _cacheService.download(track.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", track.url);
                                intent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case TAG_CANCEL_DOWNLOAD_ID: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (_playlist != null && _cacheService != null) {
                        AudioItem track = _playlist.getItem(menuItemId);
                        if (track != null) {
                            _cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }
                case TAG_STREAM_ID: {
                    // Stream and play both start the track through playTrackAt.
                    playTrackAt(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case TAG_PLAY_ID: {
                    playTrackAt(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case TAG_PAUSE_ID: {
                    // Pause acts only when the service holds this playlist and isTrackAt confirms
                    // the index.
                    if (_audioService != null && _playlist != null && _playlist.isSamePlaylist(_audioService.getPlaylist()) && _playlist.isTrackAt(menuItemId)) {
                        _audioService.queuePosition = 0;
                        _audioService.setCacheEnabled(false);
                        Intent pauseIntent = new Intent(_audioService.getPauseAction(), null, this, _audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case TAG_STOP_ID: {
                    if (_audioService != null && _playlist != null && _playlist.isSamePlaylist(_audioService.getPlaylist()) && _playlist.isTrackAt(menuItemId)) {
                        _audioService.queuePosition = 0;
                        _audioService.setCacheEnabled(false);
                        Intent stopIntent = new Intent(_audioService.getStopAction(), null, this, _audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case TAG_MOVE_TO_FRONT_QUEUE_ID: {
                    // Resets playback progress of the chosen track to 0: if the service plays it
                    // from this playlist it also seeks to 0, and otherwise only the cached
                    // progress is reset; the list redraws only when something changed.
                    if (_audioService != null && _playlist != null) {
                        boolean updated = false;
                        // Is our playlist the one being used by the service?
                        if (_playlist.isSamePlaylist(_audioService.getPlaylist()) && _playlist.isTrackAt(menuItemId)) {
                            _audioService.queuePosition = 0;
                            _audioService.setCacheEnabled(false);
                            _audioService.seekTo(0);
                            if (_cacheService != null) {
                                String url = _playlist.urlAt(menuItemId);
                                _cacheService.setProgress(url, 0);
                            }
                            updated = true;
                        } else if (_cacheService != null) {
                            String url = _playlist.urlAt(menuItemId);
                            _cacheService.setProgress(url, 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case TAG_REMOVE_FROM_CACHE_ID: {
                    // Removes the cached file through the bound service, or else with a DELETE
                    // intent.
                    if (_playlist != null) {
                        AudioItem track = _playlist.getItem(menuItemId);
                        if (track != null) {
                            if (_cacheService != null) {
                                _cacheService.deleteCache(track.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.norsavio.alidalfiiraqi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        } else {
            handled = false;
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type, and the track comes from _pendingItemIndex because
        // the callback carries no index.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(_pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(_pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(_pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Every result, granted or not, clears the pending request.
        _pendingRequestType = -1;
        _pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Track info and UI flags go into the bundle under the keys that onCreate reads.
        super.onSaveInstanceState(outState);
        // The track is written only when present; onCreate then reads null for it.
        if (_pendingTrack != null) {
            outState.putParcelable(AUDIO_DIALOG_ITEM, _pendingTrack);
        }
        outState.putString(AUDIO_DIALOG_LINK, _lastFailedTrackUrl);
        outState.putBoolean(AUDIO_DIALOG_SHOWING, _showingTrackInfo);
        // The scroll offset is read live from the open dialog; otherwise the key is not written
        // and onCreate falls back to 0.
        if (_showingTrackInfo && _trackInfoView != null) {
            View scrollView = _trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                _trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(AUDIO_DIALOG_SCROLL, _trackInfoScrollY);
            }
        }
        outState.putString(AUDIO_DIALOG_TITLE, _trackInfoTitle);
        outState.putString(AUDIO_DIALOG_ALBUM, _trackInfoAlbum);
        outState.putString(AUDIO_DIALOG_ARTIST, _trackInfoArtist);
        outState.putString(AUDIO_DIALOG_YEAR, _trackInfoYear);
        outState.putString(AUDIO_DIALOG_STATION, _trackInfoShoutcast);
        outState.putString(AUDIO_DIALOG_DESC, _trackInfoDescription);
        outState.putBoolean(AUDIO_DIALOG_PROGRESS, _startProgressWhenReady);
        outState.putBoolean(AUDIO_DIALOG_NEEDREFRESH, _needRefreshAction);
        outState.putBoolean(AUDIO_DIALOG_EXPANDABLE, _playlistExpandable);
        outState.putString(AUDIO_DIALOG_STATUS, _statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Picked up on every start, so a change made in preferences applies when the screen
        // returns.
        _streamingMode = PodcastPreferences.getStreamingMode(this);
        // Binds at most once per start; BIND_AUTO_CREATE creates the service if it is not running.
        if (!_serviceBound && !_serviceBindRequested) {
            _serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.norsavio.alidalfiiraqi.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // The connection callback sets _audioService and attaches the playlist.
            bindService(serviceIntent, _playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so register and unregister stay paired.
        if (_audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED");
            filter.addAction("com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED");
            filter.addAction("com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED");
            filter.addAction("com.norsavio.alidalfiiraqi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _audioServiceReceiver = new AudioServiceReceiver();
            if (_audioServiceReceiver != null) {
                registerReceiver(_audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's result and error actions.
        if (_ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _ringtoneReceiver = new SetRingtoneReceiver();
            if (_ringtoneReceiver != null) {
                registerReceiver(_ringtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts.
        if (_playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _playlistReceiver = new PlaylistManagerReceiver();
            if (_playlistReceiver != null) {
                registerReceiver(_playlistReceiver, filter);
            }
        }
        // Re-finds the seek bar and refreshes the controls, which onStop left without view
        // references.
        updatePlaybackControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so the next updateTrackList can restore it.
        saveListPosition();
        // Cleared here; it is set again only when a configuration change hands over state.
        _configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are reloaded when the screen comes back.
        if (_playlistExpandable) {
            // Ad state is reset before the playlist reload.
            AdHelper.reset();

            // An EXPANDED status triggers a fresh expansion from resources, SAVED reloads the file
            // with a 24 h max age, and any other status does nothing.
            PlaylistStatus playlistStatus = Audio198050_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only when the manager is neither saving nor expanding already.
        if (_playlistExpandable && !Audio198050_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the state of the track list for later
            savePlaylist();
        }

        // The cache sync pass stops checking items once cancelled.
        if (_cacheSyncTask != null) {
            _cacheSyncTask.cancel(true);
            _cacheSyncTask = null;
        }

        // The bind flags are reset together, so the next onStart binds again. A bind that has not
        // connected yet, or whose service went away, is released as well.
        if (_serviceBound || _serviceBindRequested) {
            // Unbinding also covers a bind that never connected, since the requested flag is set
            // before any connection exists.
            unbindService(_playerConnection);
            _serviceBound = false;
            _serviceBindRequested = false;
        }
        if (_audioServiceReceiver != null) {
            unregisterReceiver(_audioServiceReceiver);
            _audioServiceReceiver = null;
        }
        if (_ringtoneReceiver != null) {
            unregisterReceiver(_ringtoneReceiver);
            _ringtoneReceiver = null;
        }
        if (_playlistReceiver != null) {
            unregisterReceiver(_playlistReceiver);
            _playlistReceiver = null;
        }
        // Nulling these forces fresh lookups on the next start; with _seekBar null, a pending
        // progressUpdater run does nothing and does not reschedule itself.
        _titleView = null;
        _seekBar = null;
        // The spinner is collapsed because the receivers that would stop it are now gone.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup and releases the blinker and the service reference.
        super.onDestroy();
        if (_trackInfoTask != null) {
            _trackInfoTask.cancel(true);
            _trackInfoTask = null;
        }
        // With the menu item present the spinner shows at once; otherwise the flag, saved in the
        // bundle, lets onCreateOptionsMenu start it later.
        _pendingTrack = null;
        _audioService = null;
        if (_blinker != null) {
            _blinker.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried over a configuration change.
        _configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playback service methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through the seek bar's message queue; it copies the service
            // position into the seek bar and time text, and a position of -1 shows "0:00".
            if (_audioService != null) {
                if (_seekBar != null) {
                    int position = _audioService.getCurrentPosition();
                    if (position != -1) {
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        _seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedule for the next update if the player is still playing
                    if (_audioService.isPlaying()) {
                        // Reschedules itself every 1000 ms only while playing, so it stops on
                        // pause or stop; updatePlaybackControls starts it again.
                        _seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean canWriteSettings() {
        // API 23 and up needs the user's write-settings grant; earlier versions have no such
        // check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCachedFile(String url) {
        // True only with the cache service bound, a non-empty URL and a file at the service's path
        // for that URL.
        return _cacheService != null && url != null && url.length() > 0
                && new File(_cacheService.getFilePath(url)).exists();
    }

    private void requestWriteSettingsPermission(int type, final int itemIndex) {
        // Pending fields are set first because onActivityResult resumes the request from them.
        _pendingRequestType = type;
        _pendingItemIndex = itemIndex;
        // OK opens the system write-settings screen for this package, while Cancel or dismissal
        // clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI tells the settings screen which app's switch to
                                // show.
                                Uri packageUri = Uri.parse("package:com.norsavio.alidalfiiraqi");
                                settingsIntent.setData(packageUri);
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                _pendingRequestType = -1;
                                _pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _pendingRequestType = -1;
                        _pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used; the grant is checked again with canWriteSettings after
        // returning.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Granted and still pending: continue with the storage permission for the stored
                // sound type and track.
                if (canWriteSettings()) {
                    if (_pendingRequestType != -1 && _pendingItemIndex != -1) {
                        requestStoragePermission(_pendingRequestType, _pendingItemIndex);
                    }
                } else {
                    _pendingRequestType = -1;
                    _pendingItemIndex = -1;
                }
                break;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setTitleText(String text) {
        // Setting _statusText here keeps the saved title in step with what is shown.
        _statusText = text;
        if (_titleView == null) {
            _titleView = (TextView) findViewById(R.id.track_title);
        }
        if (_titleView != null) {
            _titleView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // The selection moves even when the service is not yet connected.
        if (_playlist != null) {
            _playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist, so nothing plays before an
        // adapter exists.
        AudioListAdapter adapter = (AudioListAdapter) _recyclerView.getAdapter();
        //
        // Get the selected track
        //
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The service gets this playlist, queue position 0 and caching turned off before the play
        // intent with the index is sent.
        if (item != null && _audioService != null) {
            _audioService.setPlaylist(_playlist);
            _audioService.queuePosition = 0;
            _audioService.setCacheEnabled(false);
            Intent playIntent = new Intent(_audioService.getPlayAction(), null, this, _audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            // Nulling the title view makes updatePlaybackControls reload the now-playing text,
            // which it sets only while the view is null.
            _titleView = null;
            // Not yet bound: binds with the play intent, and onServiceConnected updates the
            // controls; already bound: updates them now.
            if (!_serviceBound) {
                _serviceBindRequested = true;
                bindService(playIntent, _playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name for toasts.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Callers in this class pass only ringtone, notification or alarm types, so this
                // branch is not reached from them.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached.
        if (_currentTimeView == null) {
            _currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (_currentTimeView != null) {
            _currentTimeView.setText(text);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio playback control methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ImageButton _playButton;
    ImageButton _pauseButton;

    private void showToast(String message) {
        // Empty or null messages are ignored; one Toast is reused, so a new message replaces the
        // text of the last one.
        if (message != null && message.length() > 0) {
            if (_toast == null) {
                _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (_toast != null) {
                _toast.setText(message);
                _toast.show();
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service is connected and holds the same playlist as the activity,
        // whether it is playing, paused or stopped.
        return _audioService != null && _playlist != null && _playlist.isSamePlaylist(_audioService.getPlaylist());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AsyncTasks and helper methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Activity whose playlist, cache service and audio service the task reads and updates from
         * the background thread.
         */
        Audio198050 activity;

        @Override
        protected Object doInBackground(Object... args) {
            // Brings cache entries in line with the player state and reports whether any entry
            // changed so the list can redraw.
            boolean rebuild;
            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (activity._playlist != null && activity._cacheService != null) {
                //
                // Are we caching or not?
                //
                boolean cleanupEnabled = CacheSettings.isCleanupEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                // With the player connected, status fields are synced too; without it only the
                // cached flags are checked.
                if (activity._audioService != null) {
                    boolean fromSamePlaylist = activity._playlist.isSamePlaylist(activity._audioService.getPlaylist());
                    // The current item counts only when the service plays this playlist; otherwise
                    // an empty item stands in for the comparison.
                    AudioItem currentItem = fromSamePlaylist ? activity._audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity._playlist.size();
                    rebuild = false;
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity._playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity._cacheService.contains(url)) {
                                CacheItem cacheItem = activity._cacheService.getItem(url);
                                // An entry flagged as cached is marked not downloaded unless
                                // cleanup is enabled and the file is present on disk.
                                if (cacheItem.cached && !(cleanupEnabled && activity.hasCachedFile(url))) {
                                    activity._cacheService.setDownloaded(url, false);
                                    rebuild = true;
                                }
                                CacheItem.Status itemStatus = cacheItem.status;
                                // Queued entries start downloading when queueing is enabled and
                                // the item is downloadable and not live.
                                if (queueEnabled && itemStatus == CacheItem.Status.QUEUED) {
                                    // Try to download the queued files
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity._cacheService.download(item.url, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
                                        && (!fromSamePlaylist || !sameTrack)) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity._cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    rebuild = true;
                                }
                            }
                            // The service's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and
                            // unchanged when stopped.
                            if (fromSamePlaylist && sameTrack) {
                                if (activity._audioService.isPlaying()) {
                                    if (activity._audioService.isStreaming()) {
                                        activity._cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        rebuild = true;
                                    } else {
                                        activity._cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        rebuild = true;
                                    }
                                } else if (activity._audioService.isPaused()) {
                                    activity._cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    rebuild = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only the cached flags are checked when no player is connected.
                    int count = activity._playlist.size();
                    rebuild = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity._playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity._cacheService.contains(url)
                                    && activity._cacheService.getItem(url).cached
                                    && !(cleanupEnabled && activity.hasCachedFile(url))) {
                                activity._cacheService.setDownloaded(url, false);
                                rebuild = true;
                            }
                        }
                    }
                }
            } else {
                rebuild = false;
            }
            return Boolean.valueOf(rebuild);
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            // Runs on the UI thread; the list redraws only when something changed and the task was
            // not cancelled.
            Boolean result = (Boolean) taskResult;
            if (!isCancelled() && result && activity._recyclerView != null) {
                RecyclerView.Adapter adapter = activity._recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BroadcastReceivers and ServiceConnections
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to manager broadcasts by installing the loaded or expanded playlist, falling
            // back to expansion, or stopping the spinner.
            boolean updateService;
            String action = intent.getAction();
            if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before _playlist is replaced: the service gets the new playlist only
                // if it had none or held the old one.
                updateService = _audioService != null && (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSamePlaylist(_playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                // The manager keeps the result in a static slot; the stored shuffle and repeat
                // modes override the ones saved with it.
                Playlist playlist = Audio198050_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    _playlist = playlist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over to the new list, then refreshes the
                    // list and indicators.
                    updateServicePlaylist(_playlist);
                    updateTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (updateService) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.queuePosition = 0;
                    }
                    updatePlaybackControls();
                    // A paused player of this playlist makes the time text blink again.
                    if (_audioService != null && isPlaylistPlaying()
                            && _audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (_blinker != null) {
                            _blinker.start();
                        }
                    }
                }
            } else if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from resources
                // instead.
                refreshPlaylistFromResources();
            } else if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without the save, because the expand request
                // already asked the manager to save afterwards.
                updateService = _audioService != null && (_audioService.getPlaylist() == null || _audioService.getPlaylist().isSamePlaylist(_playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio198050_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    _playlist = playlist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(_playlist);
                    updateTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.queuePosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist.
                stopRefreshAnimation();
            } else if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws if the status text is not
                // a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null whenever unregistered; onStart and onStop use that as the registration marker.
     */
    private AudioServiceReceiver _audioServiceReceiver;
    private SetRingtoneReceiver _ringtoneReceiver;
    private PlaylistManagerReceiver _playlistReceiver;

    // Toggles the visibility of the current time on each tick
    private BlinkHandler _blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when _blinkOn is set and hides it otherwise, then flips the
            // flag; it does nothing before the view is found.
            if (_currentTimeView != null) {
                if (_blinkOn) {
                    _currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    _currentTimeView.setVisibility(View.INVISIBLE);
                }
                _blinkOn = !_blinkOn;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible; nothing happens before the time view is found.
     */
    private void showCurrentTime() {
        if (_blinker != null && _currentTimeView != null) {
            _blinker.stop();
            _currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, zeroes it and shows "0:00".
     */
    private void resetSeekBar() {
        if (_seekBar == null) {
            _seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (_seekBar != null) {
            _seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Player broadcasts are acted on only while the service holds this playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check is repeated on every broadcast because the service's playlist can change
            // between them.
            if (isPlaylistPlaying()) {
                if ("com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws if the state extra is missing or not a PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing: shows the now-playing title and the pause button and resets
                        // progress to 0.
                        case Preparing: {
                            if (_audioService != null) {
                                setTitleText(_audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            if (_seekBar != null) {
                                _seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped: resets progress and shows the play button.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            showCurrentTime();
                            // Clear the title unless it still shows "no track"
                            if (_statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        // Playing: a full refresh sets the duration and restarts progress updates.
                        case Playing: {
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            break;
                        }
                        // Paused: the time text starts blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (_blinker != null) {
                                _blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the list so each row's status follows the player.
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (_seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.norsavio.alidalfiiraqi.extra.SEEK_POSITION", 0);
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; while stopped, new text blanks the
                    // title unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (_audioService != null &&
                            _audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            _statusText != null && !_statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTitleText(text);
                } else if ("com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norsavio.alidalfiiraqi.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Connection for AudioService; a successful connection attaches the playlist and syncs the
     * controls.
     */
    private ServiceConnection _playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder carries the service instance, which is cast to AudioService.
            _audioService = (AudioService) ((ServiceBinder) service).service.get();
            _serviceBound = true;
            updatePlaybackControls();
            // A paused player makes the time text blink.
            if (_audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (_blinker != null) {
                    _blinker.start();
                }
            }

            // Make sure the service is using our playlist
            if (_playlist != null && _audioService != null) {
                Playlist servicePlaylist = _audioService.getPlaylist();
                // A non-empty service playlist counts as the same when isSamePlaylist says so; the
                // activity then adopts the service's copy, keeping the service's position, and a
                // different playlist is left alone. With no playlist or an empty one, the service
                // receives the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (_playlist.isSamePlaylist(servicePlaylist)) {
                        // Pick up the service's copy of the playlist
                        _playlist = servicePlaylist;
                        _audioService.queuePosition = 0;
                        _audioService.setCacheEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) _recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Queue position 0 and caching off match the setup playTrackAt uses.
                    _audioService.setPlaylist(_playlist);
                    _audioService.queuePosition = 0;
                    _audioService.setCacheEnabled(false);
                }
                // A refresh waiting on the connection plays the first track now.
                if (_pendingRefresh) {
                    playTrackAt(0);
                    _pendingRefresh = false;
                }
            }
            // Indicators are drawn from the stored modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only _serviceBound is cleared, so the still-set requested flag lets onStop unbind
            // while onStart does not bind again.
            _serviceBound = false;
        }
    };

    private ServiceConnection _cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection for the cache service; once connected it loads the cache state file.
            _cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            _cacheServiceBound = true;
            _cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The playlist loader reference is dropped together with the binding.
            _cacheServiceBound = false;
            _playlistLoader = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Miscellaneous methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void applyThemeColors(int iconColor) {
        // -1 takes the active colour from the toolbar theme's primary colour, and only when that
        // theme resolves to a non-zero id.
        if (iconColor == -1) {
            int themeResId = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                _activeColor = ThemeHelper.getPrimaryColor(ThemeHelper.getThemeById(this, themeResId));
            }
        } else {
            // When not -1, the icon colour becomes the active colour.
            _activeColor = iconColor;
        }
        // The inactive colour equals the active one unless the theme gives a contrast colour.
        _inactiveColor = _activeColor;
        int themeResId = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            _inactiveColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeById(this, themeResId), _activeColor);
        }
        // Play, pause, previous, next and both time texts use the active colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(_activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(_activeColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(_activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(_activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(_activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(_activeColor, Mode.SRC_IN);
        }
        // Indicators start inactive; updateRepeatIndicator and updateShuffleIndicator switch them
        // to the active colour when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(_inactiveColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(_inactiveColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(_activeColor);
        }
    }

    private void setAsSound(int itemIndex, int type) {
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (_playlist != null) {
                // An invalid index gives null and the could-not-get-item toast.
                AudioItem selectedItem = _playlist.isValidIndex(itemIndex) ? _playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {
                    // Live streams cannot become a sound.
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the ringtone broadcasts
                        // registered in onStart.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER", _playlist.folderPath);
                        ringtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // The activity's playlist takes the mode and is reshuffled when turning shuffle on.
        if (_playlist != null) {
            _playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                _playlist.reshuffle();
            }
        }
        // The service's playlist also takes the mode; it is reshuffled only when there is no
        // activity playlist or isIdenticalTo says the two differ, so it is not reshuffled again
        // after the activity's reshuffle.
        Playlist serviceList = _audioService != null ? _audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (_playlist == null || !serviceList.isIdenticalTo(_playlist))) {
                serviceList.reshuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored with commit, which writes synchronously, so loadShuffleMode
        // reads the new value at once.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_LABEL, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The service takes the mode through its setter, the playlist through its field.
        if (_audioService != null) {
            _audioService.setRepeatMode(mode);
        }
        if (_playlist != null) {
            _playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_LABEL, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF and unknown modes show the plain icon in the inactive colour, ONE_TRACK the
        // repeat-one icon in the active colour, and ALL_TRACKS the plain icon in the active
        // colour.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(_inactiveColor, Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(_activeColor, Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeHelper.resolveThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(_activeColor, Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(_inactiveColor, Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE only recolours, keeping whatever drawable the button already shows.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(_inactiveColor, Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(_activeColor, Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(_inactiveColor, Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void saveListPosition() {
        // Without a layout manager nothing is saved.
        if (_layoutManager != null) {
            int firstItem = _layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as in an empty list, is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            // Activity-level preferences, separate from the PREFS_NAME file that holds the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POS, firstItem);
                    if (_playlist != null) {
                        editor.putString(PLAYER_STATE, _playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, _playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackControls() {
        // The seek bar is looked up on every call because onStop nulls the field.
        _seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (_seekBar != null) {
            // Enabled only when the service holds this playlist; otherwise the bar is disabled and
            // nothing else changes.
            if (_audioService != null && isPlaylistPlaying()) {
                _seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the bar sits at 0.
                if (_audioService.isPrepared()) {
                    _seekBar.setMax(_audioService.getDuration());
                    // The title is reloaded only when _titleView is null, as after onStop or
                    // playTrackAt.
                    if (_titleView == null) {
                        setTitleText(_audioService.getNowPlayingText());
                    }
                    int position = _audioService.getCurrentPosition();
                    if (position != -1) {
                        _seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        _seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = _audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater while playing.
                    if (_audioService.isPlaying()) {
                        _seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    _seekBar.setProgress(0);
                }
                // A fresh listener is set on every call; drags seek the service only while it
                // holds this playlist, and the time text follows the drag either way.
                _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && _audioService != null) {
                            if (isPlaylistPlaying()) {
                                _audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(_audioService.isPlaying());
            } else {
                _seekBar.setEnabled(false);
            }
        }
    }

    private void updateServicePlaylist(Playlist playlist) {
        // Needs both a connected service and a playlist; otherwise nothing happens.
        if (_audioService != null && playlist != null) {
            Playlist servicePlaylist = _audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // The call sites have already assigned the new list to _playlist, so the
                // comparison is with the new list; if it is not equal, a playlist that is not the
                // same one leaves the service untouched.
                if (!servicePlaylist.equalsPlaylist(_playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if its item is the service's current track;
                    // otherwise the current item is searched by item and then by URL. A service at
                    // index 3 whose item matches gives index 3, applied only if valid in the new
                    // list.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), _audioService.getCurrentItem())) {
                        AudioItem currentItem = _audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the player state.
                playlist.playerState = _audioService.getPlayerState();
            }
            // Also reached when the service had no playlist.
            _audioService.setPlaylist(playlist);
            _audioService.queuePosition = 0;
        }
    }

    private void updateTrackList() {
        // The adapter is created once with this activity as its three listeners and the row
        // layout; later calls only swap the playlist.
        if (_recyclerView != null) {
            if (_recyclerView.getAdapter() == null) {
                _recyclerView.setAdapter(new AudioListAdapter(this, this, this, _playlist,
                        R.layout.audio_list_row_audio198050));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) _recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(_playlist);
                }
            }
            // Restore the saved scroll position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstItem = preferences.getInt(SCROLL_POS, 0);
                if (_layoutManager != null) {
                    _layoutManager.scrollToPosition(firstItem);
                }
            }
            // A waiting refresh plays track 0 when the service is stopped, or paused on another
            // playlist; the flag is cleared in either case.
            if (_pendingRefresh && _playlist != null && _audioService != null) {
                boolean matches = _playlist.isSamePlaylist(_audioService.getPlaylist());
                if (_audioService.isStopped() || (_audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                _pendingRefresh = false;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing from this playlist; a player busy with another
        // screen's list leaves the play button showing.
        boolean isActivePlaylist = playing && isPlaylistPlaying();
        if (_playButton == null) {
            _playButton = (ImageButton) findViewById(R.id.play);
        }
        if (_playButton != null) {
            if (isActivePlaylist) {
                _playButton.setVisibility(View.GONE);
            } else {
                _playButton.setVisibility(View.VISIBLE);
            }
        }
        if (_pauseButton == null) {
            _pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (_pauseButton != null) {
            if (isActivePlaylist) {
                _pauseButton.setVisibility(View.VISIBLE);
            } else {
                _pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as telephony present; only PHONE_TYPE_NONE means none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        // One listener serves both buttons, so callers switch on which, and dismissal goes to the
        // cancel callback.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private void refreshPlaylistFromResources() {
        // Asks the manager to expand the playlist from the resource arrays and to save it
        // afterwards; the result returns as PLAYLIST_EXPANDED.
        Intent launchIntent = new Intent("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio198050_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.cacheKey = PLAYLIST_ID;
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist built with the stored modes and this class as owner is placed with the
        // manager before the service starts.
        Audio198050_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array ids go in the intent, since the builder above is given no resources.
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID", TRACK_ARRAY_RES_ID);
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID", TITLE_ARRAY_RES_ID);
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTION_ARRAY_RES_ID);
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ARRAY_RES_ID);
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        // Stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler so it runs on the
     * UI thread after the caller returns; a null or empty playlist shows only the track's own
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist playlist) {
        _trackInfoTask = null;
        _pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, so the next lookup rebuilds it.
                    removeDialog(3);
                    // LoadedPlaylist.empty() is compared by reference, so only that exact instance
                    // counts as no station info.
                    if (playlist != null && playlist != LoadedPlaylist.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A station title goes below the track title after a blank line: "Radio"
                        // and "Live" give "Radio", two line separators, then "Live".
                        if (playlist.getTitle().length() > 0) {
                            _trackInfoTitle = item.title + lineSeparator + lineSeparator + playlist.getTitle();
                        } else {
                            _trackInfoTitle = item.title;
                        }
                        // Station details are one per line: online state (non-zero online means
                        // online), current and unique listeners, peak, maximum and bitrate.
                        StringBuilder sb = new StringBuilder()
                                .append(playlist.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(playlist.currentListeners), Integer.valueOf(playlist.uniqueListeners)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(playlist.peakListeners)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(playlist.maxListeners)))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(playlist.bitrate)));
                        _trackInfoShoutcast = sb.toString();
                    } else {
                        _trackInfoTitle = item.title;
                        _trackInfoShoutcast = "";
                    }
                    // Cleared so onPrepareDialog hides the artist, album and year rows.
                    _trackInfoArtist = "";
                    _trackInfoAlbum = "";
                    _trackInfoYear = "";
                    _trackInfoDescription = item.description;
                    _trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the view.
                    _showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.url);
                }
            });
        }
    }

    /**
     * Drops the pending track info lookup.
     */
    void clearPendingRequest() {
        _trackInfoTask = null;
        _pendingTrack = null;
    }

    /**
     * Redraws every row; nothing happens before an adapter exists.
     */
    void refreshList() {
        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void startRefreshAnimation() {
        if (_refreshMenuItem != null) {
            MenuItemCompat.expandActionView(_refreshMenuItem);
            _startProgressWhenReady = false;
        } else {
            // The menu item is not ready yet; start once it is created
            _startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item when present and drops any pending start.
     */
    void stopRefreshAnimation() {
        // Stop the animation, if possible
        if (_refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(_refreshMenuItem);
        }
        _startProgressWhenReady = false;
    }

    /**
     * Places _playlist in the manager's static slot first, then starts the SAVE action with the
     * playlist file name, so the service finds the playlist when it runs.
     */
    private void savePlaylist() {
        // Serialize the playlist
        Intent launchIntent = new Intent("com.norsavio.alidalfiiraqi.Audio198050.PlaylistManager.action.SAVE", null, this, Audio198050_PlaylistManager.class);
        launchIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio198050_PlaylistManager.setCurrentPlaylist(_playlist);
        startService(launchIntent);
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTimeText(String text) {
        if (_totalTimeView == null) {
            _totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (_totalTimeView != null) {
            _totalTimeView.setText(text);
        }
    }

    /**
     * Views looked up lazily; onStop nulls _seekBar and _titleView so later calls look them up
     * again.
     */
    private SeekBar _seekBar;
    private TextView _currentTimeView;
    private TextView _totalTimeView;
    private TextView _titleView;

}
