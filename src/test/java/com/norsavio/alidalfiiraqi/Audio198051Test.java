package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

/**
 * Screen 51's jobs from its launcher entry, where its path is its own: its list straight from its
 * arrays, its helpers for the track info, its lookup failure remembered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio198051Test {

	private static final String SERVER = "http://127.0.0.1:18048/Audio198051/";

	private final AppHost host = new AppHost();
	private Audio198051 screen;
	private AudioService player;

	@Before
	public void open() throws Exception {
		host.serve();
		ComponentName entry = new ComponentName(host.app, Audio198051.class);
		assertTrue(host.launcherEntries().contains(entry));
		screen = host.<Audio198051>launch(entry).get();
		player = host.service(AudioService.class);
	}

	@After
	public void close() {
		host.close();
	}

	private RecyclerView list() {
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++) {
			titles.add(((TextView)list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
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

	private Menu optionsMenu() {
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row and picks the entry of its menu. */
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

	/** The info dialog's lines once the lookup, on its own thread, has come back. */
	private String trackInfo(int position) throws InterruptedException {
		screen.showingTrackInfo = false;
		longPress(position, "Track info");
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			host.settle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		StringBuilder lines = new StringBuilder();
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text}) {
			TextView line = (TextView)info.findViewById(id);
			if (line.getVisibility() == View.VISIBLE) {
				lines.append(line.getText()).append('|');
			}
		}
		// Robolectric prepares a dialog only when it creates it
		screen.removeDialog(2);
		return lines.toString();
	}

	private void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void listComesStraightFromItsArrays() {
		assertEquals("Valley", screen.getSupportActionBar().getTitle());
		assertEquals(List.of("Valley Chime", "Valley Bell", "Valley Download", "Valley Radio"), rows());
		// no entry to expand: its PlaylistManager is not asked and there is nothing to refresh
		assertEquals(PlaylistStatus.UNKNOWN, Audio198051_PlaylistManager.getStatus(screen));
		assertNull(optionsMenu().findItem(R.id.refresh));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void rowTapPlaysItAndTheControlsFollow() {
		play(1);
		assertEquals("Valley Bell", player.getCurrentItem().title);
		assertEquals("Valley Bell", text(R.id.track_title));
		assertEquals("1:35", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		tap(R.id.pause);
		assertTrue(player.isPaused() && shown(R.id.play));
		host.idleFor(500);
		assertFalse(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(player.isPlaying() && shown(R.id.time_current));
		tap(R.id.next);
		assertEquals("Valley Download", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Valley Bell", text(R.id.track_title));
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
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		screen.onPrepareOptionsMenu(optionsMenu());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuAndLongPressShareStopAndGoToTheCurrentTrack() {
		play(2);
		menu(R.id.share);
		assertEquals("Listening to Valley Download " + SERVER + "remote.wav", shared());
		menu(R.id.stop);
		assertTrue(player.isStopped() && shown(R.id.play));
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		longPress(1, "Share");
		assertEquals("Listening to Valley Bell", shared());
	}

	@Test
	public void trackInfoOfAClipAndALiveStreamAndAFailedLookupRemembered() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Valley Choir");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		assertEquals("Valley Chime|Valley Choir|Tones|", trackInfo(0));
		assertEquals("Valley Radio\n\nLoopback Live|Online\nCurrent listeners: 3 (5 unique)\nPeak listeners: 7\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbps|", trackInfo(3));
		host.close();
		assertEquals("Valley Radio|", trackInfo(3));
		assertEquals(SERVER + "live", screen.lastBadHtml);
		host.serve();
		// the address that failed is not looked up again
		assertEquals("Valley Radio|", trackInfo(3));
	}

	@Test
	public void setAsRingtoneThroughBothPermissionStepsAndALiveStreamRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(1, "Set as ringtone");
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
		longPress(3, "Set as alarm");
		assertEquals("A live stream cannot be set as alarm", ShadowToast.getTextOfLatestToast());
	}
}
