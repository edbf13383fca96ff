package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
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

	private static final String SERVER = "http://127.0.0.1:18048/Audio198052/";

	private final AppHost host = new AppHost();
	private Audio198052 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host.serve();
		ComponentName entry = new ComponentName(host.app, Audio198052.class);
		assertTrue(host.launcherEntries().contains(entry));
		screen = host.<Audio198052>launch(entry).get();
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		host.close();
		DataSource.reset();
	}

	private RecyclerView list() {
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void play(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	// Long-presses the row and picks the entry from its context menu
	private void longPress(int position, String entry) {
		list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (entry.equals(((MenuItem)menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		host.settle();
	}

	private String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String pref(String key) {
		return screen.getSharedPreferences("com.norsavio.alidalfiiraqi.AudioActivity", 0).getString(key, null);
	}

	// The info dialog once the lookup has come back: its visible lines
	private String trackInfo() throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 300 && !(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()); i++) {
			Thread.sleep(10);
			host.settle();
			dialog = ShadowDialog.getLatestDialog();
		}
		StringBuilder lines = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView line = (TextView)dialog.findViewById(id);
			if (line.getVisibility() == View.VISIBLE) {
				lines.append(line.getText()).append('|');
			}
		}
		((android.support.v7.app.AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it, a device each time it shows
		screen.removeDialog(2);
		host.settle();
		return lines.toString();
	}

	@Test
	public void opensWithTheTracksOfItsArrays() {
		assertEquals("Summit", screen.getSupportActionBar().getTitle());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++) {
			titles.add(((TextView)list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(List.of("Summit Chime", "Summit Bell", "Summit Download", "Summit Radio"), titles);
		// nothing to expand, so no refresh
		assertNull(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void rowTapPlaysAndTheControlsWork() {
		play(1);
		assertEquals("Summit Bell", player.getCurrentItem().title);
		assertEquals("Summit Bell", text(R.id.track_title));
		assertEquals("1:35", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		tap(R.id.pause);
		assertTrue(player.isPaused() && shown(R.id.play));
		host.idleFor(500);
		assertFalse(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(player.isPlaying() && shown(R.id.time_current));
		tap(R.id.next);
		assertEquals("Summit Download", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Summit Bell", text(R.id.track_title));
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
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
	}

	@Test
	public void optionsMenuAndLongPressShareStopAndGoToTheCurrentTrack() {
		longPress(0, "Share");
		assertEquals("Listening to Summit Chime", shared());
		play(3);
		menu(R.id.share);
		assertEquals("Listening to Summit Radio " + SERVER + "live", shared());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		menu(R.id.stop);
		assertTrue(player.isStopped() && shown(R.id.play));
	}

	@Test
	public void trackInfoOfAClipARemoteFileAndALiveStreamAndAFailureRemembered() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Summit Band");
		ShadowMediaMetadataRetriever.addMetadata(SERVER + "remote.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
		longPress(0, "Track info");
		assertEquals("Summit Chime|Summit Band|A short bundled clip|", trackInfo());
		longPress(2, "Track info");
		assertEquals("Summit Download|Loopback Band|A file from the loopback server|", trackInfo());
		longPress(3, "Track info");
		assertEquals("Summit Radio\n\nLoopback Live|Online\nCurrent listeners: 3 (5 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbps|A live stream from the loopback server|", trackInfo());
		// without the status page, the stream's own title and description
		host.close();
		longPress(3, "Track info");
		assertEquals("Summit Radio|A live stream from the loopback server|", trackInfo());
		// and the address that failed is not looked up again
		host.serve();
		longPress(3, "Track info");
		assertEquals("Summit Radio|A live stream from the loopback server|", trackInfo());
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneThroughThePermissionSteps() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(1, "Set as alarm");
		// the write-settings step first
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// then the storage permission
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(4, set.getIntExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audio198052", set.getStringExtra("com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals("Summit Bell", ((AudioItem)set.getParcelableExtra(
				"com.norsavio.alidalfiiraqi.SetRingtoneService.AUDIO_ITEM")).title);
		host.settle();
		longPress(3, "Set as notification sound");
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
	}
}
