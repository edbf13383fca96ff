package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
		for (ComponentName entry : host.launcherEntries()) {
			if (entry.getClassName().equals(Audio198050.class.getName())) {
				screen = host.<Audio198050>launch(entry).get();
			}
		}
	}

	@After
	public void close() {
		host.close();
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		host.settle();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	// Long-presses the row and picks the entry of the context menu the screen built for it
	private void longPress(int index, int title) {
		row(index).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (screen.getString(title).equals(((MenuItem)menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		host.settle();
	}

	// The lookup runs in the background: waits for the info dialog it leads to
	private void awaitInfo() throws InterruptedException {
		for (int i = 0; i < 500 && !screen._showingTrackInfo; i++) {
			Thread.sleep(10);
			host.settle();
		}
		assertTrue(screen._showingTrackInfo);
	}

	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsItsTracksFromItsArraysAndPlaysATappedRow() {
		assertEquals("Meadow", screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Meadow Bell", ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());

		row(1).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Meadow Bell", player().getCurrentItem().title);
		assertEquals("Meadow Bell", text(R.id.track_title));
		assertEquals("1:35", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsDriveThePlayerAndTheTimeBlinksWhilePlaying() {
		row(0).performClick();
		host.settle();
		click(R.id.next);
		assertEquals("Meadow Bell", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Meadow Chime", player().getCurrentItem().title);
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, player().getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		// 50's own blinker: it runs while playing and stops on pause
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		host.idleFor(500);
		assertNotEquals(before, time.getVisibility());
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		before = time.getVisibility();
		host.idleFor(1500);
		assertEquals(before, time.getVisibility());
		click(R.id.play);
		assertTrue(player().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		SharedPreferences prefs = screen.getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", Context.MODE_PRIVATE);
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
	}

	@Test
	public void optionsMenuSharesStopsAndHasNoRefresh() {
		row(2).performClick();
		host.settle();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Meadow Download " + screen.getString(R.string.Audio198050_remote_url), sharedText());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.settle();
		assertTrue(player().isStopped());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// its arrays need no expanding, so there is nothing to refresh
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void longPressSharesATrack() {
		longPress(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Meadow Chime", sharedText());
	}

	@Test
	public void trackInfoShowsAClipsTags() throws Exception {
		long offset;
		try (AssetFileDescriptor clip = screen.getAssets().openFd("Audio198050/tone_a.wav")) {
			offset = clip.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, start) -> "clip@" + start);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Meadow Band");
		longPress(0, R.string.audio_context_menu_track_info);
		awaitInfo();
		AlertDialog info = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Meadow Band", ((TextView)info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Meadow Chime", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusAndRemembersAFailure() throws Exception {
		host.serve();
		longPress(3, R.string.audio_context_menu_track_info);
		awaitInfo();
		AlertDialog info = (AlertDialog)ShadowDialog.getLatestDialog();
		String status = ((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains("Current listeners: 3 (5 unique)") && status.contains("Bitrate: 128 kbps"));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();

		// the server gone: the track's own info shows and the URL is kept
		host.close();
		longPress(3, R.string.audio_context_menu_track_info);
		awaitInfo();
		assertEquals(screen.getString(R.string.Audio198050_stream_url), screen._lastFailedTrackUrl);
		assertEquals("", screen._trackInfoShoutcast);
		// asked again, it shows at once without a lookup
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		longPress(3, R.string.audio_context_menu_track_info);
		assertNull(screen._trackInfoTask);
		assertTrue(screen._showingTrackInfo);
	}

	@Test
	public void ringtoneAfterTheWriteSettingsAndStorageSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(0, R.string.audio_context_menu_ringtone);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
		assertEquals("Audio198050", set.getStringExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER"));
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

		// a live stream is refused with its message
		longPress(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}
}
