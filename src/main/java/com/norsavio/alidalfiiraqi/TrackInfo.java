package com.norsavio.alidalfiiraqi;

/**
 * A track's tags; a tag the file does not have is null.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	/**
	 * Kept as the tag's text, not parsed into a number.
	 */
	public String year;
}
