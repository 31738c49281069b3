/*
 * A playback service built on AudioService that defines its own intent action names and turns each
 * incoming start command into a call on the base class's playback methods. onStartCommand matches
 * the intent's action against those names and calls the matching method, such as play, pause,
 * skip, stop, rewind, URL playback or a conditional pause or play. A null intent or an unknown
 * action does nothing. When the MediaPlayer reports it is prepared, onPrepared marks the state as
 * Playing, sets the notification text and starts the player. play restarts a sound that is already
 * playing from position zero before handing the intent to the base class.
 */
package com.mivorio.dev540217.app696646;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	/**
	 * Each action getter returns a package-qualified name that onStartCommand compares with the
	 * incoming intent's action, so any intent sent to this service must carry exactly one of these
	 * strings.
	 */
	@Override
    public final String getPauseAction() {
		return "com.mivorio.dev540217.app696646.soundboard.action.PAUSE";
    }

    @Override
    public final String getPlayAction() {
		return "com.mivorio.dev540217.app696646.soundboard.action.PLAY";
    }

    @Override
    public final String getRewindAction() {
		return "com.mivorio.dev540217.app696646.soundboard.action.REWIND";
    }

    @Override
    public final String getSkipAction() {
		return "com.mivorio.dev540217.app696646.soundboard.action.SKIP";
    }

    @Override
    public final String getStopAction() {
		return "com.mivorio.dev540217.app696646.soundboard.action.STOP";
    }

	@Override
    final int getPlayerType() {
		return 1;
	}

    @Override
    final int getSourceType() {
		return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is created for every bind request.
		return new ServiceBinder<>(this);
    }

    @Override
    protected final void onQueueChanged() {
    }

    @Override
    protected final void onReset() {
    }

    @Override
    protected final void onSeek(final String action, final long seekTime) {
    }

    @Override
    protected final void onTrackEnded() {
    }
    @Override
    protected final void onTrackError() {
    }

    /**
     * The state and notification text are set before startPlayer runs; for a track titled "Bell"
     * the text is "Bell (" plus the playing string resource plus ")".
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent no action runs, and the method still returns the restart mode.
        if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.mivorio.dev540217.app696646.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev540217.app696646.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev540217.app696646.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start command arrives.
		return START_NOT_STICKY;
    }

    @Override
    protected final void setSource(String url) {
    }

    @Override
    final void updateState() {
		// The switch to MEDIA happens only when source is non-null and source.request(3) returns
		// true; once playerType is MEDIA the first test fails, so request is not called again
		// here.
		if ((playerType != PlayerType.MEDIA) && 
				(source != null) && source.request(3)) {
			playerType = PlayerType.MEDIA;
		}
	}
	
	@Override
	final void play(Intent intent) {
		// Restart from the beginning if a sound is already playing
		if (playbackState == PlaybackState.Playing && controller != null &&
				controller.supports(PlayerControl.PlaybackCommand.SEEK_TO)) {
			controller.seekTo(0);
		}

		// super.play runs whether or not the seek happened, so a sound that is not playing, or a
		// controller that cannot seek, still starts normally.
		super.play(intent);
	}

}
