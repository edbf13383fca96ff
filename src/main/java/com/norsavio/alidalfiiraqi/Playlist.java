package com.norsavio.alidalfiiraqi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of a screen, in play order, with the current track and the repeat and shuffle
 * modes. Shuffling reorders the tracks themselves, so rows, indexes and play order stay one.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Why the player moves on: MANUAL for the user's next, AUTOMATIC at a track's end.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/**
	 * Entries that must be expanded are expanded by the screen's PlaylistManager.
	 */
	public enum ExpandMode { AUTOMATIC }

	/**
	 * Made lazily by initialize. reshuffle calls initialize first, so nextTrack's swap always
	 * finds it set.
	 */
	private static Random random;

	// Identity: "<asset folder>/<name>", e.g. "Audio198048/playlist_..."
	public final String id;
	public String title;
	public String creator;
	public String annotation;
	public String info;
	public String image;
	// Asset folder of the bundled clips
	public String folderPath;
	// Activity that shows this playlist
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	// The player's state as last seen by the screen showing this playlist
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		int slash = id == null ? -1 : id.indexOf('/');
		// The asset folder is the id up to its first slash, e.g. "a/b/c" gives "a". With no slash,
		// or one at the start, it is "".
		folderPath = slash > 0 ? id.substring(0, slash) : "";
	}

	/**
	 * Makes the shared state ready (the shuffle's random source); called before comparing or
	 * reordering playlists, which may come from a restored process.
	 */
	public static synchronized void initialize() {
		// Synchronized, so the playlists share a single Random.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Whether a screen's arrays hold an entry that must be expanded, so the screen's playlist
	 * comes through its PlaylistManager.
	 */
	public static boolean hasResourceTracks(Context context, int typesId, int filesId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesId);
		String[] files = res.getStringArray(filesId);
		for (int i = 0; i < files.length; i++) {
			// A types array shorter than the files array reads its missing entries as "".
			if (AudioItem.Source.fromType(at(types, i), files[i]) == AudioItem.Source.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	private static String at(String[] a, int i) {
		// Past the end or with no array the result is "", so shorter arrays never throw.
		return a != null && i < a.length ? a[i] : "";
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index out of range leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isTrackAt(int index) {
		// -1 never matches, even while there is no current track.
		return index >= 0 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url matches nothing.
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track: at a track's end repeat-one keeps it; past the last track
	 * repeat-all (or repeat-one, asked by hand) starts again, reshuffled under SHUFFLE, and with
	 * repeat off there is no next track. Returns whether there is a track to play.
	 */
	public boolean nextTrack(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only at a track's end does repeat-one keep the track. With no current track (-1), the
		// next line moves to index 0.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.OFF) {
			return false;
		}
		// currentIndex is cleared first so reshuffle does not pin the last track at the front. If
		// it still lands first, it is swapped with a random later slot, e.g. with 4 tracks slot 1,
		// 2 or 3. A single track stays as it is.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A new round: the track just played does not come first again
			AudioItem last = getCurrentItem();
			currentIndex = -1;
			reshuffle();
			// Compared by instance, not by isSameAs.
			if (items.size() > 1 && items.get(0) == last) {
				Collections.swap(items, 0, 1 + random.nextInt(items.size() - 1));
			}
		}
		currentIndex = 0;
		return true;
	}

	/**
	 * Moves to the previous track; before the first one repeat wraps to the last, otherwise the
	 * first track stays. Returns whether there is a track to play.
	 */
	public boolean previousTrack() {
		if (items.isEmpty()) {
			return false;
		}
		// Always true for a non-empty list. With repeat off, the first track, or no current track,
		// gives index 0.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * Puts the tracks in a new random order. The current track stays current and comes first,
	 * the others follow it.
	 */
	public void reshuffle() {
		initialize();
		AudioItem current = getCurrentItem();
		if (current != null) {
			// The current track is taken out before shuffling and put back first. Without a
			// current track the whole list is shuffled and the index stays -1.
			items.remove(currentIndex);
		}
		Collections.shuffle(items, random);
		if (current != null) {
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * Same identity: the same screen's playlist, whatever its tracks.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id is never the same, not even as itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean equalsPlaylist(Object other) {
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist)other)) {
			return false;
		}
		Playlist p = (Playlist)other;
		if (p.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(p.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Equal, and on the same track: nothing to reorder or move.
	 */
	public boolean isIdenticalTo(Playlist other) {
		// The same instance is identical even with a null id, which equalsPlaylist would reject.
		return other == this || (equalsPlaylist(other) && other.currentIndex == currentIndex);
	}

	private JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		// org.json drops a key put with a null value, so null fields are left out and read back as
		// null. playerState is not saved.
		o.put("id", id).put("title", title).put("creator", creator).put("annotation", annotation)
				.put("info", info).put("image", image).put("folderPath", folderPath)
				.put("ownerClassName", ownerClassName).put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
					.put("description", item.description).put("source", item.source.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
		}
		return o.put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject o) throws JSONException {
		Playlist p = new Playlist(o.optString("id", null), o.optString("title", null));
		p.creator = o.optString("creator", null);
		p.annotation = o.optString("annotation", null);
		p.info = o.optString("info", null);
		p.image = o.optString("image", null);
		// A file without folderPath keeps the one derived from the id.
		p.folderPath = o.optString("folderPath", p.folderPath);
		p.ownerClassName = o.optString("ownerClassName", null);
		// An unknown mode name throws IllegalArgumentException, which read turns into an
		// IOException.
		p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
		JSONArray tracks = o.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			// url and source are required for each track; a missing one throws JSONException.
			AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
					t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
			item.artist = t.optString("artist", null);
			item.album = t.optString("album", null);
			item.year = t.optString("year", null);
			p.items.add(item);
		}
		// Set after the tracks are added, so the saved index is checked against them. An index out
		// of range reads as -1.
		p.setCurrentIndex(o.optInt("currentIndex", -1));
		return p;
	}

	/**
	 * Screen side: a playlist straight from a screen's four track arrays.
	 */
	public static class Builder {

		// The playlist's id
		public String cacheKey;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context owner) {
			// The owner is the class of the context given, normally the screen building the
			// playlist.
			ownerClassName = owner.getClass().getName();
		}

		/**
		 * Adds a track per entry of the files array, with the title, description and type of
		 * the same index. Entries that must be expanded are left to the PlaylistManager.
		 */
		public Builder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				AudioItem.Source source = AudioItem.Source.fromType(at(types, i), files[i]);
				// Entries that must be expanded are skipped here, not fetched.
				if (source != AudioItem.Source.PLAYLIST) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
				}
			}
			return this;
		}

		public Playlist build() {
			// cacheKey becomes the id, so the asset folder comes from it too. The title stays
			// null.
			Playlist p = new Playlist(cacheKey, null);
			p.ownerClassName = ownerClassName;
			// A mode left null keeps the playlist's default.
			if (shuffleMode != null) {
				p.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				p.repeatMode = repeatMode;
			}
			p.items.addAll(items);
			return p;
		}
	}

	/**
	 * Manager side: turns a screen's four track arrays into a playlist, fetching each playlist
	 * file entry (M3U or PLS, from its URL) and taking its entries as tracks.
	 */
	public static class PlaylistExpander {

		public String creator;
		public String annotation;
		public String info;
		public String image;

		private final Playlist playlist;
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// pending is cleared before running is set, and getPlaylist gives null while either is
			// true.
			pending = false;
			running = true;
			try {
				// Cancellation is checked between entries; the entries added so far stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Source source = AudioItem.Source.fromType(at(types, i), files[i]);
					if (source == AudioItem.Source.PLAYLIST) {
						addEntries(files[i], at(titles, i), at(descriptions, i));
					} else {
						playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
					}
				}
			} catch (IOException e) {
				// One playlist file that cannot be fetched or read fails the whole expansion.
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private void addEntries(String url, String title, String description) throws IOException {
			HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
			// Held so cancel() can disconnect it from another thread and end a blocked read.
			connection = c;
			ArrayList<String> lines = new ArrayList<String>();
			try {
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				// Lines are trimmed, and blank lines dropped.
				for (String line; (line = in.readLine()) != null && !cancelled; ) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
				in.close();
			} finally {
				connection = null;
				c.disconnect();
			}
			// PLS is recognised by "[playlist]" on the first line, in any case; anything else is
			// read as M3U.
			if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
				// PLS: FileN, TitleN, LengthN (-1 for a live stream)
				Map<String, String> keys = new HashMap<String, String>();
				for (String line : lines) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						// Keys are lower-cased, so "File1" and "file1" are the same key.
						keys.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
					}
				}
				// Numbering stops at the first gap: with file1, file2 and file4 only two entries
				// are taken.
				for (int n = 1; keys.containsKey("file" + n); n++) {
					addEntry(url, keys.get("file" + n), keys.get("title" + n), keys.get("length" + n), title, description);
				}
			} else {
				// M3U: "#EXTINF:<seconds, -1 for a live stream>,<title>" before each location
				String length = null;
				String entryTitle = null;
				for (String line : lines) {
					if (line.toUpperCase().startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// 8 is the length of "#EXTINF:". For example "#EXTINF:-1,Radio" gives
						// length "-1" and title "Radio". With no comma the whole rest is the
						// length and there is no title.
						length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
						entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
					} else if (!line.startsWith("#")) {
						addEntry(url, line, entryTitle, length, title, description);
						// Cleared so the info applies only to the location that follows it.
						length = null;
						entryTitle = null;
					}
				}
			}
		}

		private void addEntry(String base, String location, String entryTitle, String length, String title, String description) throws IOException {
			boolean live = length != null && length.startsWith("-");
			AudioItem item = new AudioItem(new URL(new URL(base), location).toString(), title, description,
					live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE);
			// The entry's own title replaces the array's title. The split is at the first " - ",
			// and one at the very start is not split.
			if (entryTitle != null && entryTitle.length() > 0) {
				// "Artist - Title"
				int dash = entryTitle.indexOf(" - ");
				item.artist = dash > 0 ? entryTitle.substring(0, dash) : null;
				item.title = dash > 0 ? entryTitle.substring(dash + 3) : entryTitle;
			}
			playlist.items.add(item);
		}

		/**
		 * The expanded playlist, or null when the expansion failed, was cancelled or never ran.
		 */
		public Playlist getPlaylist() {
			if (pending || running || failed || cancelled) {
				return null;
			}
			// The header fields are copied at each call, so later changes to them show on the next
			// call.
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.info = info;
			playlist.image = image;
			return playlist;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			// The flag is set before disconnecting, so the loops that stop on it see it once the
			// blocked read ends.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist file in the app's files folder, with the time it was written.
	 */
	public static class PlaylistLoader {

		public enum StopReason { CANCELLED }

		// Set from another thread to stop a read
		public volatile StopReason stopReason;
		// When the file read was written, in ms since the epoch
		public long timestamp;

		private final Playlist playlist;
		private Playlist loaded;
		private volatile boolean reading;
		private volatile boolean writing;
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it cannot be
		 * read or is no playlist file; an empty file has failed.
		 */
		public void read(Context context, String filename) throws IOException {
			reading = true;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					// Reading ends at the end of the file or once cancelled. A cancelled read
					// parses nothing.
					for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				String text = bytes.toString("UTF-8").trim();
				// An empty or blank file is marked failed without an exception, and loaded stays
				// as it was.
				failed = text.length() == 0;
				if (!isCancelled() && !failed) {
					JSONObject data = new JSONObject(text);
					// The timestamp is required; a file without it is no playlist file.
					timestamp = data.getLong("timestamp");
					loaded = fromJson(data);
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file: " + filename, e);
			} finally {
				reading = false;
			}
		}

		public Playlist toPlaylist(Context context) {
			// null until a read succeeds.
			return loaded;
		}

		public void write(Context context, String filename) throws IOException {
			writing = true;
			try {
				// This needs the playlist given to the constructor. The timestamp is the time of
				// writing, and MODE_PRIVATE replaces any earlier file of that name.
				byte[] bytes = playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				writing = false;
			}
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}

		public boolean isCancelled() {
			return stopReason == StopReason.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}
	}
}
