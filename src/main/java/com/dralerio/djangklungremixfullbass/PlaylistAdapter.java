/*
 * Shows a Playlist as RecyclerView rows built from a layout the caller chooses. Each row shows its
 * item's title. Only the playlist's current index gets a mark, and that mark comes from the
 * playlist's playback state. Clicks and long presses are turned back into adapter positions and
 * passed to the two listeners the caller supplies. The playlist may be null, which gives no rows;
 * setPlaylist swaps it and redraws every row.
 */
package com.dralerio.djangklungremixfullbass;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the title, and a mark on the current track ("▶" playing, "❚❚" paused,
 * "•" otherwise). A click plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Returns null when no playlist is set instead of failing; otherwise the lookup is left to
     * Playlist.get.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A swap may change every row and the count, so the whole list is invalidated rather than
        // single items.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent without attaching lets the row XML's layout params apply while
        // RecyclerView adds the view itself.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.get(position);
        holder.title.setText(item != null ? item.title : "");
        // Starts blank for every row because holders are recycled; a row that once held the
        // current track would otherwise keep its mark.
        String status = "";
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.PlaybackState.Playing) {
                status = "\u25B6";
            } else if (playlist.state == AudioService.PlaybackState.Paused) {
                status = "\u275A\u275A";
            } else {
                status = "\u2022";
            }
        }
        holder.status.setText(status);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position now, not when it was bound, and
                    // NO_POSITION while the data is changing (for example just after setPlaylist),
                    // so such clicks are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onTrackClick(position);
                    }
                }
            });
            // A long press shows the context menu; the activity gets the chosen item in
            // onContextItemSelected.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        contextListener.onTrackContextMenu(menu, position);
                    }
                }
            });
        }
    }
}
