package com.norsavio.alidalfiiraqi;

/**
 * What a live stream's status page tells: whether the server is online, its listener counts, its
 * bitrate and the song now playing. empty() stands for no status at all.
 */
public class LoadedPlaylist {

	/**
	 * One shared instance for every empty(): all counts 0 and an empty title. Its fields are
	 * final, so sharing it cannot change it.
	 */
	private static final LoadedPlaylist EMPTY = new LoadedPlaylist(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	// 1 while the server has a source, 0 when it is offline
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Trimmed by the parser; it may hold commas.
	 */
	private final String title;

	LoadedPlaylist(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {

		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	public static LoadedPlaylist empty() {

		return EMPTY;
	}

	/**
	 * The song now playing; empty when the server names none.
	 */
	public String getTitle() {

		return title;
	}
}
