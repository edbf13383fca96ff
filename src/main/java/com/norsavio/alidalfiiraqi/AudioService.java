package com.norsavio.alidalfiiraqi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service: plays the tracks of a Playlist with a MediaPlayer, moves on at a track's end
 * under the playlist's repeat and shuffle modes and reports to the screens in broadcasts. The
 * screens bind to it through a ServiceBinder and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing, Stopped, Playing, Paused
	}

	public static final String ACTION_START = "com.norsavio.alidalfiiraqi.audio.action.START";
	public static final String ACTION_PLAY = "com.norsavio.alidalfiiraqi.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.norsavio.alidalfiiraqi.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.norsavio.alidalfiiraqi.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.norsavio.alidalfiiraqi.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.norsavio.alidalfiiraqi.audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = "com.norsavio.alidalfiiraqi.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.norsavio.alidalfiiraqi.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.norsavio.alidalfiiraqi.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.norsavio.alidalfiiraqi.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.norsavio.alidalfiiraqi.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.norsavio.alidalfiiraqi.extra.ERROR_MESSAGE";

	public static final String STATE_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.STATE_CHANGED";
	public static final String POSITION_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.POSITION_CHANGED";
	public static final String NOW_PLAYING_TEXT_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String TRACK_CHANGED = "com.norsavio.alidalfiiraqi.broadcast.TRACK_CHANGED";
	public static final String ERROR = "com.norsavio.alidalfiiraqi.broadcast.ERROR";

	/** The playlist position a PLAY that names no track starts from. */
	public int queuePosition;

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private PlayerState playerState = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private String nowPlayingText = "";
	private boolean streaming;
	private boolean cacheEnabled;
	private int playerType;
	// Where the track being prepared starts, in ms
	private int startPosition;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (action != null) {
			// The player type sticks: an intent that carries none keeps the one given last.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				// A PLAY that names no track starts from queuePosition.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, queuePosition));
			} else if (ACTION_PAUSE.equals(action)) {
				// Pause is taken only while playing. While preparing or stopped it is ignored, and
				// when stopped there is no MediaPlayer to pause.
				if (playerState == PlayerState.Playing) {
					mediaPlayer.pause();
					setState(PlayerState.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				// previousTrack is true for any non-empty playlist, so with repeat off a PREVIOUS
				// at the first track replays it.
				if (playlist != null && playlist.previousTrack()) {
					playTrack(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.nextTrack(Playlist.AdvanceReason.MANUAL)) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}
		// The service is not restarted by the system after its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Resumes the paused track when it is the one asked for, else plays the track at index, or at
	 * queuePosition when index is out of range.
	 */
	private void play(int index) {
		// An index out of range falls back to queuePosition. The next check rejects both when the
		// fallback is out of range too.
		if (playlist != null && !playlist.isValidIndex(index)) {
			index = queuePosition;
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The same track already loaded is resumed only when paused. While preparing or playing, a
		// repeated PLAY leaves it alone instead of restarting it.
		if (playerState != PlayerState.Stopped && currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
			if (playerState == PlayerState.Paused) {
				mediaPlayer.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		// The old player is released before a new one is made. The reset keeps a seek stored for
		// the previous track from carrying over.
		releasePlayer();
		startPosition = 0;
		// The index is set before the broadcasts, so a screen reading the playlist on
		// TRACK_CHANGED finds the new track.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		streaming = currentItem.isRemote();
		nowPlayingText = (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
		send(new Intent(TRACK_CHANGED));
		send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (currentItem.isLocalAsset()) {
				// A bundled clip is opened inside its playlist's folder, as folder/name.
				String path = currentItem.url;
				if (playlist.folderPath != null && playlist.folderPath.length() > 0) {
					path = playlist.folderPath + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					// Opening a bundled clip without its folder would look for it at the top of
					// the assets.
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed once setDataSource returns; the player does not
					// need it open after that.
					afd.close();
				}
			} else {
				mediaPlayer.setDataSource(currentItem.url);
			}
			// Preparing is set before prepareAsync, so a seekTo arriving during preparation is
			// kept in startPosition.
			setState(PlayerState.Preparing);
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// A track that cannot be opened is not handed to the cache either.
			fail();
			return;
		}

		// With the cache on, a remote file is also handed to the cache service as it plays.
		if (cacheEnabled && currentItem.isDownloadable() && !currentItem.source.isLiveStream()) {
			Intent download =
				new Intent("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			download.putExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI", currentItem.url);
			startService(download);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A seek asked for while preparing is applied before playback starts.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist picks what follows: the same track under repeat-one, the next in shuffle or
		// list order, or none past the end when repeat is off.
		if (playlist != null && playlist.nextTrack(Playlist.AdvanceReason.AUTOMATIC)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so onCompletion is not also called and the
		// player does not move on to the next track.
		return true;
	}

	/** A track that cannot play stops the player and reports it. */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// The message names the track that failed, from nowPlayingText.
		send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText)));
	}

	private void stop() {
		releasePlayer();
		// STATE_CHANGED is sent only on a real change. stopSelf ends the started state, and while
		// screens are bound the service stays alive.
		if (playerState != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		stopSelf();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			// Mirrored into the playlist so the screen holding it sees the last state.
			playlist.playerState = state;
		}
		send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent broadcast) {
		// Limits the broadcast to this app's own receivers.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** True once a track is ready: playing or paused. */
	public boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	/** True while a remote file or live stream is played from its URL. */
	public boolean isStreaming() {
		return streaming && playerState != PlayerState.Stopped;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Seeks the ready track; while one is being prepared, it starts there once ready. */
	public void seekTo(int position) {
		if (isPrepared()) {
			// A seek in the Stopped state is dropped.
			mediaPlayer.seekTo(position);
			send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		} else if (playerState == PlayerState.Preparing) {
			startPosition = position;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/** The position of the ready track in ms, or -1 when none is ready. */
	public int getCurrentPosition() {
		return (isPrepared() ? mediaPlayer.getCurrentPosition() : -1);
	}

	/** The length of the ready track in ms, or -1 when none is ready. */
	public int getDuration() {
		return (isPrepared() ? mediaPlayer.getDuration() : -1);
	}
}
