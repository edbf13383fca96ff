/*
 * Opens screen 52 in a fresh AppHost for each test and checks its list, playback controls, shuffle
 * and repeat, sharing, track info and ringtone steps against the AudioService, stored preferences,
 * toasts and started intents. Track info reads metadata through Robolectric's retriever shadow,
 * keyed by data sources the test registers, and a live stream's status page from the host's
 * loopback server. close() resets DataSource so the file-descriptor mapping set in one test does
 * not reach the next. The ringtone test ends at the SetRingtoneService intent and checks its
 * extras.
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio198052Test {

	/**
	 * Prefix of the remote addresses: live row 3 is SERVER + "live" and remote-file row 2 is
	 * SERVER + "remote.wav", under which its metadata is registered.
	 */
	private static final String SERVER = "http://127.0.0.1:18048/Audio198052/";

	private final AppHost host = new AppHost();
	private Audio198052 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio198052.class);
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		host.close();
		// Undoes the setFileDescriptorTransform of the track-info test, which is static
		// Robolectric state shared by later tests.
		DataSource.reset();
	}

	@Test
	public void opensWithTheTracksOfItsArrays() {
		assertEquals("Summit", screen.getSupportActionBar().getTitle());
		assertEquals(List.of("Summit Chime", "Summit Bell", "Summit Download", "Summit Radio"), rows(screen));
		// nothing to expand, so no refresh
		assertNull(optionsMenu(screen).findItem(R.id.refresh));
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		// Before any track plays the seek bar is disabled.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void rowTapPlaysAndTheControlsWork() {
		host.play(screen, 1);
		assertEquals("Summit Bell", player.getCurrentItem().title);
		assertEquals("Summit Bell", text(screen, R.id.track_title));
		// Total time is shown as minutes:seconds, so 95 seconds gives 1:35.
		assertEquals("1:35", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		host.tap(screen, R.id.pause);
		assertTrue(player.isPaused() && shown(screen, R.id.play));
		// Half a second into the pause the current-time label is hidden, and it returns once
		// playback resumes.
		host.idleFor(500);
		assertFalse(shown(screen, R.id.time_current));
		host.tap(screen, R.id.play);
		assertTrue(player.isPlaying() && shown(screen, R.id.time_current));
		host.tap(screen, R.id.next);
		assertEquals("Summit Download", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Summit Bell", text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Invokes the listener as a user drag: progress is in milliseconds, so 30000 seeks to 30 s
		// and the label reads 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		host.play(screen, 0);
		host.tap(screen, R.id.indicator_shuffle);
		// A tap on the shuffle indicator stores the mode name under PLAYLIST_MODE as well as
		// setting it on the player.
		assertEquals("SHUFFLE", pref(screen, "PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		host.tap(screen, R.id.indicator_repeat);
		host.tap(screen, R.id.indicator_repeat);
		// The second tap on the repeat indicator lands on ALL_TRACKS and announces it with a
		// toast.
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		host.menu(screen, R.id.shuffle_mode_off);
		host.menu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		// Single repeat chosen from the menu is stored as the ONE_TRACK enum name.
		assertEquals("ONE_TRACK", pref(screen, "REPEAT_MODE"));
	}

	@Test
	public void optionsMenuAndLongPressShareStopAndGoToTheCurrentTrack() {
		// Long-press share works before anything plays and gives the title without an address.
		host.longPress(screen, 0, "Share");
		assertEquals("Listening to Summit Chime", shared(screen));
		host.play(screen, 3);
		host.menu(screen, R.id.share);
		// Menu share of the playing live stream appends its address.
		assertEquals("Listening to Summit Radio " + SERVER + "live", shared(screen));
		host.menu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		host.menu(screen, R.id.stop);
		assertTrue(player.isStopped() && shown(screen, R.id.play));
	}

	@Test
	public void trackInfoOfAClipARemoteFileAndALiveStreamAndAFailureRemembered() throws Exception {
		// Each file descriptor, the bundled clip's included, maps to the data source "clip" so the
		// artist registered under it is found; the remote file's artist is registered by its URL
		// string.
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Summit Band");
		ShadowMediaMetadataRetriever.addMetadata(SERVER + "remote.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
		// Fields without registered metadata are left out: no album is registered here, so the
		// list holds only title, artist and description.
		assertEquals(List.of("Summit Chime", "Summit Band", "A short bundled clip"), host.trackInfo(screen, 0));
		assertEquals(List.of("Summit Download", "Loopback Band", "A file from the loopback server"), host.trackInfo(screen, 2));
		// The live stream's title is followed by the status page's stream name, and its listener
		// and bitrate figures come before the description.
		assertEquals(List.of("Summit Radio\n\nLoopback Live", "Online\nCurrent listeners: 3 (5 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbps", "A live stream from the loopback server"), host.trackInfo(screen, 3));
		// without the status page, the stream's own title and description
		host.close();
		assertEquals(List.of("Summit Radio", "A live stream from the loopback server"), host.trackInfo(screen, 3));
		// and the address that failed is not looked up again
		host.serve();
		assertEquals(List.of("Summit Radio", "A live stream from the loopback server"), host.trackInfo(screen, 3));
	}

	@Test
	public void setAsRingtoneThroughThePermissionSteps() {
		// Write-settings access is refused, so the alarm action starts with the confirmation
		// dialog.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		host.longPress(screen, 1, "Set as alarm");
		// the write-settings step first
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Here the settings screen is read as a plain started activity, and its result is
		// delivered with code 0; after that the screen asks for storage permission with request
		// code 3.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// then the storage permission
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Storage is mounted and the permission granted before the result is reported to the
		// screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The screen starts SetRingtoneService; the type extra 4 equals RingtoneManager.TYPE_ALARM
		// for the alarm action, and the folder extra is the screen's name.
		Intent set = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(4, set.getIntExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audio198052", set.getStringExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals("Summit Bell", ((AudioItem)set.getParcelableExtra(
				"com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM")).title);
		host.settle();
		host.longPress(screen, 3, "Set as notification sound");
		// The live row is refused for a notification sound with a toast.
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
	}
}
