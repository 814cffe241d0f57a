/*
 * Binds each entry of a Playlist to a row that shows its title, its date and a status text drawn
 * from the cache and playback state. The playlist and the cache controller can be swapped at any
 * time; each setter redraws every row, and with no playlist the list is simply empty. Each
 * EpisodeHolder passes taps and context-menu requests to the two callbacks, together with its
 * position.
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of the episode list: title, date and cache or playback state. A tap opens the episode;
 * a long press opens the context menu that the ContextMenuProvider fills.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.EpisodeHolder> {

    public interface OnEpisodeClickListener {
        void openEpisode(int position);
    }

    public interface ContextMenuProvider {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used only to inflate rows, format dates and read the status descriptions.
     */
    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final ContextMenuProvider contextMenuProvider;
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PodcastAdapter(Context context, OnEpisodeClickListener clickListener,
                          ContextMenuProvider contextMenuProvider, Playlist playlist,
                          AudioCacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuProvider = contextMenuProvider;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    /**
     * Redraws all rows because the whole list may have changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows because any row's status may change with a new controller.
     */
    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Null with no playlist, matching the item count of zero.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.podcast_episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        // Not null here, since with no playlist the count is 0 and no row is bound.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // When the date can't be parsed (null), the raw pubDate text is shown unchanged instead of
        // an abbreviated date.
        Date date = DateParser.parse(item.pubDate);
        holder.date.setText(date != null
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                : item.pubDate);

        // Playback state only overrides the cache state on the current row.
        boolean current = playlist.isCurrentIndex(position);
        CacheItem.State state = (cacheController != null) ? cacheController.getState(item.url) : CacheItem.State.NONE;
        // On the current row, Playing shows PLAYING unless the cache state is STREAMING, which
        // keeps its own label; Paused always shows PAUSED. For example, a current item that is
        // READY while playing shows PLAYING rather than an empty status.
        if (current && playlist.state == AudioService.PlaybackState.Playing && state != CacheItem.State.STREAMING) {
            state = CacheItem.State.PLAYING;
        } else if (current && playlist.state == AudioService.PlaybackState.Paused) {
            state = CacheItem.State.PAUSED;
        }
        // NONE, STOPPED and READY leave the status empty, as on the episode screen.
        holder.status.setText(state != CacheItem.State.NONE && state != CacheItem.State.STOPPED && state != CacheItem.State.READY
                ? state.getDescription(context) : "");
        // The activated state highlights the current episode's row.
        holder.itemView.setActivated(current);
    }

    final class EpisodeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        EpisodeHolder(View view) {
            super(view);
            title = view.findViewById(R.id.episode_title);
            date = view.findViewById(R.id.episode_date);
            status = view.findViewById(R.id.episode_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it stays correct after later inserts or moves
            // without a rebind.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuProvider.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
