/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent picks the public
 * folder from the ringtone type and fills the media-store row. From Android Q on, it inserts the
 * row first and writes the track through it; before Q, it copies the track to a file and then
 * registers that file. openTrack reads the source and copy streams it into the target. Any
 * IOException or RuntimeException along the way ends in the ERROR broadcast.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public ringtones, notifications or alarms folder, registers the copy
 * with the media store and makes it the default sound of the given RingtoneManager type (1, 2 or
 * 4). Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.mivorio.dev540217.app696646.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem track = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			// Type 2 gives the notifications folder, 4 the alarms folder and any other value the
			// ringtones folder.
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The copy keeps the track's file name: uri "sounds/bell.mp3" gives "bell.mp3".
			String name = new File(track.uri).getName();
			ContentValues values = new ContentValues();
			// A null or empty title falls back to that file name.
			values.put(MediaStore.MediaColumns.TITLE, (track.title != null && track.title.length() > 0) ? track.title : name);
			// For types 1, 2 and 4 exactly one flag is true; for any other type all three are
			// false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store owns the file: it is written through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row has to exist first, because its uri is the only place this branch can
				// write the file to.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("The media store refused " + name);
				InputStream in = openTrack(track, folder);
				try {
					// copy closes both streams itself; this finally still closes the input if
					// openOutputStream throws before copy runs.
					copy(in, getContentResolver().openOutputStream(uri));
				} finally {
					in.close();
				}
			} else {
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// A missing folder is created; if mkdirs fails and the folder is still absent, the
				// service broadcasts ERROR.
				if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
					throw new IOException("Cannot create " + target.getParent());
				InputStream in = openTrack(track, folder);
				try {
					// FileOutputStream replaces any earlier file of the same name in that folder.
					copy(in, new FileOutputStream(target));
				} finally {
					in.close();
				}
				// DATA tells the store where the finished copy lies, so the row is inserted only
				// after the copy succeeds.
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				// getContentUriForPath picks the audio table that matches the file's path.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
				if (uri == null)
					throw new IOException("The media store refused " + target);
			}
			// Both branches reach this line only with a non-null uri.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
		} catch (IOException | RuntimeException e) {
			// Neither broadcast carries details, and setPackage keeps both inside this app.
			sendBroadcast(new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
		}
	}

	/** Assets are opened through the playlist's folder; any other track is read by location. */
	private InputStream openTrack(AudioItem track, String folder) throws IOException {
		// An asset uri is relative to the folder: folder "Audio218267" and uri "a.mp3" open
		// "Audio218267/a.mp3". A null or empty folder opens the uri as it stands.
		return track.isAsset()
				? getAssets().open((folder == null || folder.length() == 0) ? track.uri : folder + "/" + track.uri)
				: new FileInputStream(track.uri);
	}

	/**
	 * Reads in 8192-byte chunks until read returns -1; both streams are closed even when reading
	 * or writing fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			in.close();
			out.close();
		}
	}
}
