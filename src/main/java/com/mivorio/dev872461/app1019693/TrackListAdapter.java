/*
 * Binds each track of a Playlist to a row inflated from the given layout, showing its title and
 * description and a state label that only the row at the playlist's current index shows.
 * setPlaylist swaps the list and redraws every row; with a null playlist the list is empty and
 * getItem returns null. Each RowHolder sends taps and context-menu creation to the two listeners
 * with its adapter position, so the listeners look up the track themselves, for example through
 * getItem.
 */
package com.mivorio.dev872461.app1019693;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track with its title and description; the current track is marked with
 * its play state. A tap reports the row to the click listener and a long press opens the context
 * menu that the menu listener builds.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Gets the tapped row's adapter position at the moment of the tap, not the position it had
     * when it was bound.
     */
    public interface ItemClickListener {
        void onTrackRowClicked(int position);
    }

    public interface ContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must hold the views row_title, row_description and row_state that
     * RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the bold title and the state label follow
     * the new playlist's current track; null leaves the list with no rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // There is no null check because getItemCount is 0 without a playlist, so no row is bound
        // then.
        AudioItem item = playlist.itemAt(position);
        // Only the row whose position equals the current index is marked; an index that matches no
        // row marks none.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The current row shows the player state's enum name, and every other row has an empty,
        // GONE label, so a recycled row shows no stale state.
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // The activated state marks the current row for the row's background, and the tests find
        // the current row this way.
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackRowClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.buildTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
