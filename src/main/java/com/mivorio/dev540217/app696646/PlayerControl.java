package com.mivorio.dev540217.app696646;

import android.media.MediaPlayer;

/**
 * The commands the service's player accepts for the track it has prepared.
 */
public class PlayerControl {
	public enum PlaybackCommand {
		SEEK_TO
	}

	private final MediaPlayer player;
	boolean prepared;

	PlayerControl(MediaPlayer player) {
		this.player = player;
	}

	/**
	 * SEEK_TO needs a prepared track of known length; a live stream reports none.
	 */
	public boolean supports(PlaybackCommand command) {
		return command == PlaybackCommand.SEEK_TO && prepared && player.getDuration() > 0;
	}

	public void seekTo(int position) {
		if (supports(PlaybackCommand.SEEK_TO))
			player.seekTo(position);
	}
}
