package com.mivorio.dev540217.app696646;

/**
 * Tags read from a track (title, artist, album, year). Any field may be null when the track
 * carries no such tag.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
