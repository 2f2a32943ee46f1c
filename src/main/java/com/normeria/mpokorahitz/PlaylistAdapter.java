/*
 * Binds a Playlist to a RecyclerView: each row shows a track's title and description, and the row
 * at the current index gets the activated state and a tinted background. Click and context-menu
 * listeners read the holder's adapter position when they fire, so they follow rows that have
 * moved. A long press builds the screen's menu items first, then row actions chosen from the
 * track, its shared cache entry and the playlist's player state.
 */
package com.normeria.mpokorahitz;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout, with the current track
 * marked. A tap plays a row; a long press opens its context menu: the screen's items, then the
 * playing and caching actions that can act on that row (group id = action, item id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Adds the screen's own items to a row's context menu. */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
		}
	}

	/**
	 * Packed as ARGB; the 0x40 alpha lets the row text show through the tint.
	 */
	private static final int MARKED_ROW_COLOR = 0x403F51B5;

	private final Context context;
	private final ContextMenuListener menuListener;
	private final TrackClickListener clickListener;
	private final int rowLayout;
	/**
	 * When null there are no rows: getItemCount and getItemAt check for it, and RecyclerView binds
	 * only counted rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener menuListener, TrackClickListener clickListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.menuListener = menuListener;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at a position, or null when there is no such row. */
	public AudioItem getItemAt(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at click time rather than bind time so it follows moved rows; it is
				// RecyclerView.NO_POSITION (-1) while an update is pending.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				int position = holder.getAdapterPosition();
				menuListener.onCreateContextMenu(menu, position);
				// Row actions come after the screen's items; a position without a track adds none.
				addRowActions(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Uses the current index only, so a stopped current track is still marked, unlike
		// isActiveItem.
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setActivated(current);
		holder.itemView.setBackgroundColor(current ? MARKED_ROW_COLOR : Color.TRANSPARENT);
	}

	/** Adds the actions the screen handles in onContextItemSelected, each where it can act. */
	private void addRowActions(ContextMenu menu, int position) {
		AudioItem item = getItemAt(position);
		if (item == null) {
			return;
		}
		// Without a cache map an empty entry is used (state NONE, not persistent, progress 0), so
		// a non-asset track then gets Stream and no Delete or Reset unless active.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
		boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
		boolean active = playlist.isActiveItem(position);
		// A QUEUED or DOWNLOADING entry gets Cancel instead of the two download actions.
		if (item.isDownloadable() && !item.source.isLive() && !cached.persistent && !downloading) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// Exactly one of Play (asset or cached file) and Stream is added.
		if (item.isAsset() || cached.persistent) {
			menu.add(15, position, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_stream);
		}
		if (active && playlist.playerState == AudioService.PlayerState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (active) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (active || cached.progress > 0) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
		}
		if (cached.persistent) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}
}
