/*
 * Runs the Audio198050 screen on a shorter 480dp display, so rows are scrolled into view before
 * each long-press. It covers the list built from its arrays, the controls and the blinking time,
 * shuffle and repeat, the options menu without refresh, and sharing. It also covers track info for
 * a clip and for a stream, including a stream whose server has gone, and the ringtone permission
 * steps. Track info lookups run in the background, so awaitInfo polls the screen's
 * _showingTrackInfo flag and settles between checks.
 */
package com.norsavio.alidalfiiraqi;

import static com.norsavio.alidalfiiraqi.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
 * Screen 50's jobs from its launcher entry, where its path is its own: a list built straight from
 * its arrays, its controls and time blink, its menus, and its long-press actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp")
public class Audio198050Test {

	private AppHost host;
	private Audio198050 screen;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		screen = host.open(Audio198050.class);
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * The service is looked up on each call instead of being kept from setup.
	 */
	private AudioService player() {
		return host.service(AudioService.class);
	}

	// Its screen is short: the row is scrolled into view first
	private void longPress(int index, String entry) {
		// Scrolling and settling first binds the row, which may lie off view on a 480dp screen.
		list(screen).scrollToPosition(index);
		host.settle();
		host.longPress(screen, index, entry);
	}

	// The lookup runs in the background: waits for the info dialog it leads to
	private void awaitInfo() throws InterruptedException {
		// The loop runs at most 500 rounds of 10 ms, about five seconds, before the assertion
		// reports a lookup that never finished.
		for (int i = 0; i < 500 && !screen._showingTrackInfo; i++) {
			Thread.sleep(10);
			host.settle();
		}
		assertTrue(screen._showingTrackInfo);
	}

	@Test
	public void showsItsTracksFromItsArraysAndPlaysATappedRow() {
		assertEquals("Meadow", screen.getSupportActionBar().getTitle());
		// The screen's arrays supply four rows.
		assertEquals(4, list(screen).getAdapter().getItemCount());
		assertEquals("Meadow Bell", ((TextView)row(screen, 1).findViewById(R.id.row_title)).getText().toString());

		// Row 1 plays, its 1:35 is 95 seconds, and pause replaces play.
		host.play(screen, 1);
		assertTrue(player().isPlaying());
		assertEquals("Meadow Bell", player().getCurrentItem().title);
		assertEquals("Meadow Bell", text(screen, R.id.track_title));
		assertEquals("1:35", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsDriveThePlayerAndTheTimeBlinksWhilePaused() {
		// Play before any row is chosen starts the first track
		host.tap(screen, R.id.play);
		assertEquals("Meadow Chime", player().getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		host.tap(screen, R.id.next);
		assertEquals("Meadow Bell", player().getCurrentItem().title);
		host.tap(screen, R.id.prev);
		assertEquals("Meadow Chime", player().getCurrentItem().title);
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with 30000 ms and fromUser true, and the position is
		// read back as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player().getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));

		// the time stands still while playing and blinks while paused
		View time = screen.findViewById(R.id.time_current);
		// After 1.5 s of playing, three blink periods, the time is still visible.
		host.idleFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.tap(screen, R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, the time is hidden after 500 ms and shown again after another 500 ms.
		host.idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.tap(screen, R.id.play);
		assertTrue(player().isPlaying());
		// Once playback resumes, the time stays visible across another 1.5 s.
		host.idleFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		// Starting from OFF, the first repeat tap stores ONE_TRACK and the second sets ALL_TRACKS.
		host.tap(screen, R.id.indicator_repeat);
		assertEquals("ONE_TRACK", pref(screen, "REPEAT_MODE"));
		host.tap(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		host.tap(screen, R.id.indicator_shuffle);
		assertEquals("SHUFFLE", pref(screen, "PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

		host.menu(screen, R.id.shuffle_mode_off);
		// host.menu's result is asserted true for this item, and both modes reach the preferences
		// and the player.
		assertTrue(host.menu(screen, R.id.repeat_mode_off));
		assertEquals("SEQUENTIAL", pref(screen, "PLAYLIST_MODE"));
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
	}

	@Test
	public void optionsMenuSharesStopsAndHasNoRefresh() {
		host.play(screen, 2);
		assertTrue(host.menu(screen, R.id.share));
		// The expected URL is read from the screen's own string resource.
		assertEquals("Listening to Meadow Download " + screen.getString(R.string.Audio198050_remote_url), shared(screen));
		assertTrue(host.menu(screen, R.id.stop));
		assertTrue(player().isStopped());
		host.menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// its arrays need no expanding, so there is nothing to refresh
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void longPressSharesATrack() {
		longPress(0, "Share");
		// Row 0 is a bundled clip, which is shared with its title only and no URL.
		assertEquals("Listening to Meadow Chime", shared(screen));
	}

	@Test
	public void trackInfoShowsAClipsTags() throws Exception {
		long offset;
		try (AssetFileDescriptor clip = screen.getAssets().openFd("Audio198050/tone_a.wav")) {
			offset = clip.getStartOffset();
		}
		// The clip's descriptor becomes "clip@" plus its start offset, matching the key the artist
		// tag is planted under.
		DataSource.setFileDescriptorTransform((fd, start) -> "clip@" + start);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Meadow Band");
		longPress(0, "Track info");
		awaitInfo();
		AlertDialog info = (AlertDialog)ShadowDialog.getLatestDialog();
		// The artist comes from the planted tag. With no title tag, the title is the track's own.
		assertEquals("Meadow Band", ((TextView)info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Meadow Chime", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusAndRemembersAFailure() throws Exception {
		longPress(3, "Track info");
		awaitInfo();
		AlertDialog info = (AlertDialog)ShadowDialog.getLatestDialog();
		String status = ((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString();
		// The status text serves as the assertion message, so a mismatch shows what actually
		// arrived.
		assertTrue(status, status.contains("Current listeners: 3 (5 unique)") && status.contains("Bitrate: 128 kbps"));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();

		// the server gone: the track's own info shows and the URL is kept
		host.close();
		longPress(3, "Track info");
		awaitInfo();
		// _lastFailedTrackUrl holds the stream's URL resource string, and the status text is left
		// empty.
		assertEquals(screen.getString(R.string.Audio198050_stream_url), screen._lastFailedTrackUrl);
		assertEquals("", screen._trackInfoShoutcast);
		// asked again, it shows at once without a lookup
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		longPress(3, "Track info");
		// No task is started for the remembered URL, yet the dialog flag is set straight after the
		// long-press.
		assertNull(screen._trackInfoTask);
		assertTrue(screen._showingTrackInfo);
	}

	@Test
	public void ringtoneAfterTheWriteSettingsAndStorageSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With write-settings errored, the confirm dialog leads to the system settings screen.
		host.writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(0, "Set as ringtone");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		host.writeSettings(AppOpsManager.MODE_ALLOWED);
		// The result comes back under request code 50. With the op now allowed, the screen asks
		// for storage under request code 1.
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// The hand-off carries the screen's asset folder as an extra, and settling then lets a
		// default ringtone be set.
		Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
		assertEquals("Audio198050", set.getStringExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER"));
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

		// a live stream is refused with its message
		longPress(3, "Set as alarm");
		// The refusal text is the unable_to_set_live_stream string, filled in with the alarm_sound
		// name.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}
}
