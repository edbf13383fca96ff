/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService that does the actual playback. The playlist is either built at once
 * in onCreate from resource arrays, or loaded, expanded and saved by Audio198052_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into a new playlist that settlePlaylist hands to
 * the service. Service state comes back through AudioServiceReceiver broadcasts and the
 * progressUpdater runnable into the seek bar, time labels, title and play/pause buttons, and is
 * ignored while the service holds a different playlist. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local and the service playlist. onStart binds the
 * service and registers the receivers, and onStop undoes both. Context menu items set a track as
 * ringtone, notification or alarm after write-settings and storage permission steps, share it,
 * show its track info in dialogs, or manage its cached copy.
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
 * The activity is itself the adapter's click and context-menu listener, so refreshList passes this
 * to AudioListAdapter three times, as context and as both listeners.
 */
public class Audio198052 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener {

	// Public classes

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receives the ringtone service's success and error broadcasts registered in onStart; both
		 * branches are empty, so nothing on screen changes when a sound is set or fails to be set.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
	 * current playlist while keeping the modes the user picked; NOT_LOADED falls back to expanding
	 * from resources; ERROR only matters for a failed expansion, which stops the refresh spinner;
	 * SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist yet
				// or holds one matching the old local playlist, so only then is the service
				// re-pointed to the new one and another playlist's playback is left alone.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				//remember repeat and shuffle states, then restore them
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio198052_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The modes come from getRepeatMode and getShuffleMode, which read shared
					// preferences, so the new playlist adopts the stored modes rather than the
					// ones it was saved or built with.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// settlePlaylist hands the playlist to the service and carries over the track
					// the service is on, before the list adapter is pointed at the new playlist.
					settlePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded playlist back through the manager so the restored
					// modes are stored in the playlist file too.
					savePlaylist();

