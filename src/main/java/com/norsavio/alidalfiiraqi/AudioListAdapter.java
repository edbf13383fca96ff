/*
 * Turns a Playlist into RecyclerView rows, each showing a track's title, or its url when the title
 * is empty, and its description, hidden when empty. The row at the playlist's current index is
 * drawn in bold. Each RowHolder passes a tap or a context-menu request, with its adapter position,
 * to the two listeners given at construction. setPlaylist swaps the list and rebinds every row,
 * and with no playlist there are no rows.
 */
package com.norsavio.alidalfiiraqi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track of the playlist, built from the screen's row
 * layout, the current track's title in bold. A tap and a long press go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int listIndex);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int listIndex);
	}

	/**
	 * An inner class, so each holder reaches the adapter's listeners; the row view itself takes
	 * the click and context-menu callbacks.
	 */
	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
			// the data rebound, and it is passed on as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener,
							ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new list may differ in size and order, so every row is rebound.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Null for an index the playlist rejects, or when there is no playlist.
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = (item == null) ? "" : (item.title != null && item.title.length() > 0) ? item.title : item.url;
		holder.title.setText(title);
		// playlist is non-null here: with no playlist getItemCount is 0, so no row is bound.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		String description = (item == null) ? null : item.description;
		holder.description.setText(description);
		holder.description.setVisibility((description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
	}
}
