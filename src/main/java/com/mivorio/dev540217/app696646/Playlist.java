package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one section with the current position and the play modes. Screens build it with
 * PlaylistExpander; a section's PlaylistManager also expands it in the background and keeps it in
 * a file through PlaylistLoader.
 */
public class Playlist extends PlaylistMetadata {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL }

	public enum ExpandMode { AUTOMATIC }

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Assets sub-folder the asset tracks' uris are relative to. */
	public String folder;
	public String id;
	public String name;
	/** The activity the playlist belongs to. */
	public String className;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	private final List<AudioItem> items;
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * A section's playlist is expandable, that is kept through its PlaylistManager (loaded from its
	 * file, expanded from the arrays in the background and saved), when one of its tracks has the
	 * type "expandable". Such a track is an asset track; the other types are "asset", "file" and
	 * "stream" (AudioItem.Type.parse).
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if ("expandable".equals(types[i]))
				return true;
		}
		return false;
	}

	/**
	 * Called before a screen hands a new playlist to the service. Playlists keep no shared state,
	 * so there is nothing to prepare.
	 */
	public static void beginTransfer() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/** Moves to the next track without playing it; past the last one only ALL_TRACKS wraps. */
	public void advance(AdvanceReason reason) {
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = 0;
	}

	/** Goes back one track without playing it; before the first one only ALL_TRACKS wraps. */
	public void previous() {
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = items.size() - 1;
	}

	/** Reorders the tracks in place; the current index follows the current track. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** Same source playlist, that is the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public boolean isEqualTo(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a playlist from tracks and settings. A screen sets the key (playlistId, which also
	 * names the assets folder: "Audio218267/playlist_…" gives "Audio218267"), modes and class name
	 * and adds the tracks from its resource arrays; a manager starts from the id and name of a
	 * playlist, copies its metadata and adds the tracks from the arrays' contents.
	 */
	public static class PlaylistExpander extends PlaylistMetadata {
		public String playlistId;
		public String name;
		public String className;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** Screen side: the screen sets the fields itself. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** The four arrays are parallel: entry i of each describes track i. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			moveTo(PlaylistLoader.LoaderState.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
			moveTo(PlaylistLoader.LoaderState.PENDING);
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = playlistId;
			playlist.name = name;
			playlist.className = className;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			int slash = (playlistId != null) ? playlistId.indexOf('/') : -1;
			playlist.folder = (slash > 0) ? playlistId.substring(0, slash) : "";
			copyMetadataTo(playlist, null);
			moveTo(PlaylistLoader.LoaderState.FINISHED);
			return playlist;
		}

		/** May be called from another thread; addTracks stops at the next track. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		private void moveTo(PlaylistLoader.LoaderState next) {
			if (!isCancelled())
				state = next;
		}
	}

	/**
	 * Keeps a playlist in a JSON file in the app's files folder: the save time ("timestamp"), id,
	 * name, folder, class name, modes, metadata and tracks. Reading is two steps: load opens the
	 * file and reads the timestamp, getPlaylist then gives the playlist. Another thread may set
	 * state to CANCELLED (or PENDING_CANCEL); the loader then never changes it again.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, PENDING_CANCEL, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			moveTo(LoaderState.RUNNING);
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				moveTo(LoaderState.FINISHED);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the file load opened. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.className = json.optString("className", null);
				result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.readMetadata(json.getJSONObject("metadata"));
				return result;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			moveTo(LoaderState.RUNNING);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				JSONObject metadata = new JSONObject();
				playlist.copyMetadataTo(null, metadata);
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder).put("className", playlist.className)
						.put("expandMode", playlist.expandMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("metadata", metadata).put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				moveTo(LoaderState.FINISHED);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED || state == LoaderState.PENDING_CANCEL;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		private void moveTo(LoaderState next) {
			if (!isCancelled())
				state = next;
		}
	}
}
