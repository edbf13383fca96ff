/*
 * Builds screen 48's playlist from its resource arrays and checks track kinds and parceling,
 * moving between tracks under each repeat mode, shuffling, and how playlists compare. Each test
 * builds fresh playlists with screen48(), so state set in one test does not reach another.
 */
package com.norsavio.alidalfiiraqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Playlist screen48() {
		Playlist.Builder b = new Playlist.Builder(app);
		b.cacheKey = "Audio198048/playlist";
		return b.withResources(app, R.array.Audio198048_track_files, R.array.Audio198048_track_titles,
				R.array.Audio198048_track_descriptions, R.array.Audio198048_track_types).build();
	}

	private static String urls(Playlist p) {
		// Joins the URLs in play order, each followed by a space, so two strings differ exactly
		// when the order does.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < p.size(); i++) {
			s.append(p.urlAt(i)).append(' ');
		}
		return s.toString();
	}

	@Test
	public void screenArraysGiveTheKindsOfTrack() {
		assertTrue(Playlist.hasResourceTracks(app, R.array.Audio198048_track_types, R.array.Audio198048_track_files));
		// Screen 50's arrays give no resource tracks, while screen 48's do.
		assertFalse(Playlist.hasResourceTracks(app, R.array.Audio198050_track_types, R.array.Audio198050_track_files));
		Playlist p = screen48();
		assertEquals("Audio198048", p.folderPath);
		assertEquals(4, p.size());
		// Of the four tracks, item 0 is a bundled asset, item 2 a downloadable remote file and
		// item 3 a remote live stream.
		assertTrue(p.getItem(0).isLocalAsset() && !p.getItem(0).isRemote() && !p.getItem(0).isDownloadable());
		assertTrue(p.getItem(2).isDownloadable() && !p.getItem(2).source.isLiveStream());
		assertTrue(p.getItem(3).isRemote() && p.getItem(3).source.isLiveStream());
		Parcel parcel = Parcel.obtain();
		p.getItem(3).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Writing item 3 to a parcel and reading it back gives the same track.
		assertTrue(AudioItem.isSameTrack(p.getItem(3), AudioItem.CREATOR.createFromParcel(parcel)));
		assertFalse(p.getItem(3).isSameAs(AudioItem.empty()));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = screen48();
		// From a new playlist, the first automatic advance lands on index 0.
		assertTrue(p.nextTrack(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(3);
		// With the default repeat mode the last track is the end: the advance fails and index 3
		// stays current.
		assertFalse(p.nextTrack(Playlist.AdvanceReason.AUTOMATIC));
		assertTrue(p.isTrackAt(3));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats on an automatic advance, but a manual one still moves on, wrapping
		// from 3 to 0.
		assertTrue(p.nextTrack(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(3, p.getCurrentIndex());
		assertTrue(p.nextTrack(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		// At index 0 with repeat off, previous stays put; with ALL_TRACKS it wraps to 3, and next
		// then wraps back to 0.
		p.previousTrack();
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previousTrack();
		assertEquals(3, p.getCurrentIndex());
		p.nextTrack(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndTheTracks() {
		Playlist p = screen48();
		Playlist other = screen48();
		String before = urls(p);
		p.setCurrentIndex(2);
		AudioItem current = p.getCurrentItem();
		for (int i = 0; i < 20; i++) {
			// Each reshuffle moves the current track to index 0 and keeps the same set of URLs.
			p.reshuffle();
			assertTrue(current.isSameAs(p.getCurrentItem()));
			assertEquals(0, p.indexOf(current));
		}
		Set<String> tracks = new HashSet<>();
		for (int i = 0; i < p.size(); i++) {
			tracks.add(p.urlAt(i));
		}
		// split drops the trailing empty string left by the final space.
		assertEquals(new HashSet<>(java.util.Arrays.asList(before.split(" "))), tracks);
		// A new round under shuffle and repeat-all does not start with the track just played
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		for (int i = 0; i < 20; i++) {
			p.setCurrentIndex(3);
			AudioItem last = p.getCurrentItem();
			assertTrue(p.nextTrack(Playlist.AdvanceReason.AUTOMATIC));
			// assertNotSame compares object identity: the first track of the new round is not the
			// one just played.
			assertNotSame(last, p.getCurrentItem());
		}
		assertTrue(p.isSamePlaylist(other));
		// isSamePlaylist ignores order, while equalsPlaylist fails exactly when shuffling changed
		// it.
		assertEquals(!urls(p).equals(before), !p.equalsPlaylist(other));
		Playlist copy = screen48();
		copy.setCurrentIndex(1);
		// equalsPlaylist ignores the current index and isIdenticalTo does not; once both are at 1,
		// they match.
		assertTrue(copy.equalsPlaylist(other) && !copy.isIdenticalTo(other));
		other.setCurrentIndex(1);
		assertTrue(copy.isIdenticalTo(other));
	}
}
