package com.mivorio.dev540217.app696646;

/**
 * The kind of player the service uses for a track.
 */
public enum PlayerType {
	STREAM, MEDIA
}
