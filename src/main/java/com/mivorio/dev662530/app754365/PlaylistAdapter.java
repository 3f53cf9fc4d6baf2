/*
 * Binds a Playlist's items to RecyclerView rows inflated from a layout chosen by the caller. Rows
 * at the playlist's current index get a visible bar and the activated state. Each TrackHolder
 * sends its row's clicks and context-menu creation to the adapter's two listeners as the holder's
 * adapter position, and the listeners can turn that position into an item through getItem. When
 * the playlist is swapped or changed in place, setPlaylist rebinds every row.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row (of the layout it is given) a track, with a bar on
 * the current track. A click and a long press on a row go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0, so no rows are
     * bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or the same one changed). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also re-reads isCurrentIndex, so the bar moves when only the current
        // track changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, which is 0 while playlist is null,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.currentBar.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Setting activated as well as the bar lets a state-list background in the row layout
        // style the current row.
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentBar;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            currentBar = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and the listener receives that value unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is filled by the listener, which receives the same adapter position a click
            // would give.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