					if (playing) {
						// restart with new playlist
						audioService.setPlaylist(playlist);
						// A queue position of 0 is the value every play path in this class sets
						// before starting or re-pointing the service.
						audioService.queuePosition = 0; // play
					}
					// Runs even when playing was false; updateSeekBar itself disables the bar
					// unless the service holds this playlist.
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						// paused, so blink
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so one is built from the track resources; the
				// manager answers later with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
				// already asked the manager to save after expanding.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				//remember repeat and shuffle states, then restore them
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio198052_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					settlePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						// restart with new playlist
						audioService.setPlaylist(playlist);
						audioService.queuePosition = 0; // play
					}
				}
				// Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
				// stops once expansion ends.
				hideRefreshAction();
			} else if ("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
						intent.getStringExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
					// constant, so the manager must send one of its status names here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts need no handling here
		}
	}

	/**
	 * Mirrors player broadcasts into the controls. The whole body is skipped unless
	 * isPlayingPlaylist holds, so events from playback of another playlist do not move this seek
	 * bar, title or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED".equals(action)) {
					String stateName =
							intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.STATE");
					intent.getIntExtra("com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE", 0);
					// valueOf throws on a null or unknown state name, so a STATE_CHANGED broadcast
					// must carry a valid STATE extra.
					switch (AudioService.PlayerState.valueOf(stateName)) {
						// Preparing shows the pause button early, resets the bar and clock to zero
						// for the new track and stops the blinker so the time view is not left
						// hidden.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true); // preparing but will be playing
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// The seek bar reference is looked up again if it was cleared, as
							// onStop does.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no-track
							// text, so that text survives a stop.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts the blinker, which keeps toggling the current time view
						// until a later Preparing, Stopped or Playing state stops it and makes the
						// view visible again.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws all rows through the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is used directly as seek bar progress, in the same units as
						// getCurrentPosition in updateSeekBar; 0 is used when the extra is
						// missing.
						int position =
								intent.getIntExtra("com.norsavio.alidalfiiraqi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String s = intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no-track string. Non-empty text is blanked
					// while the service is stopped, unless the title currently shows the no-track
					// text, in line with the Stopped case above.
					if (s == null || s.length() == 0) {
						s = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							s = "";
						}
					}
					setTrackTitle(s);
				} else if ("com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.norsavio.alidalfiiraqi.broadcast.ERROR".equals(action)) {
					// Errors replace the track title; a broadcast without a message leaves the
					// title as it is.
					String msg =
							intent.getStringExtra("com.norsavio.alidalfiiraqi.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	// Local classes

	final class CacheStatusTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before execute, since
		 * doInBackground dereferences it without a null check.
		 */
		Audio198052 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cleanupEnabled = CacheSettings.isCleanupEnabled();

				// (Re)start queued items if queue is enabled
				boolean queueEnabled = CacheSettings.isQueueEnabled();

				if (activity.audioService != null) {
					// playing means the service holds a playlist matching this one; otherwise
					// every item is compared against AudioItem.empty().
					boolean playing =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem =
							(playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean sameTrack = item.isSameAs(nowPlayingItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// clear the pending flag unless the cached file is known to exist
								if (cacheItem.cached && !(cleanupEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								// QUEUED items are resubmitted when the queue setting is on, and
								// only downloadable, non-live ones; the two false arguments match
								// those used by the preload menu action.
								if (queueEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((
										(status == CacheItem.Status.PLAYING) ||
										(status == CacheItem.Status.STREAMING)) &&
										(!playing || !sameTrack)) {
									// A row still marked PLAYING or STREAMING is reset to STOPPED
									// once it is not the service's current track in this playlist.
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track then gets its live status: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves whatever
							// status was set above.
							if (playing && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// service not running
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							// Without a service only the cached flag is reconciled; play statuses
							// are left untouched.
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).cached
									&& !(cleanupEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// The result is always a non-null Boolean from doInBackground; the list is redrawn
			// only when something changed and the task was not cancelled.
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Constants

	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 pick the sound type in applySetAsWithPermission and
	 * onRequestPermissionsResult, and are the values held in pendingRequestCode.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Matched in onActivityResult when the system write-settings screen returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids given to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;

	// Static variables

	private static boolean firstRun = true;

	/**
	 * Static, so shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();

	// Variables

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;

	/**
	 * Background colour from onToolbarSwatchReady, also applied to the controls bar.
	 */
	private int toolbarColor;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist comes from expandable
	 * resource tracks.
	 */
	private boolean needRefreshAction;

	private boolean cacheBound;

	/**
	 * Last text given to setTrackTitle; compared against the no-track string and saved in the
	 * instance state.
	 */
	private String statusText;
	/**
	 * The playlist shown in the list. After onServiceConnected adopts the service's instance it is
	 * the same object the service plays, so changes to it reach the service as well.
	 */
	private Playlist playlist;

	private AudioService audioService;
	/**
	 * Called when a bind from onStart or playTrackAt connects.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// From here on the activity calls the service's methods directly, not only through
			// intents.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				// paused, so blink
				if (blinker != null) {
					blinker.start();
				}
			}

			// A service with no tracks takes this playlist; one holding an equivalent playlist has
			// its instance adopted, so activity, adapter and service share one object. A service
			// playing a different playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.queuePosition = 0;
					audioService.setCacheEnabled(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.queuePosition = 0;
						audioService.setCacheEnabled(false);
						AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-play starts the first track once the service is available, and
				// the flag is cleared so it fires only once.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// set button states
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	/**
	 * serviceBound is true between onServiceConnected and a disconnect or unbind; serviceStarting
	 * marks a bind already requested, so onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// The cache index is loaded from this activity's own file as soon as the service
			// connects.
			cacheService.loadCache("Audio198052_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both colours start as the same partly transparent white and are replaced by
	 * applyToolbarColors from onCreate.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private Toast toast = null;
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Created as a field on the main thread, so runnables posted to it run on the UI thread even
	 * when the poster is a background callback.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Toggled by the blinker runnable; it decides whether the next tick shows or hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * -1 means not yet resolved; onCreate resolves it once and the share actions pass it to
	 * AppNameHelper.getName.
	 */
	int appNameResId = -1;
	/**
	 * Saved in instance state; it decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private StreamingMode streamingMode = StreamingMode.STREAM;

	// pending permission request and the track it applies to
	private int pendingRequestCode = -1;
	/**
	 * These two carry the chosen sound type and track across the rationale dialog, the settings
	 * screen and the permission callback; -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	private CacheManager cacheRequest;

	// Menu options 
	private MenuItem refreshMenuItem;
	/**
	 * These flags gate which context-menu and share options are offered; all start true and the
	 * set-as and share ones are checked again when a selection arrives.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Track info dialog variables
	int trackInfoScrollY;
	/**
	 * These strings fill the track-info dialog in onPrepareDialog, where each null or empty one
	 * hides its row; they and the scroll offset are saved so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; onPrepareDialog reads it for DIALOG_GETTING_INFO, so
	 * it must be set before that dialog is shown.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Compared by isNewFailure: a live stream whose URL equals it skips the status download and
	 * shows empty info at once. Saved in the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the info dialog is up; its OK and cancel clear it, and onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;

	// Private Methods
	private void applySetAsWithPermission(int requestCode, int trackIndex) {
		// Records the request first so the dialog and permission callbacks can finish it. With
		// storage write permission held the sound is set at once and the pending state cleared;
		// otherwise the system prompt is shown, preceded by a rationale dialog when the platform
		// asks for one.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck =
				ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
							@Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the pending field, which still holds requestCode
										// because only this dialog's other outcomes clear it.
										ActivityCompat.requestPermissions(
												Audio198052.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Negative and any other button drop the pending request, so
									// onActivityResult and the permission callback find nothing to
									// finish.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										//clear pending request code
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
                            }
                        },
                        new DialogInterface.OnCancelListener() {
							@Override
                            public final void onCancel(DialogInterface dialog) {
                                // clear pending request code
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
			} else {
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// request code will be handled in the callback
			}
		} else {
			// Maps the request code to a RingtoneManager type; an unknown code sets nothing but
			// still clears the pending state below.
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsRingtoneType(trackIndex,RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setAsRingtoneType(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_SET_ALARM:
					setAsRingtoneType(trackIndex,RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private String getNowPlayingText(AudioItem item) {
		// Builds the share text for one item: the title, then album, artist and year in
		// parentheses, comma separated in that order and skipping empty ones, then the URL for
		// remote items; an item without a title uses its URL alone. Example: title "Song", artist
		// "Band", year "1999", no album gives "Song (Band, 1999)".
		String titleText;
		String albumText;
		String artistText;
		String yearText;
		String nowPlayingText = "";

		if (item != null) {
			titleText = item.title; // track title
			if (titleText != null && titleText.length() > 0) {
				albumText = item.album; // album tag
				artistText = item.artist; // artist tag
				yearText = item.year; // year tag
				boolean hasAlbum = (albumText != null && albumText.length() > 0);
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = titleText + " (";
					if (hasAlbum) {
						nowPlayingText += albumText;
						if (hasArtist) {
							nowPlayingText += ", " + artistText;
						}
						if (hasYear) {
							nowPlayingText += ", " + yearText;
						}
					} else if (hasArtist) {
						nowPlayingText += artistText;
						if (hasYear) {
							nowPlayingText += ", " + yearText;
						}
					} else if (hasYear) {
						nowPlayingText += yearText;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = titleText;
				}
			
				// Remote items also carry their URL after a space, so a remote "Song" at address u
				// becomes "Song u" before wrapping.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			} else {
				// Without a title the URL alone is used, and the remote branch above does not
				// append it a second time.
				String fileUri = item.url; // use filename
				if (fileUri != null && fileUri.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}
		// The result is wrapped in the listening_to string; an item with neither title nor URL
		// gives an empty text.
		nowPlayingText = nowPlayingText.length() == 0 ? "" :
				getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through: 0 from onCreate while track info is being restored, 86400000 otherwise. The result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent =
				new Intent("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.LOAD", null,
				this, Audio198052_PlaylistManager.class);
		loadIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME",
				"Audio198052_playlist.json");
		loadIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Can be called from background callbacks, so the work is posted to the main handler. It
	 * clears the lookup state, removes the progress dialog, fills the trackInfo fields from the
	 * item plus any loaded listener status, and shows DIALOG_TRACK_INFO, whose onPrepareDialog
	 * reads those fields.
	 */
	void showTrackInfo(
			final AudioItem item,
			final LoadedPlaylist info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					// The shared empty() value counts as no metadata, just like null.
					if (info != null && info != LoadedPlaylist.empty()) {
						String lineSep = System.getProperty("line.separator");
						// A non-empty title from the status is placed below the item title after a
						// blank line.
						if (info.getTitle().length() > 0) {
							trackInfoTitle = item.title +
									lineSep + lineSep + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// The status text has five lines: online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each from its
						// own format string.
						trackInfoShoutcast =
								(info.online != 0 ?
									getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)) +
								lineSep + 
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								lineSep + 
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) +
								lineSep + 
								getString(R.string.metadata_max_listeners,
										info.maxListeners) +
								lineSep + 
								getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked on this path, which hides those rows in
					// the dialog.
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
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling when
	 * SHUFFLE is chosen, then stores it under PLAYLIST_MODE, the key getShuffleMode reads; the
	 * toast is shown only for non-empty text.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode,
			String messageString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		Playlist service = null;
		if (audioService != null) {
			service = audioService.getPlaylist();
		}
		if (service != null) {
			service.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled unless isIdenticalTo says it is the local
				// playlist, which was already reshuffled above; with no local playlist it is
				// always reshuffled.
				boolean needsShuffle =
						(playlist != null ? !service.isIdenticalTo(playlist) : true);
				if (needsShuffle) {
					service.reshuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs =
				getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before any later
				// getShuffleMode call.
				ed.commit();
			}
		}
		if (messageString != null && messageString.length() > 0) {
			showToast(messageString);
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; every other mode resets the
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon inactive, ONE_TRACK the repeat-one icon
	 * active, ALL_TRACKS the plain icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeHelper.resolveThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, refreshes the icon and stores it
	 * under REPEAT_MODE, the key getRepeatMode reads, so the onClick cycle continues from it next
	 * time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs =
				getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Permission
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		// show rationale
		pendingRequestCode = requestCode;
		// Stores the pending request, then explains why system settings must be changed. OK opens
		// the system write-settings screen for this package; its result returns to
		// onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues with the storage
		// step in applySetAsWithPermission.
		pendingTrackIndex = trackIndex;
		String message = getString(
				R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// launch intent for write settings
								Intent intent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI scopes the settings screen to this app.
								intent.setData(Uri.parse("package:com.norsavio.alidalfiiraqi"));
								startActivityForResult(intent,REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								//clear pending request code
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
                    }
                },
                new DialogInterface.OnCancelListener() {
					@Override
                    public final void onCancel(DialogInterface dialog) {
                        // clear pending request code
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a playlist that does not equal the
	 * local one, it is replaced only if it matches newPlaylist, and the service's current track is
	 * then looked up in newPlaylist so the position survives the swap; any other playlist returns
	 * early and keeps playing. The player state is copied across before the service is re-pointed.
	 */
	private void settlePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only when the item there is the one
					// the service is playing; otherwise the playing item is found by identity,
					// then by URL, and the index becomes -1 when nothing is playing.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// Only a valid index is applied; otherwise newPlaylist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// When the service has no playlist, newPlaylist is handed over without any index or
			// state matching.
			audioService.setPlaylist(newPlaylist);
			audioService.queuePosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's path for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Drops the pending track info lookup.
	 */
	void clearPendingRequest() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals lastFailedUrl, which may
	 * itself be null.
	 */
	private boolean isNewFailure(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * The activity's test for "the service is playing our playlist": a service, a local playlist,
	 * and isSamePlaylist matching the service's. Receivers, controls and the seek bar use it to
	 * ignore another playlist's playback.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause. show=true yields pause only while the service holds
	 * this playlist, so playback of another playlist leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean switchToPause = false;
		if (show) {
			switchToPause = isPlayingPlaylist();
		} else {
			switchToPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
					switchToPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
					switchToPause ? View.VISIBLE : View.GONE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, each call replacing its text; empty messages
			// are ignored.
			if (toast == null) {
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved in the instance state and compared
		// with the no-track string.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: // 1
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION: // 2
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM: // 4
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Treats the device as having telephony unless its phone type is PHONE_TYPE_NONE; with no
	 * TelephonyManager at all it also answers true.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			hasTelephony = true;
		} else {
			if (telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			} else {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the local playlist to index and, if the adapter has an item there and a service
	 * reference exists, hands the playlist to the service and sends the play intent with that
	 * index. Nothing is sent when the service has never connected.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queuePosition = 0; // play
			audioService.setCacheEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.norsavio.alidalfiiraqi.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached view makes updateSeekBar rewrite the title from the service,
			// since it only does so while this is null.
			trackTitleView = null;
			// A service reference without the bound flag is left after a disconnect or onStop, so
			// the same intent is used to bind again.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent,audioConnection,BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls
	 * to the row saved by savePlaybackPosition, 0 if none was saved.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio198052));
			} else {
				AudioListAdapter adapter =
						(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// restore list index
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex",0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Auto-play fires only when the player is stopped, or paused on a different playlist,
			// so a paused track of this playlist is not restarted; the flag is cleared either way.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playerSettled = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playerSettled)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current track, to the activity's private preferences. Called from onPause
	 * and before a refresh.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex",listIndex);
					if (playlist != null) {
						ed.putString("playerState",playlist.playerState.name());
						ed.putInt("currentTrack",playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a device with telephony; each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void setAsRingtoneType(int trackIndex, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(
					this, 
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeName(type)),
					Toast.LENGTH_LONG)
				.show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					// streaming item
					String message = 
							getString(R.string.unable_to_set_live_stream,
									getTypeName(type));
					Toast.makeText(this,message,Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					// wifi-only device
					Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this,SetRingtoneService.class);
					intent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
					intent.putExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE",type);
					startService(intent);
				}
			} else {
				Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Publishes an unexpanded playlist with this activity's cache key and current modes as the
	 * manager's current playlist, then asks the manager to expand it from the four track resource
	 * arrays and save it to the playlist file. The spinner shown here stops on PLAYLIST_EXPANDED
	 * or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio198052_PlaylistManager.class);

		Playlist.Builder playlistExpander =
				new Playlist.Builder(this);
		playlistExpander.cacheKey = "Audio198052/playlist_671643_550641_198052";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = (this.getClass().getName());
		Playlist unexpandedPlaylist = playlistExpander.build();

		Audio198052_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

		expandIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio198052_track_files);
		expandIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio198052_track_titles);
		expandIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio198052_track_descriptions);
		expandIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio198052_track_types);
		expandIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME",
				"Audio198052_playlist.json");

		expandIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, with OFF when unset; a stored name must
	 * match a RepeatMode constant, or valueOf throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// get service or default
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE from the same preferences file, with SEQUENTIAL when unset; a stored
	 * name must match a ShuffleMode constant, or valueOf throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// get service or default
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 there is no runtime write-settings check, so the permission is treated as
		// held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * With the menu item present the spinner expands now; otherwise the flag defers it to
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag keeps a later menu creation from restarting the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar with the service. While the service holds this playlist the bar is
	 * enabled, and once prepared its max, progress and both time labels come from the service,
	 * with -1 shown as 0:00; during playback progressUpdater starts one second later. Otherwise
	 * the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
	
					// Only while the title view is not cached, as playTrackAt and onStop arrange,
					// is the title taken from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
	
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop; progressUpdater reschedules itself
						// while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// initialize the update bar as the user interacts with it
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int changedProgress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(changedProgress);
									}
									setCurrentTime(TimeFormatter.format(changedProgress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) { }

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
	
				// Passes the raw playing flag; updatePlayPauseButtons still requires this playlist
				// to be the service's before showing pause.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Runnable classes
	private Runnable progressUpdater = new Runnable() {
		// Polls the service position once a second while it plays and stops rescheduling once
		// playback stops; the next updateSeekBar starts it again. With the service reference or
		// seek bar gone it does nothing and does not reschedule.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
					    setCurrentTime("0:00");
					}
		
					if (audioService.isPlaying()) {
						// schedule next update
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// toggles the current time view while paused
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		// Each call flips the current time view between visible and invisible and inverts
		// blinkVisible for the next call.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Publishes this.playlist as the manager's current playlist and asks the manager to write it
	 * to the playlist file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent saveIntent =
			new Intent("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.action.SAVE", null,
				this, Audio198052_PlaylistManager.class);
		saveIntent.putExtra("com.norsavio.alidalfiiraqi.PlaylistManager.extra.FILENAME",
				"Audio198052_playlist.json");
		Audio198052_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(final int position) {
		// A tapped row plays that track; negative positions, such as RecyclerView.NO_POSITION, are
		// ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menu group ids are the action codes that onContextItemSelected switches on, and the item
		// id carries the row position. Track info needs a non-null item; the ringtone entry also
		// needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title); // track title
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio198052_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared navigator whether the parent is reachable, passing the "material" key.
		return navigationHelper.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the permission is now held and a request is
		// pending, continue into the storage permission step; otherwise drop the pending request.
		// The result code is not consulted, since canWriteSettings is checked directly.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applySetAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// OnClickListener
	@Override
	public void onClick(View sourceView) {
		// Dispatches control-bar taps by view id. Play re-points the service to this playlist and
		// starts its current track, or 0 with no playlist; pause and stop are sent as intents.
		// Previous and next go to the service while it holds this playlist, and otherwise only
		// move the local selection and redraw the list.
		if (sourceView != null) {
			int id = sourceView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queuePosition = 0; // play
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
								audioService.getClass());
					intent.putExtra("com.norsavio.alidalfiiraqi.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE",0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),null, this,
								audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),null, this,
								audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previousTrack();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.nextTrack(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, reading the stored value rather than the
				// playlist's.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The group id picks the action and the item id is the track position set in
		// onCreateItemContextMenu. Set-as entries go to the storage permission step when
		// canWriteSettings holds and to the system settings screen otherwise; a recognized group
		// counts as handled even when its option is disabled.
		int itemId = menuItem.getItemId();
		boolean handled = false;
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							applySetAsWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
						}
					}
					handled = true;
					break;
				case 2: // notification
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							applySetAsWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
						}
					}
					handled = true;
					break;
				case 3: // alarm
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							applySetAsWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, itemId);
						}
					}
					handled = true;
					break;
				case 4: // share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								// Share sends the item's now-playing text as plain text through
								// the system chooser of SEND targets.
								String nowPlayingText = getNowPlayingText(item);
								// An item with neither title nor URL gives an empty text.
								if (nowPlayingText.length() == 0) {
									nowPlayingText =
											getString(R.string.listening_to,
													AppNameHelper.getName(this,
															appNameResId));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							item.source.isLiveStream();
							// trackInfoItem is needed by onPrepareDialog()
							trackInfoItem = item;
							// Showing DIALOG_GETTING_INFO runs onPrepareDialog, which starts the
							// lookup for trackInfoItem.
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					handled = true;
					break;
				case 11: // cache and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						// Cache-and-play passes true as the last download argument and AUTOPLAY
						// true in the intent form; preload below passes false in both. Without a
						// bound cache service the request goes as an intent.
						if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, true);
							} else {
								Intent cacheIntent =
										new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", item.url);
								cacheIntent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12: // preload
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.url, false, false);
							} else {
								Intent cacheIntent =
										new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", item.url);
								cacheIntent.putExtra("com.norsavio.alidalfiiraqi.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case 13: // remove from cache
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							cacheService.cancelDownload(item.url);
						}
					}
					handled = true;
					break;

				case 14: // play
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 15: // play
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 16: // pause
					// Pause and stop act only while the service holds this playlist and isTrackAt
					// accepts the row.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isTrackAt(itemId)) {
						audioService.queuePosition = 0;
						audioService.setCacheEnabled(false);

						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case 17: // stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isTrackAt(itemId)) {
						audioService.queuePosition = 0;
						audioService.setCacheEnabled(false);

						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case 18: // reset
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// Reset rewinds the player and clears the cached progress when this row is
						// the service's track; for any other row only the cached progress for its
						// URL is cleared, which needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isTrackAt(itemId)) {
							audioService.queuePosition = 0;
							audioService.setCacheEnabled(false);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.urlAt(itemId), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							// not playing this item
							cacheService.setProgress(playlist.urlAt(itemId), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 19: // delete cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item.url);
							} else {
								Intent deleteIntent =
										new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DELETE", null,
												getApplicationContext(),
												AudioCacheService.class);
								deleteIntent.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI",item.url);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls, restores track-info and refresh state, then gets a playlist:
		// expandable resource tracks are loaded through the manager and arrive by broadcast, plain
		// ones are built here and shown at once.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio198052_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view the stub is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator =
			(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView its size does not depend on the adapter contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId is passed to AppNameHelper.getName when building the fallback share text.
		if (appNameResId == -1) {
			appNameResId = AppNameHelper.resolveNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item counts as restoring track info even when the dialog was not
			// showing.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		autoPlayPending = false;
		// Skipped while the manager is still loading or expanding, since that work broadcasts its
		// result to the receiver registered in onStart.
		if (!Audio198052_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the track type and file arrays hold expandable tracks decides which of the
			// two paths below is taken.
			playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio198052_track_types, R.array.Audio198052_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// don't refresh when restoring track info
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAgeMillis = 86400000; // 24 hours
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Create and refresh right away
				Playlist.Builder playlistExpander =
						new Playlist.Builder(this);
				playlistExpander.cacheKey =
						"Audio198052/playlist_671643_550641_198052";

				playlistExpander =
						playlistExpander.withResources(this,
							R.array.Audio198052_track_files,
							R.array.Audio198052_track_titles,
							R.array.Audio198052_track_descriptions,
							R.array.Audio198052_track_types);

				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();

				playlistExpander.ownerClassName = (this.getClass().getName());
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start during manager work the flags are computed here; after recreation
			// the saved values stand.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.hasResourceTracks(this, R.array.Audio198052_track_types,R.array.Audio198052_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio198052_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// banner ad
		AdHelper.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager)
						getSystemService(Context.WINDOW_SERVICE)).
					getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the active colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog once; showDialog reuses it and calls onPrepareDialog every time it is
		// shown, which fills in the contents. removeDialog discards the getting-info dialog so it
		// is built fresh next time.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory =
						LayoutInflater.from(this);
				trackInfoView =
						factory.inflate(
								R.layout.audio_track_info, null);

				dialog = 
					new AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// OK and cancel both clear showingTrackInfo, so the saved
									// state no longer marks the dialog open.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
					.create();
				break;
			case DIALOG_GETTING_INFO:
				ProgressDialog getInfoDialog =
						new ProgressDialog(this);
				dialog = getInfoDialog;
				getInfoDialog.setMessage(
						getString(R.string.getting_track_info));
				getInfoDialog.setIndeterminate(true);
				getInfoDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								// Cancelling the progress dialog stops the running lookup and
								// clears its item; with no task the dialog is simply dismissed.
								if (trackInfoTask != null) {
									// dialog was canceled; stop task
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_INFO);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps or removes the share and refresh items. If a refresh began before the menu
		// existed, startProgressWhenReady makes the new refresh item show its progress now.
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any track-info lookup, drops the service reference and stops the blinker;
		// unbinding and receivers are handled in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text prefers the prepared service's now-playing text, then the local current
		// track, then a generic line with the app name. The shuffle items are left unhandled and
		// reach super after setting the mode; the repeat items are handled only with a playlist
		// present.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no-track placeholder is not shared as a title.
					if (title != null && title.length() > 0 &&
							!title.equals(
								getString(R.string.no_track))) {
						nowPlayingText =
								getString(R.string.listening_to, title);
					}

					AudioItem detail = audioService.getCurrentItem();
					if (detail != null && detail.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += detail.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText =
							getString(R.string.listening_to,
									AppNameHelper.getName(this,
											appNameResId));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),null, this,
								audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position first, then rebuilds the playlist from
				// resources.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		savePlaybackPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each of title, artist, album, year, listener status and description
		// either fills its text and shows its heading, divider and text, or hides all three; a
		// missing title shows a no-title message instead. For the getting-info dialog it starts
		// the lookup that suits the item.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// item was set when dialog was posted
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
			
					View artistHeadingView =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
			
					View albumHeadingView =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLineView =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
			
					View yearHeadingView =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLineView =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
			
					View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
			
					View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Anything sooner gets overridden
								scrollView.post(
										new Runnable() {
											@Override
											public final void run() {
												scrollView.scrollTo(0,trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_INFO:
				// Live streams fetch a status page unless the URL equals lastFailedUrl; local
				// assets read the asset file; anything else is read from its URL. Each path ends
				// in showTrackInfo or the track-info callback.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						if (isNewFailure(item.url)) {
							trackInfoItem = item;
							// On success the callback receives the loaded status; on failure it
							// gets the URL with -1 and the info dialog is shown without listener
							// status.
							final Audio198052PlaylistCallback resultListener = new Audio198052PlaylistCallback(this, item);
							DownloadInfoTask downloadTask =
									new DownloadInfoTask(
											new DownloadInfoTask.Callback() {
												@Override
												public final void onInfoLoaded(final LoadedPlaylist metadata) {
													resultListener.onPlaylistLoaded(metadata);
												}

												@Override
												public final void onInfoFailed(final Exception e) {
													// -1: the status page could not be read; isNewFailure skips the
													// address next time.
													resultListener.onPlaylistError(item.url, -1);
													showTrackInfo(item, LoadedPlaylist.empty());
												}
											});
							// Stored so a cancel from the progress dialog or onDestroy can stop
							// it.
							trackInfoTask = downloadTask;
							downloadTask.execute(new String[]{item.url});
						} else {
							// same web page; use it
							showTrackInfo(item, LoadedPlaylist.empty());
						}
					} else {
						trackInfoItem = item;
						MetadataTask.Callback callback =
								new MetadataTask.Callback() {
									@Override
									public final void onMetadataLoaded(final MetadataTask.MetadataHolder holder) {
										trackInfoScrollY = 0;
										// The lookup ends on the main thread; the helper fills the
										// fields from the tags and shows the info dialog.
										new Audio198052TrackInfoCallback(Audio198052.this, item).onTrackInfo(holder);
									}

									@Override
									public final void onMetadataFailed(final Exception e) {
										showTrackInfo(item, LoadedPlaylist.empty());
									}
								};
						if (item.isLocalAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String fileName = item.url;
								String folder = playlist.folderPath;
								// Assets are opened relative to the playlist folder when it is
								// non-empty: folder a and file b.mp3 open a/b.mp3.
								String fullname =
										folder != null && !"".equals(folder) ?
											folder + "/" + fileName :
											fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullname)});
							} catch (IOException e) {
								// An asset that cannot be opened clears the lookup and posts a
								// runnable that shows empty info for the item.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio198052EmptyTrackInfoRunnable(this, item));
								}
							}
						} else {
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
						}
					}
				} else if (mainHandler != null) {
					// With no item to look up, an error runnable is posted to the main handler.
					mainHandler.post(new Audio198052TrackInfoErrorRunnable(this));
				}
				break;
			default:
				break;
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is prepared.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem menuItem = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem menuItem = null;
				switch (repeatMode) {
					case OFF:
						menuItem = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
		// A grant from the storage prompt sets the pending track as the matching sound, and a
		// denial does nothing. The pending state is cleared afterwards in every case, including
		// codes passed to super.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from stopped with an expandable playlist, the manager's status picks the reload:
		// EXPANDED re-expands from resources, SAVED reloads the file with the 86400000 ms age;
		// other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status =
				Audio198052_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets configChanging, which onPause clears again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves every track-info field, the refresh flags and the status text so onCreate can
		// restore them; the scroll offset is read from the live dialog only while it is showing.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastFailedUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		state.putBoolean("NeedRefreshAction",needRefreshAction);
		state.putBoolean("PlaylistIsExpandable",playlistExpandable);
		state.putString("StatusText",statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// get streaming option
		streamingMode = PodcastPreferences.getStreamingMode(this);

		// bind to service
		if (!serviceBound && !serviceStarting) {
			// Set before binding so another onStart before the connection arrives does not bind
			// again.
			serviceStarting = true;
			Intent i = new Intent("com.norsavio.alidalfiiraqi.audio.action.START", null,
					this, AudioService.class);
			i.putExtra("com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE", 0);
			bindService(i,audioConnection,BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only after onStop has cleared it, so a start
		// never registers one twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED");
			filter.addAction("com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED");
			filter.addAction("com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED");
			filter.addAction("com.norsavio.alidalfiiraqi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norsavio.alidalfiiraqi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norsavio.alidalfiiraqi.Audio198052.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Run after registration so the bar reflects the service when the old service reference is
		// still held.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio198052_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
							
		if (cacheStatusTask != null) {
			// Cancelling stops the cache loop between items, and AsyncTask then skips
			// onPostExecute.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding resets both flags so onStart binds again. A bind that has not connected yet, or
		// whose service went away, is released as well.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;

		// Stops the refresh spinner and clears a deferred start.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor,int titleTextColor){
		// -1 means no background colour; the controls bar keeps its colour, but the icons are
		// still tinted from titleTextColor.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	/**
	 * The active colour is iconColor, or for -1 the primary colour of the toolbar theme when one
	 * is set, else its previous value; the inactive colour is the theme's contrast colour for it,
	 * or the active colour with no theme. Active goes to the buttons and text, inactive to the
	 * shuffle and repeat indicators, which their update methods later retint by mode.
	 */
	private void applyToolbarColors(int iconColor) {
		// active color
		if (iconColor == -1) {
			int toolbarTheme =
						ThemeHelper.resolveToolbarTheme(this,R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor =
						ThemeHelper.getPrimaryColor(
								ThemeHelper.getThemeById(this,toolbarTheme));
			}
		} else {
			activeColor = iconColor;
		}

		// inactive color
		inactiveColor = activeColor;
		int toolbarTheme =
					ThemeHelper.resolveToolbarTheme(this,R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor =
					ThemeHelper.getContrastColor(
						ThemeHelper.getThemeById(this,toolbarTheme),
							activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
