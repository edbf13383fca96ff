/*
 * Runs an Android screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService, and mirrors the player's state in a seek bar, time labels, play and pause buttons,
 * and shuffle and repeat indicators. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio198051_PlaylistManager. That work is started with startService
 * intents, and the result comes back as a broadcast plus a static handoff through the manager's
 * current playlist. The activity and the service share the playlist object, and the shuffle and
 * repeat modes live in SharedPreferences, which both sides read back. onStart binds the service
 * and registers the three receivers, and onStop undoes both, so every callback must allow for a
 * missing service. Context menu and dialog flows handle ringtone setting, with the write-settings
 * and storage permission steps, as well as sharing, cache actions and track info lookups.
 */
package com.norsavio.alidalfiiraqi;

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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's item click and context
 * menu listener, which is why refreshList passes this three times to the AudioListAdapter.
 */
public class Audio198051 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	/**
	 * The playlist shown in the list. Playlist manager broadcasts replace it, and
	 * onServiceConnected swaps in the service's own instance when both are the same playlist, so
	 * from then on the two share one object.
	 */
	private Playlist playlist;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly
	 * every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Set when audioCacheConnection connects. Cache actions fall back to startService intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Holds -1 until onCreate resolves the app name resource, which the share text uses as a
	 * fallback.
	 */
	int appNameResId = -1;
	/**
	 * Menu item whose action view is expanded to show refresh progress. It is null until
	 * onCreateOptionsMenu runs, or whenever the menu drops the refresh action.
	 */
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True when the track resource arrays hold entries that Playlist.hasResourceTracks reports.
	 * Those playlists go through the manager's load, expand and save cycle rather than being built
	 * in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList with a bound service, or the next service connection, starts
	 * track 0 and clears the flag.
	 */
	private boolean refreshPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The ringtone request code and track index wait here while the write-settings screen or a
	 * permission dialog is open. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private StreamingMode streamingMode = StreamingMode.STREAM;
	private Toast toast = null;
	/**
	 * Default tints used until applyTheme derives the real ones from the theme or the toolbar
	 * swatch.
	 */
	private int normalTint = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	/**
	 * serviceBound turns true once onServiceConnected runs, and serviceBinding covers the gap
	 * after bindService. Checking both keeps onStart from binding twice and lets onStop unbind in
	 * either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Cancelled and dropped in onStop so that no cache pass outlives the visible screen.
	 */
	private CacheStatusTask cacheStatusTask;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Records a startRefreshing call made before the menu existed. onCreateOptionsMenu replays it,
	 * and the flag survives recreation through the saved state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set
	 * it.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	/**
	 * isNewFailure compares a stream URL with this value so the status page is not fetched again.
	 * It is saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * The trackInfo fields hold the track info dialog's content and scroll offset. They are saved
	 * in onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info lookup is in progress. It is non-null while the progress dialog is up
	 * and is saved as a Parcelable, so the lookup can restart after recreation.
	 */
	AudioItem gettingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private static boolean sFirstLaunch = true;
	private static AndromoActivity.ParentNavigator parentLookup = new AndromoActivity.ParentNavigator();
	private CacheConnectionState cacheState;
	private int toolbarColor;

	// Broadcast when the audio service state changes
	private static final String ACTION_STATE_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED";
	
	// Broadcast when the playback position changes
	private static final String ACTION_POSITION_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED";
	
	// Broadcast when "now playing" text changes
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	
	// Broadcast when current track changes
	private static final String ACTION_TRACK_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED";
	
	// Broadcast on playback error
	private static final String ACTION_ERROR = "com.norsavio.alidalfiiraqi.broadcast.ERROR";
	
	// The state of the audio service
	private static final String EXTRA_STATE = "com.norsavio.alidalfiiraqi.extra.STATE";
	
	// Player type
	private static final String EXTRA_PLAYER_TYPE = "com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE";
	
	// The current seek position
	private static final String EXTRA_SEEK_POSITION = "com.norsavio.alidalfiiraqi.extra.SEEK_POSITION";
	
	// The current "now playing" text
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.norsavio.alidalfiiraqi.extra.NOW_PLAYING_TEXT";
	
	// The error message
	private static final String EXTRA_ERROR_MESSAGE = "com.norsavio.alidalfiiraqi.extra.ERROR_MESSAGE";

	/**
	 * Preferences file for the shuffle and repeat modes. Both values are stored as enum names and
	 * parsed back with valueOf.
	 */
	private static final String PREFERENCES_NAME = "com.norsavio.alidalfiiraqi.AudioActivity";
	private static final String PREFERENCES_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * Codes 1 to 3 serve both as the pending request kind and as the requestPermissions code, and
	 * onRequestPermissionsResult maps each one to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Blinks the current time label while playback is paused. The Paused state starts the handler,
	 * and Preparing, Playing and Stopped stop it and force the label visible.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag flips after it is applied, so runs alternate. Starting from false, the
				// first run hides the label and sets true, and the next run shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position once a second while playing and writes it to the seek bar and
	 * the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none to report, and the label then shows
				// 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				
				// The runnable posts itself again only while the service is playing, so the loop
				// ends by itself on pause or stop.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Reconciles the cache service's records for each playlist item with the cached files and the
	 * player state, off the main thread. It returns a Boolean that tells onPostExecute whether any
	 * record changed and the list needs a repaint.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio198051 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// Without both a playlist and a cache service nothing is checked, and the task reports
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cleanupEnabled = CacheSettings.isCleanupEnabled();
				final boolean queueEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the comparison target is AudioItem.empty()
					// rather than the service's item.
					AudioItem currentTrack = (isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// isCancelled is checked on every step, so cancel(true) from onStop stops the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									// Stays locked only while caching is enabled and the cached file exists
									boolean keepLocked = false;
									// keepLocked stays false unless cleanup is on and the cached
									// file exists. With cleanupEnabled false, for example, every
									// cached entry is marked not downloaded.
									if (cleanupEnabled) {
										if (activity.audioCacheService != null && fromUri != null && fromUri.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(fromUri));
											keepLocked = file.exists();
										}
									}
									if (!keepLocked) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										updated = true;
									}
								}

								CacheItem.Status status = cacheItem.status;
								// A queued entry starts downloading only when queueing is enabled
								// and the item is downloadable and not a live stream.
								if (queueEnabled && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.source.isLiveStream()) {
											activity.audioCacheService.download(audioItem.url, false, false);
										}
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING record left on a track that is not
									// the service's current track of this playlist is reset to
									// STOPPED.
									if (!isCurrentPlaylistPlaying || !isCurrentTrack) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's record is then set from the live player state,
							// STREAMING or PLAYING while playing and PAUSED while paused, whether
							// or not the cache held an entry before.
							if (isCurrentPlaylistPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are checked, because no
					// track can count as current.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.url;
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									// Stays locked only while caching is enabled and the cached file exists
									boolean keepLocked = false;
									if (cleanupEnabled) {
										if (activity.audioCacheService != null && fromUri != null && fromUri.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(fromUri));
											keepLocked = file.exists();
										}
									}
									if (!keepLocked) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// A cancelled task skips the repaint even when records changed.
			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless this activity's playlist is the one the service is playing,
	 * so another screen's playback does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if (ACTION_STATE_CHANGED.equals(action)) {
					final String state = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// Enum.valueOf throws on a missing or unknown state name, so the state extra
					// must be one of the PlayerState names.
					switch (AudioService.PlayerState.valueOf(state)) {
						// Preparing shows the now-playing text and the pause button and resets the
						// seek bar and time to zero before the new track reports a position.
						case Preparing: {
							if (audioService != null) {
								String nowPlaying = audioService.getNowPlayingText();
								setTrackTitle(nowPlaying);
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							// updateSeekBar reads the new duration and position and restarts the
							// one-second progress loop.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
								blinkHandler.start();
							break;
						case Stopped:
							// onStop nulls seekBar, so the view is looked up again here.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it is not already the no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}
					// Rows are repainted after every state change so per-track state shown by the
					// adapter stays in step.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (ACTION_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// Empty text becomes the no-track string. While the service is stopped, any
					// non-empty text is replaced by a blank unless the title already reads
					// no-track.
					if (nowPlaying == null || nowPlaying.length() == 0)
						nowPlaying = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				} else if (ACTION_TRACK_CHANGED.equals(action)) {
					// Nothing to do
				} else if (ACTION_ERROR.equals(action)) {
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A null error message leaves the current title in place.
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
      	}
	}
	
	/**
	 * Receives the results of the load, expand and save requests that the activity sends to
	 * Audio198051_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds the same one as the current field, which decides whether
				// the service takes the new list.
				boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes come from preferences, so they override whatever the loaded file
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist arrives through the manager's static holder, not in the
				// intent.
				Playlist loadedPlaylist = Audio198051_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager, which also refreshes the
					// manager's current playlist.
					savePlaylist();
                    if (isCurrentPlaylistPlaying) {
                    	audioService.setPlaylist(playlist);
                    	audioService.queuePosition = 0;
                    }
					updateSeekBar();
		            // After the swap, a paused service restarts the blinking time label.
		            if (audioService != null && isCurrentPlaylistPlaying()) {
		            	if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkHandler != null)
								blinkHandler.start();
		            	}
		            }
				}
			} else if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy could be loaded, the playlist is expanded from resources.
				// That shows the refresh progress and ends in a PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			} else if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handles the expanded list like a loaded one but does not save it here, because
				// the expand intent already asks the manager to save after expanding.
				boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio198051_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylistPlaying) {
                    	audioService.setPlaylist(playlist);
                    	audioService.queuePosition = 0;
                    }
				}
				// Progress stops even when the manager returned no playlist.
				stopRefreshing();
			} else if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING is acted on, by stopping the refresh progress, and other
				// statuses are ignored.
				if (status != null)
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.initialize();
				if (!audioServicePlaylist.equalsPlaylist(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is kept if it still points at the item being played.
					// Otherwise the item is looked up in newPlaylist first as an object and then
					// by URL. For example, if the current track moved from row 3 to row 5, indexOf
					// returns 5 and newPlaylist selects 5.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							index = newPlaylist.indexOf(currentAudioItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentAudioItem.url);
						} else
							index = -1;
					}
					// An index of -1 or one out of range leaves newPlaylist's own selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so rows of the new list can draw the
				// playing state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queuePosition = 0;
		}
	}

	/**
	 * If the menu is not built yet, the request is only recorded in progressPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else
			progressPending = true;
	}

	void stopRefreshing() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Called when the activity is first created. Sets up the views and
	 * restores the previous state from the given Bundle, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the activity title
		setToolbarTitle(R.string.Audio198051_activity_title);
		
		// Insert the player controls
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.music_controls);
	        // View.NO_ID leaves the inflated controls with the ids from their own layout. The
	        // lookups below such as R.id.play depend on this.
	        viewStub.setInflatedId(View.NO_ID);
	        // If inflation returns null, the stub is hidden, and the later lookups of the control
	        // buttons find nothing.
	        View viewStubChild = viewStub.inflate();
	        if (viewStubChild == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
		}
		
		// Initialize play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Initialize prev and next buttons
		ImageButton prevButton;
		prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton;
		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		// Initialize play mode buttons
		ImageButton shuffleIndicator;
		shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator;
		repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Initialize the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // -1 means the app name resource has not been resolved yet.
	    if (appNameResId == -1)
	    	appNameResId = AppNameHelper.resolveNameId(this);
	    
	    // Set when a track info lookup or dialog was active before recreation.
	    boolean restoringTrackInfo = false;

    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastFailedUrl = savedInstanceState.getString("LastBad7Html");
    		gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		restoringTrackInfo = gettingInfoItem != null || showingTrackInfo;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
			statusText = savedInstanceState.getString("StatusText");
			// The controls were inflated above, so setTrackTitle can already find the title view.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

	    refreshPending = false;
		// With the manager idle, an expandable playlist is loaded from its saved file. Any other
		// playlist is built at once from the resource arrays.
		if (!Audio198051_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasResourceTracks(this, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_types, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 86400000 ms, or 24 hours, in normal use. While track info is being
				// restored, 0 is passed instead.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L);
			} else {
				Playlist.Builder expander = new Playlist.Builder(this);
				// The cacheKey is the same one expandPlaylist uses, so both paths describe the
				// same playlist.
				expander.cacheKey = "Audio198051/playlist_671643_550641_198051";
				expander = expander.withResources(this, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_files, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_titles, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_descriptions, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags. Recreation keeps the values restored from
			// the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(this, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_types, com.norsavio.alidalfiiraqi.R.array.Audio198051_track_files);
			}
			// If the manager is still expanding, progress shows again so the later EXPANDED or
			// ERROR broadcast can stop it.
			if (Audio198051_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad banner
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setup(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // The toolbar swatch is not known yet, so -1 makes applyTheme take the normal tint from
        // the toolbar theme.
        applyTheme(-1);
	}

	/**
	 * The playlist is placed in the manager's static holder before the SAVE intent is sent,
	 * because the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.SAVE", null, this, Audio198051_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", "Audio198051_playlist.json");
		Audio198051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Identity is checked with isSamePlaylist. The method returns false when either the service or
	 * the playlist is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return false;
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it. It is enabled only while
	 * this playlist is the one playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when its view reference is null,
					// which playTrack and onStop arrange.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
	
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int audioItemDuration = audioService.getDuration();
					// A duration of -1 from the service shows as 0:00.
					if (audioItemDuration != -1) {
						setTotalTime(TimeFormatter.format(audioItemDuration));
					} else {
						setTotalTime("0:00");
					}
	
					// Starts the progress loop, which keeps rescheduling itself while the service
					// plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only touches from the user seek, so the updater's own setProgress calls
						// never echo back into the service. On another playlist the label moves
						// but the service does not.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
	
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
	
				// The buttons follow isPlaying, and updatePlayPauseButtons also requires this
				// playlist to be the current one.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String status) {
		// statusText is kept for onSaveInstanceState and for the no-track comparisons in the
		// receiver.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager in the MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.LOAD", null, this, Audio198051_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", "Audio198051_playlist.json");
		loadPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio198051_PlaylistManager.class);
		// Seeds the manager's current playlist with a builder playlist that has no resource
		// arrays. The arrays travel by resource id in the extras, and SAVE_AFTER_EXPANDING has the
		// manager persist the result.
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.cacheKey = "Audio198051/playlist_671643_550641_198051";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio198051_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID", com.norsavio.alidalfiiraqi.R.array.Audio198051_track_files);
		expandPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID", com.norsavio.alidalfiiraqi.R.array.Audio198051_track_titles);
		expandPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.norsavio.alidalfiiraqi.R.array.Audio198051_track_descriptions);
		expandPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.norsavio.alidalfiiraqi.R.array.Audio198051_track_types);
		expandPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME", "Audio198051_playlist.json");
		expandPlaylistIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshing();
	}

	void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once. Later calls only hand it the new playlist, so the view
			// keeps its layout manager and scroll state.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.norsavio.alidalfiiraqi.R.layout.audio_list_row_audio198051));
			} else {
				final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
	        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
	        if (pref != null) {
	        	// Scrolls back to the row stored under listIndex by saveListPosition, or to row 0
	        	// if none was stored.
	        	int pos = pref.getInt("listIndex", 0);
	        	if (layoutManager != null)
	        		layoutManager.scrollToPosition(pos);
	        }
	        if (refreshPending && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		// A pending refresh starts track 0 only when the service is stopped, or paused on
	    		// another playlist, so it never interrupts playback of this list.
	    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
	    			playTrack(0);
	    		}
	    		refreshPending = false;
	        }
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Setting SHUFFLE reshuffles the activity's list. The service's list is reshuffled as
			// well unless it is the very same object, so one shared list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? !audioServicePlaylist.isIdenticalTo(playlist) : true)
					audioServicePlaylist.reshuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode right after already sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			// The default name is SEQUENTIAL, so mode is null only when no preferences object
			// comes back. An unknown stored name makes valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PREFERENCES_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through setRepeatMode, and the activity's playlist gets it
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			// The default is OFF, and the fallbacks below apply only when no preferences object is
			// returned.
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREFERENCES_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback counts only for this playlist, so exactly one of the play and pause buttons is
		// visible.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and then reused, so each message updates the same toast instead
			// of building another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator;
		shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
	        // SHUFFLE keeps the current icon in the full normal tint. Every other mode shows the
	        // shuffle icon in the accent tint.
	        switch (mode) {
	            case SEQUENTIAL:
	                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	                break;
	            case SHUFFLE:
	                shuffleIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	                break;
	        }
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator;
		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
	        switch (mode) {
	            case OFF:
			        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	                break;
	            // ONE_TRACK switches to the repeat-one icon.
	            case ONE_TRACK:
			        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
	                break;
	            case ALL_TRACKS:
			        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        // setColorFilter replaces any earlier filter, so the normalTint call that
			        // follows decides the tint for ALL_TRACKS.
			        repeatIndicator.setColorFilter(ThemeHelper.resolveThemeColor(this, R.attr.colorPrimary));
			        repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
			        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	                break;
	        }
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// A swatch colour of -1 means none was found, and the control bar background is left
		// unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyTheme(titleTextColor);
	}
	
	/**
	 * The normal tint comes from the swatch text colour or, when titleTextColor is -1, from the
	 * toolbar theme. The accent tint is a dimmed form of the normal tint and is used for the mode
	 * indicators.
	 */
	private void applyTheme(final int titleTextColor) {
		int toolbarTheme = 0;
		if (titleTextColor == -1) {
			toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				normalTint = ThemeHelper.getPrimaryColor(ThemeHelper.getThemeById(this, toolbarTheme));
		} else {
			normalTint = titleTextColor;
		}
        accentTint = normalTint;
        // The toolbar theme is resolved again because the accent tint is a contrast colour
        // computed against it. With theme id 0, the accent equals the normal tint.
        toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        	accentTint = ThemeHelper.getContrastColor(ThemeHelper.getThemeById(this, toolbarTheme), normalTint);
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(normalTint);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(normalTint);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(normalTint);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					// Play gives the service this playlist and starts the selected index, or index
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.queuePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.norsavio.alidalfiiraqi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (view.getId() == R.id.prev) {
				// If another playlist is playing, prev and next only move this list's selection
				// and repaint it, with no intent to the service.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previousTrack();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.nextTrack(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes and shows a toast with the
				// new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (view.getId() == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF.
				Playlist.RepeatMode mode = getRepeatMode();
		    	switch (mode) {
		    		case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		    			break;
		    		case ONE_TRACK:
		    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		    			break;
		    		case ALL_TRACKS:
		    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		    			break;
		    		default:
		    			break;
		    	}
			}
		}
	}
	
	protected void onPause() {
		super.onPause();
		// The scroll position is saved here so that refreshList can restore it when the screen
		// returns.
		saveListPosition();
		retainingInstance = false;
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
  	        // Uses the first row that is fully visible, or 0 when none is.
  	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
  	        if (index == RecyclerView.NO_POSITION)
  	        	index = 0;
	        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
	        if (pref != null) {
	        	SharedPreferences.Editor editor = pref.edit();
	        	if (editor != null) {
        	        editor.putInt("listIndex", index);
        	        if (playlist != null) {
            	        editor.putString("playerState", playlist.playerState.name());
            	        editor.putInt("currentTrack", playlist.getCurrentIndex());
        	        }
	        		editor.commit();
	        	}
	        }
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed. EXPANDED status triggers a
		// new expansion, SAVED reloads with a 24 hour maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio198051_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingInfoItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view, and only while the dialog is
		// showing. Otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private String getRingtoneTypeName(int type) {
		String noun;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			noun = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			noun = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			noun = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are accepted. Every caller here passes one of
			// them.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return noun;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type. Only then does SetRingtoneService get the item, folder
	 * and type, and each failed check shows a toast instead.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
							setRingtoneIntent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
		// manager counts as having telephony.
		return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onItemClick(int position) {
		// Negative adapter positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.norsavio.alidalfiiraqi.R.string.Audio198051_activity_title);
	}

	private void playTrack(int position) {
		// The index is set on the playlist before the play intent goes out, so the service starts
		// from the chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The item is fetched through the adapter, which must already exist. Without an item or a
		// service nothing plays.
		final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (audioListAdapter != null)
			audioItem = audioListAdapter.getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queuePosition = 0;
				audioService.setCacheEnabled(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.norsavio.alidalfiiraqi.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling the title view lets the next updateSeekBar read the new track's text
				// from the service.
				trackTitleView = null;
				// The reference can outlive an unbind, as after onStop, so the service is bound
				// again with the same play intent.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference is taken from the ServiceBinder that the service returned.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blinking time label at once.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            	if (blinkHandler != null) {
            		blinkHandler.start();
            	}
            }
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service takes the activity's playlist. If the service already holds
            	// this same playlist, the activity adopts the service's instance so both edit one
            	// object.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queuePosition = 0;
                    audioService.setCacheEnabled(false);
            	} else {
            		if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queuePosition = 0;
                        audioService.setCacheEnabled(false);
            			final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            			if (audioListAdapter != null) {
            				audioListAdapter.setPlaylist(servicePlaylist);
            			}
            		}
            	}
        		if (refreshPending) {
        			playTrack(0);
        			refreshPending = false;
        		}
            }
            // The indicators are redrawn because modes may have been set before the service
            // existed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };
    
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The cache file is loaded as soon as the cache service connects.
            audioCacheService.loadCache("Audio198051_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheState = null;
        }
    };
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsRingtone.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
		} else {
            menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists. A startRefreshing call made before
		// the menu existed is replayed here.
		if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (progressPending)
	        	startRefreshing();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean handled = true;
	    final int id = item.getItemId();
	    switch (id) {
		// The scroll position is saved before the list is rebuilt by the expansion.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			{
				String yourListeningTo = "";
				// While a track is prepared, the share text is the listening_to string around the
				// now-playing title, followed by a space and the URL for remote items. Otherwise
				// the playlist's selected item is described with describeTrack.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (title.equals(getString(R.string.no_track)))
							title = "";
						else
							title = getString(R.string.listening_to, title);
					} else {
						title = "";
					}
					yourListeningTo = title;
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (yourListeningTo.length() > 0)
							yourListeningTo += " ";
						yourListeningTo += current.url;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							yourListeningTo = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				// When nothing could be described, the text falls back to the listening_to string
				// with the app name.
				if (yourListeningTo.length() == 0)
					yourListeningTo = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, yourListeningTo);
			    startActivity(sendIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.shuffle_mode_on:
			// The shuffle entries leave handled false, so the superclass also receives the
			// selection.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// The repeat entries apply only when a playlist exists and otherwise go to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
	        handled = false;
	        break;
	    }
	    return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
	    if (shuffleParent != null) {
	        SubMenu shuffleMenu = shuffleParent.getSubMenu();
	        if (shuffleMenu != null) {
	        	// Checks the submenu entry that matches the stored mode, so the menu reflects
	        	// changes made with the indicator buttons.
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	MenuItem item = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
	        	if (item != null)
	        		item.setChecked(true);
	        }
	    }
	    MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
	    if (repeatParent != null) {
	        SubMenu repeatMenu = repeatParent.getSubMenu();
	        if (repeatMenu != null) {
	        	int checkedItem = 0;
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	switch (repeatMode) {
		    		case OFF:
		    			checkedItem = R.id.repeat_mode_off;
		    			break;
		    		case ONE_TRACK:
		    			checkedItem = R.id.repeat_mode_single;
		    			break;
		    		case ALL_TRACKS:
		    			checkedItem = R.id.repeat_mode_all;
		    			break;
		    		default:
		    			checkedItem = R.id.repeat_mode_off;
		    			break;
		    	}
	        	MenuItem item = repeatMenu.findItem(checkedItem);
	        	if (item != null)
	        		item.setChecked(true);
	        }
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the row position set in onCreateItemContextMenu, and the group id picks
		// the action.
		final int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				// For groups 1 to 3, the write-settings permission must come first, and the
				// storage permission second.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_RINGTONE, position);
						else
							requestSettingsPermission(REQUEST_RINGTONE, position);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_NOTIFICATION, position);
						else
							requestSettingsPermission(REQUEST_NOTIFICATION, position);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							ensureStoragePermission(REQUEST_ALARM, position);
						else
							requestSettingsPermission(REQUEST_ALARM, position);
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String yourListeningTo = describeTrack(audioItem);
								if (yourListeningTo.length() == 0) {
									yourListeningTo = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
							    sendIntent.setType("text/plain");
							    sendIntent.putExtra(Intent.EXTRA_TEXT, yourListeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					    if (sendIntent != null)
					    	startActivity(sendIntent);
					}
					break;
				// The track info flow starts by storing the item and showing the progress dialog,
				// whose onPrepareDialog launches the lookup.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							gettingInfoItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				// Groups 11 and 12 download a non-live, downloadable item, with and without
				// autoplay. They use the bound cache service or, when it is not bound, an intent
				// to AudioCacheService.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLiveStream()) {
									if (audioCacheService != null)
										audioCacheService.download(audioItem.url, false, true);
									else {
										Intent downloadIntent = new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLiveStream()) {
									if (audioCacheService != null)
										audioCacheService.download(audioItem.url, false, false);
									else {
										Intent downloadIntent = new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Group 16 pauses and group 17 stops, and both act only when the row is the
				// service's current track of this playlist.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isTrackAt(position));
						if (isCurrentTrack) {
							audioService.queuePosition = 0;
							audioService.setCacheEnabled(false);
							Intent pausePlayIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pausePlayIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isTrackAt(position));
						if (isCurrentTrack) {
							audioService.queuePosition = 0;
							audioService.setCacheEnabled(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Group 18 rewinds the current track to 0 and also resets its cached progress. For
				// any other row it resets only the cached progress, and the list is repainted when
				// something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isTrackAt(position));
						boolean repaintMe = false;
						if (isCurrentTrack) {
							audioService.queuePosition = 0;
							audioService.setCacheEnabled(false);
							audioService.seekTo(0);
							repaintMe = true;
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.urlAt(position), 0);
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(position), 0);
							repaintMe = true;
						}
						if (repaintMe) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null)
								audioCacheService.deleteCache(audioItem.url);
							else {
								Intent deleteCachedFileIntent = new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteCachedFileIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", audioItem.url);
								startService(deleteCachedFileIntent);
							}
						}
					}
					break;
				// Unknown groups return the superclass result directly.
				default:
					return super.onContextItemSelected(item);
			}
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}
	
	private boolean canWriteSettings() {
		// Below API 23 there is no write-settings grant, so the check always passes there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen. The
	 * answer returns through onActivityResult, while declining or cancelling clears the pending
	 * values.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex  = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	switch (which) {
	            		case DialogInterface.BUTTON_POSITIVE:
			    			Intent permissionIntent;
			    			permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    			// The settings screen is opened for this app's package.
			    			permissionIntent.setData(Uri.parse("package:com.norsavio.alidalfiiraqi"));
							startActivityForResult(permissionIntent, REQUEST_SYSTEM_SETTINGS);
			    			break;
	            		case DialogInterface.BUTTON_NEGATIVE:
	    			    	pendingRequestCode = -1;
				            pendingTrackIndex = -1;
	            			break;
	            		default:
	    			    	pendingRequestCode = -1;
				            pendingTrackIndex = -1;
	            			break;
	            	}
	            }
	        },
			new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
			    	pendingRequestCode = -1;
		            pendingTrackIndex = -1;
	            }
	        });
	}

	/**
	 * The pending values are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. When storage permission is already granted, the
	 * action runs at once and the pending values are cleared.
	 */
	private void ensureStoragePermission(int request, int track) {
		pendingRequestCode = request;
		pendingTrackIndex = track;
	    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	switch (which) {
			            		case DialogInterface.BUTTON_POSITIVE:
			    		            // Uses the request code stored on entry, so the result maps
			    		            // back to the same ringtone type.
			    		            ActivityCompat.requestPermissions(Audio198051.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
				    		    	break;
			            		case DialogInterface.BUTTON_NEGATIVE:
					    			pendingRequestCode = -1;
		    			            pendingTrackIndex = -1;
			            			break;
			            		default:
					    			pendingRequestCode = -1;
		    			            pendingTrackIndex = -1;
			            			break;
			            	}
			            }
			        },
					new DialogInterface.OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
		    	            pendingRequestCode = -1;
		    	            pendingTrackIndex = -1;
			            }
			        });
	        } else {
	            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
	        }
	    } else {
	    	switch (request) {
			    case REQUEST_RINGTONE:
			    	setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
			    	break;
			    case REQUEST_NOTIFICATION:
			    	setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
			    	break;
			    case REQUEST_ALARM:
			    	setAsRingtone(track, RingtoneManager.TYPE_ALARM);
			    	break;
	    	}
    		pendingRequestCode = -1;
    		pendingTrackIndex = -1;
	    }
	}

	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				// The flow resumes only when the grant now holds and both pending values are set.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
		    	pendingRequestCode = -1;
	            pendingTrackIndex = -1;
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
		    case REQUEST_RINGTONE:
		        // Only the first grant result is checked, because a single permission is
		        // requested.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
		    case REQUEST_NOTIFICATION:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
		    case REQUEST_ALARM:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
		    default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
        }
        // Pending values are cleared on every path, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The streaming mode is read again on every start, so changes to the preference apply on
		// return.
		streamingMode = PodcastPreferences.getStreamingMode(this);
		
		// Binds only when neither bound nor binding, so repeated starts do not stack connections.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent playIntent = new Intent("com.norsavio.alidalfiiraqi.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		// Set ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		// Playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norsavio.alidalfiiraqi.Audio198051.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio198051_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
    	// A bind that has not connected yet, or whose service went away, is released as well.
    	if (serviceBound || serviceBinding) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}

		// Audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Set ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses refresh progress and clears progressPending.
		stopRefreshing();
	}
	
	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	    	// The inflated view is kept in trackInfoView so that onPrepareDialog and
	    	// onSaveInstanceState can reach it. OK and cancel both end the showingTrackInfo state.
	    	case DIALOG_TRACK_INFO:
	    		LayoutInflater layoutInflater = LayoutInflater.from(this);
	    		trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	showingTrackInfo = false;
		                }
		            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	showingTrackInfo = false;
		                }
		            }).create();
		        break;
	    	case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	// Cancelling stops the running lookup and removes the dialog. The next
		            	// showDialog then builds a new one and starts a fresh lookup in
		            	// onPrepareDialog.
		            	if (infoTask != null) {
		            		infoTask.cancel(true);
		            		infoTask = null;
		            		gettingInfoItem = null;
		            		removeDialog(DIALOG_GETTING_INFO);
		            	}
		            }
		        });
		        dialog = progressDialog;
		        break;
	        default:
			    dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch (id) {
	    	case DIALOG_TRACK_INFO:
	    		View layout = trackInfoView;
		    	// Each optional field shows its heading, divider and text only when non-empty.
		    	// Otherwise all three are hidden.
		    	if (showingTrackInfo) {
		    		if (layout != null) {
		    			TextView titleView;
		    			titleView = (TextView) layout.findViewById(R.id.title_text);
		    			if (titleView != null) {
		    				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
		    					titleView.setText(trackInfoTitle);
		    				else
		    					titleView.setText(getString(R.string.track_has_no_title));
		    			}
		    			View heading;
		    			View line;
		    			heading = layout.findViewById(R.id.artist_heading);
		    			line = layout.findViewById(R.id.artist_line);
		    			TextView text;
		    			text = (TextView) layout.findViewById(R.id.artist_text);
		    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    				if (heading != null)
		    					heading.setVisibility(View.VISIBLE);
		    				if (line != null)
		    					line.setVisibility(View.VISIBLE);
		    				if (text != null) {
		    					text.setText(trackInfoArtist);
		    					text.setVisibility(View.VISIBLE);
		    				}
		    			} else {
		    				if (heading != null)
		    					heading.setVisibility(View.GONE);
		    				if (line != null)
		    					line.setVisibility(View.GONE);
		    				if (text != null)
		    					text.setVisibility(View.GONE);
		    			}
		    			heading = layout.findViewById(R.id.album_heading);
		    			line = layout.findViewById(R.id.album_line);
		    			text = (TextView) layout.findViewById(R.id.album_text);
		    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    				if (heading != null)
		    					heading.setVisibility(View.VISIBLE);
		    				if (line != null)
		    					line.setVisibility(View.VISIBLE);
		    				if (text != null) {
		    					text.setText(trackInfoAlbum);
		    					text.setVisibility(View.VISIBLE);
		    				}
		    			} else {
		    				if (heading != null)
		    					heading.setVisibility(View.GONE);
		    				if (line != null)
		    					line.setVisibility(View.GONE);
		    				if (text != null)
		    					text.setVisibility(View.GONE);
		    			}
		    			heading = layout.findViewById(R.id.year_heading);
		    			line = layout.findViewById(R.id.year_line);
		    			text = (TextView) layout.findViewById(R.id.year_text);
		    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    				if (heading != null)
		    					heading.setVisibility(View.VISIBLE);
		    				if (line != null)
		    					line.setVisibility(View.VISIBLE);
		    				if (text != null) {
		    					text.setText(trackInfoYear);
		    					text.setVisibility(View.VISIBLE);
		    				}
		    			} else {
		    				if (heading != null)
		    					heading.setVisibility(View.GONE);
		    				if (line != null)
		    					line.setVisibility(View.GONE);
		    				if (text != null)
		    					text.setVisibility(View.GONE);
		    			}
		    			heading = layout.findViewById(R.id.shoutcast_heading);
		    			line = layout.findViewById(R.id.shoutcast_line);
		    			text = (TextView) layout.findViewById(R.id.shoutcast_text);
		    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    				if (heading != null)
		    					heading.setVisibility(View.VISIBLE);
		    				if (line != null)
		    					line.setVisibility(View.VISIBLE);
		    				if (text != null) {
		    					text.setText(trackInfoShoutcast);
		    					text.setVisibility(View.VISIBLE);
		    				}
		    			} else {
		    				if (heading != null)
		    					heading.setVisibility(View.GONE);
		    				if (line != null)
		    					line.setVisibility(View.GONE);
		    				if (text != null)
		    					text.setVisibility(View.GONE);
		    			}
		    			heading = layout.findViewById(R.id.description_heading);
		    			line = layout.findViewById(R.id.description_line);
		    			text = (TextView) layout.findViewById(R.id.description_text);
		    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    				if (heading != null)
		    					heading.setVisibility(View.VISIBLE);
		    				if (line != null)
		    					line.setVisibility(View.VISIBLE);
		    				if (text != null) {
								text.setText(trackInfoDescription);
		    					text.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after layout, restoring the
								// offset saved in onSaveInstanceState.
								final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
								if (scrollView != null)
								    scrollView.post(new Runnable() {
								        @Override
								        public void run() {
								        	scrollView.scrollTo(0, trackInfoScrollY);
								        }
								    });
		    				}
		    			} else {
		    				if (heading != null)
		    					heading.setVisibility(View.GONE);
		    				if (line != null)
		    					line.setVisibility(View.GONE);
		    				if (text != null)
		    					text.setVisibility(View.GONE);
		    			}
		    		}
		    	}
		        break;
	    	case DIALOG_GETTING_INFO:
	            if (gettingInfoItem != null) {
        			final AudioItem itemToUpdate = gettingInfoItem;
					// Live streams fetch their status page with DownloadInfoTask, local assets are
					// read with AssetInfoTask, and every other URL uses MetadataTask. Each path
					// ends in showTrackInfo or a callback object.
					if (itemToUpdate.source.isLiveStream()) {
						// A stream URL that matches lastFailedUrl is not fetched again. The dialog
						// shows the plain item info instead.
						if (isNewFailure(itemToUpdate.url)) {
	            			gettingInfoItem = itemToUpdate;
							final Audio198051PlaylistCallback resultListener = new Audio198051PlaylistCallback(this, itemToUpdate);
							DownloadInfoTask.Callback gotInfoWithHtml = new DownloadInfoTask.Callback() {
								public void onInfoLoaded(LoadedPlaylist result) {
									resultListener.onPlaylistLoaded(result);
								}

								public void onInfoFailed(Exception e) {
									// An unreadable status page (-1) keeps its address, so it is not fetched again.
									resultListener.onPlaylistError(itemToUpdate.url, -1);
									showTrackInfo(itemToUpdate, LoadedPlaylist.empty());
								}
							};
							DownloadInfoTask downloadInfoTask = new DownloadInfoTask(gotInfoWithHtml);
							infoTask = downloadInfoTask;
							downloadInfoTask.execute(new String[] { itemToUpdate.url });
						} else {
							showTrackInfo(itemToUpdate, LoadedPlaylist.empty());
						}
					} else {
	        			gettingInfoItem = itemToUpdate;
						MetadataTask.Callback gotInfo = new MetadataTask.Callback() {
							public void onMetadataLoaded(MetadataTask.MetadataHolder result) {
								new Audio198051TrackInfoCallback(Audio198051.this, itemToUpdate).onTrackInfo(result);
							}

							public void onMetadataFailed(Exception e) {
								showTrackInfo(itemToUpdate, LoadedPlaylist.empty());
							}
						};
						if (itemToUpdate.isLocalAsset()) {
			                AssetInfoTask assetInfoTask = new AssetInfoTask(gotInfo);
			                infoTask = assetInfoTask;
								try {
									// The asset path joins the playlist folder and the item URL.
									// With folder "audio" and URL "a.mp3" the path is
									// "audio/a.mp3", and with no folder it is "a.mp3".
									assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd((playlist == null || playlist.folderPath == null || "".equals(playlist.folderPath)) ? itemToUpdate.url : (playlist.folderPath + "/" + itemToUpdate.url)) });
								} catch (IOException e) {
									e.printStackTrace();
	    			            	infoTask = null;
	    			            	gettingInfoItem = null;
		                			if (handler != null) {
							            handler.post(new Runnable() {
							                @Override
							                public void run() {
							                	showTrackInfo(itemToUpdate, LoadedPlaylist.empty());
							                }
							            });
							        }
								}
						} else {
							MetadataTask metadataTask = new MetadataTask(gotInfo);
			                infoTask = metadataTask;
			                metadataTask.execute(new String[] { itemToUpdate.url });
						}
					}
	            } else {
        			// Without an item there is nothing to look up. The removal is posted rather
        			// than done while the dialog is being prepared.
        			if (handler != null) {
			            handler.post(new Runnable() {
			                @Override
			                public void run() {
			                	removeDialog(DIALOG_GETTING_INFO);
			                }
			            });
			        }
	            }
		        break;
	    }
	}
	
	/**
	 * Drops the pending track info lookup.
	 */
	void clearPendingRequest() {
		infoTask = null;
		gettingInfoItem = null;
	}

	private boolean isNewFailure(String url) {
		// A null URL never counts as a new failure, so no fetch starts for it. For example, with
		// lastFailedUrl "x", the URL "x" returns false and "y" returns true.
		return url != null && !url.equals(lastFailedUrl);
	}

	void showTrackInfo(final AudioItem item, final LoadedPlaylist result) {
    	// The pending lookup is cleared at once. The dialog work is posted to the handler so it
    	// runs on the thread that owns the handler, even when a task callback calls this method.
    	infoTask = null;
    	gettingInfoItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
		        	removeDialog(DIALOG_GETTING_INFO);
                	// With no result, the title is the item's own title. Otherwise the stream
                	// title is appended after two line breaks, and a five-line status block lists
                	// online state, listeners, peak, maximum and bitrate.
                	if (result == null || result == LoadedPlaylist.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
                	} else {
                		String eol = System.getProperty("line.separator");
						if (result.getTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + result.getTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ eol + getString(R.string.metadata_max_listeners, result.maxListeners)
							+ eol + getString(R.string.metadata_bitrate, result.bitrate);
                	}
					// Artist, album and year are cleared, the description comes from the item, and
					// the scroll returns to the top for each new lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

			        showDialog(DIALOG_TRACK_INFO);
			        
					isNewFailure(item.url);
                }
            });
        }
		return;
	}

	/**
	 * Builds the track title, then the present fields in parentheses, then the URL for remote
	 * items. For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
	 * 1999)". Without a title the URL alone is used, and the result is wrapped in listening_to
	 * unless empty.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		String trackName = "";
    	if (item != null) {
    		trackName = item.title;
    		if (trackName != null && trackName.length() > 0) {
				String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = (artist != null && artist.length() > 0);
    			boolean hasAlbum = (album != null && album.length() > 0);
    			boolean hasDate = (year != null && year.length() > 0);
    			title = trackName;
    			if (hasArtist || hasAlbum || hasDate) {
    				title += " (";
    				if (hasArtist) {
    					title += artist;
	    				if (hasAlbum) {
	    					title += ", " + album;
		    				if (hasDate)
		    					title += ", " + year;
	    				} else {
		    				if (hasDate)
		    					title += ", " + year;
	    				}
    				} else {
	    				if (hasAlbum) {
	    					title += album;
		    				if (hasDate)
		    					title += ", " + year;
	    				} else {
		    				if (hasDate)
		    					title += year;
	    				}
    				}
    				title += ")";
    			}
    			if (item.isRemote()) {
    				if (title.length() > 0)
    					title += " ";
    				title += item.url;
    			}
    		} else {
				String fileName = item.url;
				if (fileName != null && fileName.length() > 0) {
					title = item.url;
				}
    		}
    	}
    	return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}
	
	/**
	 * Called when the activity is finally finished.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// A lookup still running is cancelled so its callback does not reach a destroyed activity.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	gettingInfoItem = null;
		audioService = null;
		if (blinkHandler != null)
			blinkHandler.stop();
	}

}
