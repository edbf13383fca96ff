/*
 * Checks the Audio198049 screen, whose list comes directly from its arrays. It covers the rows and
 * the absent refresh item, the controls and seek, and the shuffle and repeat preferences. It also
 * covers the options and long-press menus, track info for a bundled clip and for a stream, and the
 * hand-off to the ringtone service after both permission steps. Each test opens the screen and
 * finds the AudioService through a new AppHost, which is closed afterwards.
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

/** Screen 49's jobs from its launcher entry: its own list, names and hand-offs; the shared parts have their own tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio198049Test {

	/**
	 * The URL of the Harbour Download row, which shared texts are expected to contain verbatim.
	 */
	private static final String REMOTE = "http://127.0.0.1:18048/Audio198049/remote.wav";

	private final AppHost host = new AppHost();
	private Audio198049 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		screen = host.open(Audio198049.class);
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void listComesStraightFromItsArrays() {
		assertEquals("Harbour", screen.getSupportActionBar().getTitle());
		assertEquals(List.of("Harbour Chime", "Harbour Bell", "Harbour Download", "Harbour Radio"), rows(screen));
		// nothing to expand: its PlaylistManager is never asked, and there is nothing to refresh
		assertEquals(PlaylistStatus.UNKNOWN, Audio198049_PlaylistManager.readStatus(screen));
		assertNull(optionsMenu(screen).findItem(R.id.refresh));
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		// Before anything plays, the seek bar starts out disabled.
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void rowTapPlaysItsTrack() {
		host.play(screen, 1);
		assertEquals("Harbour Bell", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertEquals("Harbour Bell", text(screen, R.id.track_title));
		// The total time of 1:35 is the 95 second length of the second track.
		assertEquals("1:35", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		// Playing row 0 first gives the pause tap something to pause.
		host.play(screen, 0);
		host.tap(screen, R.id.pause);
		assertTrue(player.isPaused() && shown(screen, R.id.play));
		// Half a second into the pause, the blink has hidden the time.
		host.idleFor(500);
		assertFalse(shown(screen, R.id.time_current));
		host.tap(screen, R.id.play);
		assertTrue(player.isPlaying() && shown(screen, R.id.pause) && shown(screen, R.id.time_current));
		host.tap(screen, R.id.next);
		assertEquals("Harbour Bell", text(screen, R.id.track_title));
		host.tap(screen, R.id.prev);
		assertEquals("Harbour Chime", text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true seeks the player to 30000 ms, which the label
		// shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatKeptInPreferences() {
		host.play(screen, 0);
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref(screen, "PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		// Two taps starting from OFF pass through ONE_TRACK and land on ALL_TRACKS, whose toast is
		// checked.
		host.tap(screen, R.id.indicator_repeat);
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The menu overrides both modes, and the preferences store them under their enum names.
		host.menu(screen, R.id.repeat_mode_single);
		host.menu(screen, R.id.shuffle_mode_off);
		assertEquals("ONE_TRACK", pref(screen, "REPEAT_MODE"));
		assertEquals("SEQUENTIAL", pref(screen, "PLAYLIST_MODE"));
		// It is called by hand so the check marks reflect the modes just chosen.
		screen.onPrepareOptionsMenu(optionsMenu(screen));
		assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
		host.play(screen, 2);
		host.menu(screen, R.id.share);
		// The shared text is the title followed by the remote URL, as on screen 48.
		assertEquals("Listening to Harbour Download " + REMOTE, shared(screen));
		host.menu(screen, R.id.stop);
		assertTrue(player.isStopped() && shown(screen, R.id.play));
		// After stop there is no current track to go to.
		host.menu(screen, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAClipFromItsAssetFolderAndOfItsStream() throws Exception {
		// The asset descriptor becomes "asset@" plus its start offset, which is the same key the
		// title tag is planted under.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String clip = "asset@" + screen.getAssets().openFd("Audio198049/tone_a.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip), MediaMetadataRetriever.METADATA_KEY_TITLE, "Foghorn");
		// Only a title tag is planted, so the list holds that title and the clip's description.
		assertEquals(List.of("Foghorn", "A short bundled clip"), host.trackInfo(screen, 0));
		List<String> stream = host.trackInfo(screen, 3);
		// The first text of the stream joins its title and a second name, and the second text
		// opens with the server status.
		assertEquals("Harbour Radio\n\nLoopback Live", stream.get(0));
		assertTrue(stream.get(1).startsWith("Online\nCurrent listeners: 3 (5 unique)"));
	}

	@Test
	public void ringtoneHandedOffAfterThePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_IGNORED also counts as refused here, so the confirm dialog appears.
		host.writeSettings(AppOpsManager.MODE_IGNORED);
		host.longPress(screen, 1, "Set as ringtone");
		// write-settings first: the confirm dialog leads to the system's settings screen
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		// With the op allowed when the result arrives, the screen moves on to the storage request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// then storage
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is made on the application before the callback, so the granted state agrees
		// with the result array.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{PackageManager.PERMISSION_GRANTED});
		// Peeking leaves the service start queued. The extra names the screen's asset folder, and
		// after settling a default ringtone exists.
		Intent handOff = shadowOf(host.app).peekNextStartedService();
		assertEquals("Audio198049", handOff.getStringExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER"));
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		// a live stream is refused with its message
		host.longPress(screen, 3, "Set as alarm");
		assertEquals("A live stream cannot be set as alarm", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressSharesATrack() {
		host.longPress(screen, 2, "Share");
		assertEquals("Listening to Harbour Download " + REMOTE, shared(screen));
	}
}
