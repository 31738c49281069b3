/*
 * Binds the tracks of the Playlist held now to RecyclerView rows; getItemCount and getItem read
 * that playlist, and setPlaylist swaps it and redraws. Each TrackHolder looks up its three views
 * once and registers itself for taps and context menus, which it forwards by adapter position to
 * the two listeners passed in.
 */
package com.mivorio.dev540217.app696646;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the given row layout. A tap reports the row to the click
 * listener; a long press opens a context menu that the menu listener fills. The current track's
 * row carries the playing marker.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Every row is redrawn because the new playlist may differ from the old one in length, order
	 * and current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at index, or null when index is outside the playlist. */
	public AudioItem getItem(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list instead of failing.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
		// the layout params.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// getItem gives null only outside the playlist, and RecyclerView binds positions below
		// getItemCount.
		AudioItem track = getItem(position);
		String title = track.title;
		// A null or empty title shows the uri instead: title "" with uri "a.mp3" shows "a.mp3".
		if (title == null || title.length() == 0)
			title = track.uri;
		holder.title.setText(title);
		holder.description.setText(track.description);
		// INVISIBLE keeps the marker's space so every row lines up; the marker moves only when
		// rows are rebound.
		holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View marker;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			marker = row.findViewById(R.id.row_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// NO_POSITION appears while a row is being removed or not yet laid out; the tap is
			// then dropped instead of passing -1.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION)
				clickListener.onTrackClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Same guard as onClick: a row without a position gets no menu items.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION)
				menuListener.onCreateTrackContextMenu(menu, position);
		}
	}
}
