/*
 * Exercises AudioService directly through Robolectric's service controller and media player
 * shadow. setUp registers three loopback tracks of 2000 ms with a 100 ms preparation delay, binds
 * the service and gives it a three-item playlist. Moving the main looper's clock with idle() then
 * drives preparation, playback and track ends. Commands go in as intents through start(), and
 * results are read back from the broadcasts the service sent, filtered by sent() and joined by
 * states().
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Loopback prefix of the three track addresses; playing() strips it to get the track name.
	 */
	private static final String HOST = "http://127.0.0.1/";

	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String name : new String[] {"a", "b", "c"}) {
			// MediaInfo(2000, 100): each track lasts 2000 ms and takes 100 ms to prepare, so a
			// track started at time 0 ends at 2100.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + name), new MediaInfo(2000, 100));
		}
		controller = Robolectric.buildService(AudioService.class).create();
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(ACTION_START));
		service = (AudioService) binder.service.get();
		String[] remote = {"remote", "remote", "remote"};
		// The expander turns the three addresses and the titles a, b and c into a playlist of
		// remote items, which the service reports as streaming.
		playlist = new Playlist.PlaylistExpander("Audio198048/test", null).expand(
				new String[] {HOST + "a", HOST + "b", HOST + "c"}, new String[] {"a", "b", "c"}, remote, remote).getPlaylist();
		service.setPlaylist(playlist);
	}

	private void start(String action, int index) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
		// Every command carries EXTRA_TRACK_INDEX and uses start id 1.
		controller.withIntent(intent.putExtra(EXTRA_TRACK_INDEX, index)).startCommand(0, 1);
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs everything that falls due; 0 runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static List<Intent> sent(String action) {
		// Broadcasts are never cleared in this class, so this returns every matching one sent
		// since the test began, in order.
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private static String states() {
		StringBuilder states = new StringBuilder();
		for (Intent intent : sent(STATE_CHANGED)) {
			states.append(intent.getStringExtra(EXTRA_STATE)).append(' ');
		}
		// E.g. "Preparing Playing Paused Playing" for a play, a pause and a resume.
		return states.toString().trim();
	}

	private String playing() {
		// Joins the current item's name with the playlist index, so "b1" means item b is current
		// at index 1.
		return service.getCurrentItem().url.substring(HOST.length()) + playlist.getCurrentIndex();
	}

	@Test
	public void playsTrackByIndex() {
		start(ACTION_PLAY, 1);
		// Until the 100 ms preparation delay has passed, only Preparing has been sent.
		assertEquals("Preparing", states());
		idle(100);
		assertEquals("Preparing Playing", states());
		assertEquals("b1", playing());
		assertEquals("b", sent(NOW_PLAYING_TEXT_CHANGED).get(0).getStringExtra(EXTRA_NOW_PLAYING_TEXT));
		assertEquals(1, sent(TRACK_CHANGED).size());
		assertEquals(2000, service.getDuration());
		assertTrue(service.isPlaying() && service.isStreaming());
	}

	@Test
	public void pausesAndResumes() {
		start(ACTION_PLAY, 0);
		idle(600);
		start(ACTION_PAUSE, 0);
		int position = service.getCurrentPosition();
		idle(500);
		// The position stays frozen through a 500 ms pause.
		assertEquals(position, service.getCurrentPosition());
		assertTrue(service.isPaused() && service.isPrepared());
		start(ACTION_PLAY, 0);
		idle(300);
		assertEquals("Preparing Playing Paused Playing", states());
		// Playback resumes from the paused position, so 300 ms later the position is position +
		// 300.
		assertEquals(position + 300, service.getCurrentPosition());
	}

	@Test
	public void stops() {
		start(ACTION_PLAY, 0);
		idle(100);
		start(ACTION_STOP, 0);
		assertEquals("Preparing Playing Stopped", states());
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared() || service.isStreaming());
		// A stopped service reports -1 as its position.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void seeks() {
		start(ACTION_PLAY, 0);
		idle(100);
		service.seekTo(1500);
		// idle(0) runs the seek's completion, which sends POSITION_CHANGED with the target.
		idle(0);
		assertEquals(1500, sent(POSITION_CHANGED).get(0).getIntExtra(EXTRA_SEEK_POSITION, 0));
		assertEquals(1500, service.getCurrentPosition());
	}

	@Test
	public void seekWhilePreparingStartsThere() {
		start(ACTION_PLAY, 0);
		// A seek made during preparation is kept and becomes the starting point once preparation
		// ends.
		service.seekTo(700);
		idle(100);
		assertEquals(700, service.getCurrentPosition());
	}

	@Test
	public void movesToNextAndPrevious() {
		start(ACTION_PLAY, 0);
		start(ACTION_NEXT, 0);
		assertEquals("b1", playing());
		start(ACTION_PREVIOUS, 0);
		assertEquals("a0", playing());
		// With ALL_TRACKS, previous from a0 wraps to c2 and next from c2 wraps back to a0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		start(ACTION_PREVIOUS, 0);
		assertEquals("c2", playing());
		start(ACTION_NEXT, 0);
		assertEquals("a0", playing());
		// Shuffle is set on the playlist directly; next from c must leave c, and it lands on
		// playlist.getItem(0).
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		start(ACTION_PLAY, 2);
		start(ACTION_NEXT, 0);
		assertFalse(playing().startsWith("c"));
		assertEquals(playlist.getItem(0), service.getCurrentItem());
	}

	@Test
	public void trackEndPlaysNextOrRepeatsOrStops() {
		start(ACTION_PLAY, 1);
		// 2100 ms covers b's 100 ms preparation and 2000 ms of play, so b ends and c starts.
		idle(2100);
		assertEquals("c2", playing());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(2100);
		assertEquals("c2", playing());
		// Three track changes: b, c, then c again, so a repeat counts as a change.
		assertEquals(3, sent(TRACK_CHANGED).size());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(2100);
		// With repeat off, the end of the last track stops the service.
		assertTrue(service.isStopped());
	}

	@Test
	public void playsBundledClipFromPlaylistFolder() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Maps the asset's descriptor to a data source named after its offset, so the MediaInfo
		// registered for the clip matches what the service opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor clip = app.getAssets().openFd("Audio198048/tone_b.wav");
		// 1000 ms long with no preparation delay, so idle(0) is enough to start playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(),
				clip.getLength()), new MediaInfo(1000, 0));
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.cacheKey = "Audio198048/playlist";
		service.setPlaylist(builder.withResources(app, R.array.Audio198048_track_files, R.array.Audio198048_track_titles,
				R.array.Audio198048_track_descriptions, R.array.Audio198048_track_types).build());
		start(ACTION_PLAY, 1);
		idle(0);
		assertTrue(service.isPlaying() && !service.isStreaming());
		// A bundled clip is not streaming, and its now-playing text is the title from the resource
		// array, Morning Bell for index 1.
		assertEquals("Morning Bell", service.getNowPlayingText());
	}

	@Test
	public void cacheTakesRemoteFileAsItPlays() {
		service.setCacheEnabled(true);
		start(ACTION_PLAY, 0);
		// With caching on, starting a remote track starts AudioCacheService with a DOWNLOAD for
		// the track's address.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.norsavio.alidalfiiraqi.AudioCache.action.DOWNLOAD", download.getAction());
		assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
		assertEquals(HOST + "a", download.getStringExtra("com.norsavio.alidalfiiraqi.extra.FROM_URI"));
	}

	@Test
	public void trackThatCannotPlaySendsError() {
		// Setting c as the data source throws, so the play command ends in Stopped and the error
		// message names the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "c"), new IOException());
		start(ACTION_PLAY, 2);
		assertTrue(states().endsWith("Stopped"));
		assertEquals("Unable to play c", sent(ERROR).get(0).getStringExtra(EXTRA_ERROR_MESSAGE));

		// The second error is scheduled 500 ms into a's playback, after its 100 ms preparation, so
		// 700 ms of idling reaches it.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(HOST + "a")).scheduleErrorAtOffset(500, 1, 0);
		start(ACTION_PLAY, 0);
		idle(700);
		assertEquals(2, sent(ERROR).size());
		assertTrue(service.isStopped());
	}
}
