/*
 * Drives screen 51 through AppHost from opening through playback, shuffle and repeat, sharing,
 * track info and setting a ringtone. After each step it checks the screen's views, the
 * AudioService, stored preferences and toasts. Each test gets a fresh host, opens the screen and
 * takes the service in open(), and closes the host in close(), so the service the assertions read
 * is the one the screen's taps drive. Track info relies on the host's loopback server: after
 * host.close() the live lookup fails and the screen keeps the failed address.
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 51's jobs from its launcher entry, where its path is its own: its list straight from its
 * arrays, its helpers for the track info, its lookup failure remembered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio198051Test {

	/**
	 * Prefix of the addresses the screen's remote rows point at: sharing row 2 yields SERVER +
	 * "remote.wav", and the failed live lookup of row 3 is SERVER + "live".
	 */
	private static final String SERVER = "http://127.0.0.1:18048/Audio198051/";

	/**
	 * JUnit builds a new test object for each test, so each test gets its own host and no screen
	 * or service carries over through these fields.
	 */
	private final AppHost host = new AppHost();
	private Audio198051 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio198051.class);
		// Fetched after the screen is open; the later assertions compare this service's item,
		// state and position with what the screen shows.
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		// Runs after every test, passed or failed, including a test that already called
		// host.close() and host.serve() itself.
		host.close();
	}

	@Test
	public void listComesStraightFromItsArrays() {
		assertEquals("Valley", screen.getSupportActionBar().getTitle());
		// Rows come out in array order as titles only, with no entry expanded into further rows.
		assertEquals(List.of("Valley Chime", "Valley Bell", "Valley Download", "Valley Radio"), rows(screen));
		// no entry to expand: its PlaylistManager is not asked and there is nothing to refresh
		assertEquals(PlaylistStatus.UNKNOWN, Audio198051_PlaylistManager.getStatus(screen));
		assertNull(optionsMenu(screen).findItem(R.id.refresh));
		// Before anything plays, only the play button is visible.
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
	}

	@Test
	public void rowTapPlaysItAndTheControlsFollow() {
		// Row indexes are zero based: 1 is the second title, Valley Bell.
		host.play(screen, 1);
		assertEquals("Valley Bell", player.getCurrentItem().title);
		assertEquals("Valley Bell", text(screen, R.id.track_title));
		// Total time is shown as minutes and seconds: 95 seconds reads 1:35.
		assertEquals("1:35", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		host.tap(screen, R.id.pause);
		assertTrue(player.isPaused() && shown(screen, R.id.play));
		// Half a second into the pause the current-time label is hidden; it is visible again once
		// playback resumes.
		host.idleFor(500);
		assertFalse(shown(screen, R.id.time_current));
		host.tap(screen, R.id.play);
		assertTrue(player.isPlaying() && shown(screen, R.id.time_current));
		host.tap(screen, R.id.next);
		assertEquals("Valley Download", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Valley Bell", text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Calls the seek listener directly as a user drag; progress is in milliseconds, so 30000
		// moves the player to 30 s, shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		host.play(screen, 0);
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		host.tap(screen, R.id.indicator_repeat);
		host.tap(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// Two taps on the repeat indicator land on ALL_TRACKS, and the mode is stored by its enum
		// name under REPEAT_MODE.
		assertEquals("ALL_TRACKS", pref(screen, "REPEAT_MODE"));
		host.menu(screen, R.id.shuffle_mode_off);
		host.menu(screen, R.id.repeat_mode_single);
		// Turning shuffle off from the menu stores SEQUENTIAL under PLAYLIST_MODE.
		assertEquals("SEQUENTIAL", pref(screen, "PLAYLIST_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// Called by hand so the check marks are refreshed from the current repeat mode before they
		// are read.
		screen.onPrepareOptionsMenu(optionsMenu(screen));
		assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuAndLongPressShareStopAndGoToTheCurrentTrack() {
		host.play(screen, 2);
		host.menu(screen, R.id.share);
		// Sharing the current track from the menu puts its address after the title.
		assertEquals("Listening to Valley Download " + SERVER + "remote.wav", shared(screen));
		host.menu(screen, R.id.stop);
		assertTrue(player.isStopped() && shown(screen, R.id.play));
		host.menu(screen, R.id.goto_current_track);
		// After a stop there is no current track, so going to it shows this toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		host.longPress(screen, 1, "Share");
		// Row 1 shared from its long-press menu gives the title alone, with no address.
		assertEquals("Listening to Valley Bell", shared(screen));
	}

	@Test
	public void trackInfoOfAClipAndALiveStreamAndAFailedLookupRemembered() throws Exception {
		// Every file descriptor, the bundled clip's included, maps to the data source "clip", so
		// the metadata registered under that name is what the retriever returns.
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Valley Choir");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// The bundled clip's info lists title, artist, album and description, in that order.
		assertEquals(List.of("Valley Chime", "Valley Choir", "Tones", "A short bundled clip"), host.trackInfo(screen, 0));
		// The live stream's info appends the status page's stream name to the title and puts the
		// listener and bitrate figures between the title and the description.
		assertEquals(List.of("Valley Radio\n\nLoopback Live", "Online\nCurrent listeners: 3 (5 unique)\nPeak listeners: 7\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbps", "A live stream from the loopback server"), host.trackInfo(screen, 3));
		// With the host closed the live lookup fails: only title and description are left, and the
		// screen keeps the failed address in lastFailedUrl.
		host.close();
		assertEquals(List.of("Valley Radio", "A live stream from the loopback server"), host.trackInfo(screen, 3));
		assertEquals(SERVER + "live", screen.lastFailedUrl);
		host.serve();
		// the address that failed is not looked up again
		assertEquals(List.of("Valley Radio", "A live stream from the loopback server"), host.trackInfo(screen, 3));
	}

	@Test
	public void setAsRingtoneThroughBothPermissionStepsAndALiveStreamRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is refused, so the ringtone action first shows a dialog whose
		// positive button leads to the system settings screen.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.longPress(screen, 1, "Set as ringtone");
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The settings screen is started for a result; that result is delivered once access is
		// allowed, and then the storage permission is granted and reported with request code 1.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		// Once both steps have passed, the default ringtone URI is no longer null.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
		host.longPress(screen, 3, "Set as alarm");
		// The live stream is refused with a toast that names the requested use.
		assertEquals("A live stream cannot be set as alarm", ShadowToast.getTextOfLatestToast());
	}
}
