/*
 * Exercises the Audio198048 screen together with the AudioService it drives. It covers the list
 * that its playlist manager expands from a playlist file, the play, pause, skip and seek controls,
 * and shuffle and repeat from both the buttons and the menu. It also covers the options menu,
 * reloading the saved playlist, a service that plays another playlist, and playback that fails or
 * stops. Each test opens the screen and looks up the service through its own AppHost, then closes
 * it afterwards.
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio198048Test {

	private static final String SERVER = "http://127.0.0.1:18048/Audio198048/";

	private final AppHost host = new AppHost();
	private Audio198048 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio198048.class);
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void listShowsTheTracksThroughItsPlaylistManager() {
		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		// no parent screen: no up arrow
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// the last two rows come from the playlist file the manager expanded
		assertEquals(List.of("Morning Chime", "Morning Bell", "Morning Download", "Morning Radio", "Evening Hymn",
			"Loopback Radio Two"), rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio198048_PlaylistManager.getStatus(screen));
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		// the music controls take the toolbar's colour
		assertEquals(0xFF3F51B5, ((ColorDrawable)screen.findViewById(R.id.music_controls).getBackground()).getColor());
	}

	@Test
	public void rowTapPlaysItAndTheControlsFollow() {
		// Row 1 is the second track. Its total time of 1:35 is 95 seconds.
		host.play(screen, 1);
		assertEquals("Morning Bell", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertEquals("Morning Bell", text(screen, R.id.track_title));
		assertEquals("1:35", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		// After 3.5 seconds the current time reads 0:03, so only whole seconds are shown.
		host.idleFor(3500);
		assertEquals("0:03", text(screen, R.id.time_current));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		// Play before any row is chosen starts the first track
		host.tap(screen, R.id.play);
		assertEquals("Morning Chime", text(screen, R.id.track_title));
		assertTrue(player.isPlaying() && shown(screen, R.id.pause));
		host.tap(screen, R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		// While paused the time blinks: it is hidden after 500 ms and shown again after another
		// 500 ms.
		host.idleFor(500);
		assertFalse(shown(screen, R.id.time_current));
		host.idleFor(500);
		assertTrue(shown(screen, R.id.time_current));
		host.tap(screen, R.id.play);
		assertTrue(player.isPlaying() && shown(screen, R.id.pause) && shown(screen, R.id.time_current));
		host.tap(screen, R.id.next);
		assertEquals("Morning Bell", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Morning Chime", text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with 30000 ms and fromUser true, in place of a drag. The
		// player seeks there and the label reads 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		host.play(screen, 0);
		// Each shuffle tap flips between SHUFFLE and SEQUENTIAL and stores the result under
		// PLAYLIST_MODE.
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref(screen, "PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", pref(screen, "PLAYLIST_MODE"));
		// Repeat taps cycle through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each mode is
		// stored under REPEAT_MODE.
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", pref(screen, "REPEAT_MODE"));
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("OFF", pref(screen, "REPEAT_MODE"));

		host.menu(screen, R.id.repeat_mode_single);
		host.menu(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals("SHUFFLE", pref(screen, "PLAYLIST_MODE"));
		// onPrepareOptionsMenu is called by hand so the check marks are refreshed from the modes
		// just set.
		screen.onPrepareOptionsMenu(optionsMenu(screen));
		assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
		// Menu choices reach both the stored preference and the player.
		host.menu(screen, R.id.repeat_mode_all);
		host.menu(screen, R.id.shuffle_mode_off);
		assertEquals("ALL_TRACKS", pref(screen, "REPEAT_MODE"));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void optionsMenuSharesStopsRefreshesAndGoesToTheCurrentTrack() {
		host.play(screen, 2);
		// The shared text is "Listening to", then the track title, then its URL.
		host.menu(screen, R.id.share);
		assertEquals("Listening to Morning Download " + SERVER + "remote.wav", shared(screen));
		host.menu(screen, R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

		// Refresh starts the manager with its EXPAND action and keeps the item's action view
		// expanded until the work has settled.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		assertTrue(MenuItemCompat.isActionViewExpanded(optionsMenu(screen).findItem(R.id.refresh)));
		host.settle();
		assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu(screen).findItem(R.id.refresh)));
		// After the refresh the list still holds the same six rows.
		assertEquals(6, list(screen).getAdapter().getItemCount());
		host.menu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressSharesTheTrack() {
		host.longPress(screen, 4, "Share");
		// A track with an artist is shared as its title, the artist in parentheses, and then its
		// URL.
		assertEquals("Listening to Evening Hymn (Loopback Choir) " + SERVER + "evening.wav", shared(screen));
	}

	@Test
	public void nextStartLoadsTheSavedPlaylistWithTheStoredModes() throws Exception {
		// A single repeat tap sets ONE_TRACK, which has to survive finishing the screen, closing
		// the host and launching again.
		host.tap(screen, R.id.indicator_repeat);
		screen.finish();
		host.close();
		Audio198048 again = host.<Audio198048>launch(new ComponentName(host.app, Audio198048.class)).get();
		// The new instance reads back six rows, the SAVED status and the stored repeat mode.
		assertEquals(6, list(again).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio198048_PlaylistManager.getStatus(again));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio198048_PlaylistManager.getCurrentPlaylist().repeatMode);
	}

	@Test
	public void anotherPlaylistPlayingLeavesThePlayerAloneAndMovesTheCursor() {
		// Before anything has played, the shared text names no track.
		host.menu(screen, R.id.share);
		assertEquals("Listening to Alidalfiiraqi", shared(screen));
		Playlist.Builder other = new Playlist.Builder(screen);
		// Because it has a cache key of its own, this playlist does not belong to this screen.
		other.cacheKey = "Audio198050/other";
		player.setPlaylist(other.build());
		host.tap(screen, R.id.next);
		host.tap(screen, R.id.next);
		// The two next taps queue no service start. They move only this screen's cursor, onto row
		// 1, which is then drawn bold.
		assertEquals(null, shadowOf(host.app).peekNextStartedService());
		assertEquals(android.graphics.Typeface.BOLD, ((TextView)row(screen, 1).findViewById(R.id.row_title)).getTypeface().getStyle());
		host.menu(screen, R.id.share);
		assertEquals("Listening to Morning Bell", shared(screen));
		// A Playing state broadcast does not switch the controls while the service holds the other
		// playlist.
		host.app.sendBroadcast(new Intent(AudioService.STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Playing"));
		host.settle();
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
	}

	@Test
	public void failuresStopsAndEmptyTextsShowOnTheTitleLine() throws Exception {
		// The shadow player throws IOException for the remote track, and the title line reports
		// the failure.
		ShadowMediaPlayer.addException(DataSource.toDataSource(SERVER + "remote.wav"), new java.io.IOException());
		host.play(screen, 2);
		assertEquals("Unable to play Morning Download", text(screen, R.id.track_title));
		// A text-change broadcast without any text extra makes the title line show No track.
		host.app.sendBroadcast(new Intent(AudioService.NOW_PLAYING_TEXT_CHANGED));
		host.settle();
		assertEquals("No track", text(screen, R.id.track_title));
		host.play(screen, 0);
		// Two seconds into playback, stopping clears the title and resets the time to 0:00.
		host.idleFor(2000);
		host.menu(screen, R.id.stop);
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void screensClosedWhilePausedStopBlinking() throws Exception {
		for (Class<? extends Activity> type : List.of(Audio198048.class, Audio198049.class, Audio198050.class,
				Audio198051.class, Audio198052.class)) {
			// Each of the five screen types is launched, played and paused, then taken through
			// pause, stop and destroy.
			ActivityController<? extends Activity> paused = host.launch(new ComponentName(host.app, type));
			host.tap(paused.get(), R.id.play);
			host.tap(paused.get(), R.id.pause);
			paused.pause().stop().destroy();
			// The visibility recorded after destroy must still hold 500 ms later, one blink
			// period, so a blink that kept running would fail. The class name in the message tells
			// which screen failed.
			boolean shown = shown(paused.get(), R.id.time_current);
			host.idleFor(500);
			assertEquals(type.getSimpleName(), shown, shown(paused.get(), R.id.time_current));
		}
	}

	@Test
	public void aFailedRefreshStopsTheSpinnerAndKeepsTheList() {
		// With the host closed first, the refresh fails, yet the spinner must still collapse and
		// the six rows must stay.
		host.close();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(MenuItemCompat.isActionViewExpanded(optionsMenu(screen).findItem(R.id.refresh)));
		host.settle();
		assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu(screen).findItem(R.id.refresh)));
		assertEquals(6, list(screen).getAdapter().getItemCount());
	}
}
