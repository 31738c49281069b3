package com.mivorio.dev540217.app696646;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The descriptive fields a playlist manager copies from a playlist to its expander, shared by
 * Playlist and Playlist.PlaylistExpander. Each manager uses its own four; all are plain text and
 * travel together: copied by build() and written to and read from the playlist file.
 */
public class PlaylistMetadata {
	public String album, annotation, artist, artwork, artworkUrl, audioFileExtension, authenticated,
			author, autoPlay, baseUrl, channelArtworkUrl, continuousPlay, copyright, count, created,
			createdAt, createdTime, creator, description, extension, extras, flags, image,
			imageFileExtension, imageUrl, includeFileExtension, info, introTrack, lastModified, link,
			loadTime, maxAgeMillis, mode, modified, option1, option2, option3, option4, options, owner, player,
			prefix, repeat, repeatEnabled, revisionId, settings, shuffle, shuffleEnabled, sortOrder,
			source, sourceA, sourceB, sourceC, sourceD, sourceCount, sourceDate, sourceFlag, sourceName,
			sourceSize, sourceUrl, staleWhenUnknownAge, timestamp, title, trackType, useMd5ForPlaylistId,
			version;

	/** Copies the metadata to other or, when other is null, puts it into json. */
	void copyMetadataTo(PlaylistMetadata other, JSONObject json) {
		try {
			for (Field field : PlaylistMetadata.class.getFields()) {
				if (other != null)
					field.set(other, field.get(this));
				else
					json.put(field.getName(), field.get(this));
			}
		} catch (IllegalAccessException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	void readMetadata(JSONObject json) {
		try {
			for (Field field : PlaylistMetadata.class.getFields())
				field.set(this, json.optString(field.getName(), null));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
