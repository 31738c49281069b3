package com.mivorio.dev540217.app696646;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind with the START action, hand over
 * their playlist through the binder and send the actions the getters return; the service answers
 * with broadcasts, and shows the now-playing text in a notification until it stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev540217.app696646.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev540217.app696646.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.mivorio.dev540217.app696646.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev540217.app696646.extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev540217.app696646.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.broadcast.ERROR";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	static final int SOURCE_FILE = 2;
	static final int SOURCE_URL = 3;

	/**
	 * Where a track that is not an asset is read from: a local file or a network address.
	 */
	static class Source {
		final int type;

		Source(int type) {
			this.type = type;
		}

		/** Whether the source is of the given type (SOURCE_FILE or SOURCE_URL). */
		boolean request(int type) {
			return this.type == type;
		}
	}

	PlaybackState playbackState = PlaybackState.Stopped;
	PlayerType playerType = PlayerType.STREAM;
	Source source;
	PlayerControl controller;
	/** Set by the screens before a new playlist; the service starts every track from its beginning. */
	public int startIndex;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoPlay;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (!isStopped())
			stop();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.mivorio.dev540217.app696646.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev540217.app696646.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev540217.app696646.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.mivorio.dev540217.app696646.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.mivorio.dev540217.app696646.audio.action.REWIND";
	}

	/** The code of playerType (its ordinal: STREAM 0, MEDIA 1), sent as PLAYER_TYPE. */
	int getPlayerType() {
		return playerType.ordinal();
	}

	/** The type of the current track's source; 0 for an asset, which has none. */
	int getSourceType() {
		return (source != null) ? source.type : 0;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** A track that is playing goes on. */
	public void setPlaylist(Playlist playlist) {
		if (playlist == this.playlist)
			return;
		this.playlist = playlist;
		onQueueChanged();
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Whether a prepared track is playing or paused. */
	public boolean hasTrack() {
		return isPlaying() || isPaused();
	}

	public boolean isStreaming() {
		return !isStopped() && getSourceType() == SOURCE_URL;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (controller != null && controller.supports(PlayerControl.PlaybackCommand.SEEK_TO)) {
			controller.seekTo(position);
			// The hook gets the action of the broadcast that announces the seek.
			onSeek(BROADCAST_POSITION_CHANGED, position);
			sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The playlist's mode; the service's own while it has no playlist. */
	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** Shuffling reorders the playlist itself, so the service plays it in order. */
	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at TRACK_INDEX, or at the playlist's current index without one. The track the
	 * service already has goes on: a paused one resumes, a playing or preparing one is left alone.
	 */
	void play(Intent intent) {
		if (playlist == null)
			return;
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index))
			return;
		if (!isStopped() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			if (isPaused()) {
				setPlaybackState(PlaybackState.Playing);
				startPlayer();
			}
			return;
		}
		startTrack(index);
	}

	/** Plays the playlist's track with the intent's location (its data). */
	void playUrl(Intent intent) {
		int index = (playlist != null) ? playlist.indexOfUri(intent.getDataString()) : -1;
		if (playlist != null && playlist.isValidIndex(index))
			startTrack(index);
	}

	/** Pauses a playing track; with toggle, a paused one plays on. */
	void pause(boolean toggle) {
		if (isPlaying()) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
		} else if (toggle && isPaused()) {
			setPlaybackState(PlaybackState.Playing);
			startPlayer();
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (isPaused())
			play(intent);
	}

	/** The next track, wrapping to the first. */
	void skip() {
		if (playlist != null && playlist.size() > 0)
			startTrack((playlist.getCurrentIndex() + 1) % playlist.size());
	}

	/** The previous track; the first one starts again. */
	void rewind() {
		if (playlist != null && playlist.size() > 0)
			startTrack(Math.max(playlist.getCurrentIndex() - 1, 0));
	}

	void stop() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
	}

	/** Sends STATE_CHANGED, and shows the notification unless stopped. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		updateNotification();
		sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, getPlayerType())
				.putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	/** The now-playing text: shown in the notification and sent as NOW_PLAYING_TEXT_CHANGED. */
	void setNotificationText(String text) {
		nowPlayingText = text;
		updateNotification();
		sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	/** The current track's title, or its location when it has none. */
	String getTrackTitle() {
		if (currentItem == null)
			return "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/** Starts the prepared player. */
	void startPlayer() {
		controller.prepared = true;
		player.start();
	}

	/** Takes the player type from the preferences for each new track. */
	void updateState() {
		playerType = PodcastPreferences.getPlayerType(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		startPlayer();
	}

	/** The next track by the repeat mode: OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onTrackEnded();
		if (playlist == null) {
			stop();
			return;
		}
		int index = playlist.getCurrentIndex();
		Playlist.RepeatMode mode = getRepeatMode();
		if (mode == Playlist.RepeatMode.ALL_TRACKS && playlist.size() > 0)
			index = (index + 1) % playlist.size();
		else if (mode != Playlist.RepeatMode.ONE_TRACK)
			index++;
		if (playlist.isValidIndex(index))
			startTrack(index);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onTrackError();
		stopWithError();
		return true;
	}

	protected void onQueueChanged() {
	}

	protected void onReset() {
	}

	protected void onSeek(String action, long seekTime) {
	}

	protected void onTrackEnded() {
	}

	protected void onTrackError() {
	}

	protected void setSource(String url) {
		source = new Source(URLUtil.isNetworkUrl(url) ? SOURCE_URL : SOURCE_FILE);
	}

	/**
	 * Announces the track as Preparing and prepares it: an asset from the playlist's folder, any
	 * other track from its location.
	 */
	private void startTrack(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		source = null;
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		setNotificationText(getTrackTitle());
		setPlaybackState(PlaybackState.Preparing);
		player = new MediaPlayer();
		controller = new PlayerControl(player);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				setSource(currentItem.uri);
				player.setDataSource(currentItem.uri);
			}
			updateState();
			player.prepareAsync();
		} catch (IOException e) {
			onTrackError();
			stopWithError();
		}
	}

	/** Stops, then sends ERROR naming the track. */
	private void stopWithError() {
		String message = getString(R.string.audio_error, getTrackTitle());
		stop();
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			controller = null;
			onReset();
		}
	}

	private void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (isStopped()) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.build());
	}

	private Intent newBroadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}
}
