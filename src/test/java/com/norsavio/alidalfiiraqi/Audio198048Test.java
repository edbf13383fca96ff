package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		host.serve();
		ComponentName entry = new ComponentName(host.app, Audio198048.class);
		assertTrue(host.launcherEntries().contains(entry));
		screen = host.<Audio198048>launch(entry).get();
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		host.close();
	}

	private RecyclerView list() {
		return AppHost.list(screen);
	}

	private List<String> rows() {
		return AppHost.rows(screen);
	}

	private View row(int position) {
		return AppHost.row(screen, position);
	}

	private String text(int id) {
		return AppHost.text(screen, id);
	}

	private boolean shown(int id) {
		return AppHost.shown(screen, id);
	}

	private void tap(int id) {
		host.tap(screen, id);
	}

	private void play(int position) {
		host.play(screen, position);
	}

	private void menu(int id) {
		host.menu(screen, id);
	}

	private Menu optionsMenu() {
		return AppHost.optionsMenu(screen);
	}

	private String shared() {
		return AppHost.shared(screen);
	}

	private String pref(String key) {
		return AppHost.pref(screen, key);
	}

	@Test
	public void listShowsTheTracksThroughItsPlaylistManager() {
		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		// no parent screen: no up arrow
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// the last two rows come from the playlist file the manager expanded
		assertEquals(List.of("Morning Chime", "Morning Bell", "Morning Download", "Morning Radio", "Evening Hymn",
			"Loopback Radio Two"), rows());
		assertEquals(PlaylistStatus.SAVED, Audio198048_PlaylistManager.getStatus(screen));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		// the music controls take the toolbar's colour
		assertEquals(0xFF3F51B5, ((ColorDrawable)screen.findViewById(R.id.music_controls).getBackground()).getColor());
	}

	@Test
	public void rowTapPlaysItAndTheControlsFollow() {
		play(1);
		assertEquals("Morning Bell", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertEquals("Morning Bell", text(R.id.track_title));
		assertEquals("1:35", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		host.idleFor(3500);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		play(0);
		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		host.idleFor(500);
		assertFalse(shown(R.id.time_current));
		host.idleFor(500);
		assertTrue(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(player.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
		tap(R.id.next);
		assertEquals("Morning Bell", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Morning Chime", text(R.id.track_title));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		play(0);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		tap(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		tap(R.id.indicator_repeat);
		assertEquals("OFF", pref("REPEAT_MODE"));

		menu(R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		screen.onPrepareOptionsMenu(optionsMenu());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void optionsMenuSharesStopsRefreshesAndGoesToTheCurrentTrack() {
		play(2);
		menu(R.id.share);
		assertEquals("Listening to Morning Download " + SERVER + "remote.wav", shared());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		assertTrue(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
		host.settle();
		assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
		assertEquals(6, list().getAdapter().getItemCount());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressSharesTheTrack() {
		host.longPress(screen, 4, "Share");
		assertEquals("Listening to Evening Hymn (Loopback Choir) " + SERVER + "evening.wav", shared());
	}

	@Test
	public void nextStartLoadsTheSavedPlaylistWithTheStoredModes() throws Exception {
		tap(R.id.indicator_repeat);
		screen.finish();
		host.close();
		Audio198048 again = host.<Audio198048>launch(new ComponentName(host.app, Audio198048.class)).get();
		RecyclerView rows = (RecyclerView)again.findViewById(R.id.recycler);
		assertEquals(6, rows.getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio198048_PlaylistManager.getStatus(again));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio198048_PlaylistManager.getCurrentPlaylist().repeatMode);
	}

	@Test
	public void anotherPlaylistPlayingLeavesThePlayerAloneAndMovesTheCursor() {
		menu(R.id.share);
		assertEquals("Listening to Alidalfiiraqi", shared());
		Playlist.Builder other = new Playlist.Builder(screen);
		other.cacheKey = "Audio198050/other";
		player.setPlaylist(other.build());
		tap(R.id.next);
		tap(R.id.next);
		assertEquals(null, shadowOf(host.app).peekNextStartedService());
		assertEquals(android.graphics.Typeface.BOLD, ((TextView)row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
		menu(R.id.share);
		assertEquals("Listening to Morning Bell", shared());
		host.app.sendBroadcast(new Intent(AudioService.STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Playing"));
		host.settle();
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void failuresStopsAndEmptyTextsShowOnTheTitleLine() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(SERVER + "remote.wav"), new java.io.IOException());
		play(2);
		assertEquals("Unable to play Morning Download", text(R.id.track_title));
		host.app.sendBroadcast(new Intent(AudioService.NOW_PLAYING_TEXT_CHANGED));
		host.settle();
		assertEquals("No track", text(R.id.track_title));
		play(0);
		host.idleFor(2000);
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void aFailedRefreshStopsTheSpinnerAndKeepsTheList() {
		host.close();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
		host.settle();
		assertFalse(MenuItemCompat.isActionViewExpanded(optionsMenu().findItem(R.id.refresh)));
		assertEquals(6, list().getAdapter().getItemCount());
	}
}
