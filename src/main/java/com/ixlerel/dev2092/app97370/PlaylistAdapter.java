/*
 * Binds a Playlist to RecyclerView rows, one row per track index. Each bind reads the track,
 * whether its index is the playlist's current one together with the playlist's playbackState, and,
 * when a cache service is set, the cache entry for the track's URL, then joins these into the
 * status line. A tap passes the adapter position to the select listener. On a long press the
 * context-menu listener adds its entries first, then the adapter adds entries chosen from the same
 * cache and playback state. Both setters rebind every row.
 */
package com.ixlerel.dev2092.app97370;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a status line naming the current track and the
 * row's audio-cache state. A tap selects the track; a long press builds the row's context menu
 * through the listener and adds the cache and playback entries (groups 11 to 19, item id = row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since row positions are the playlist's track indices.
        notifyDataSetChanged();
    }

    /** The cache service the rows read their cache state from; null shows none. */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /** The track at a row, null when there is none. */
    public AudioItem getItem(int position) {
        // Checks bounds, so stale or -1 positions give null instead of throwing.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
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
        final AudioItem item = getItem(position);
        // Blanks the row and hides the status line when there is no track at the position.
        if (item == null) {
            holder.title.setText("");
            holder.description.setText("");
            holder.status.setVisibility(View.GONE);
            return;
        }
        // Falls back to the URL when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        final String status = getStatusText(position, item);
        holder.status.setText(status);
        // The status line is hidden whenever neither part has text.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isCurrent(int position) {
        // Only reached after getItem found a track, which implies the playlist is not null.
        return playlist.isCurrentIndex(position);
    }

    private CacheItem getCacheItem(AudioItem item) {
        // hasItem is checked first, so a URL the service does not know gives null instead of a
        // cache lookup.
        return cacheService != null && cacheService.hasItem(item.url) ? cacheService.getCacheItem(item.url) : null;
    }

    private String getStatusText(int position, AudioItem item) {
        String text = "";
        if (isCurrent(position)) {
            // Preparing is labelled the same as Playing; Stopped and every other state show the
            // plain current label.
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    text = context.getString(R.string.row_status_playing);
                    break;
                case Paused:
                    text = context.getString(R.string.row_status_paused);
                    break;
                default:
                    text = context.getString(R.string.row_status_current);
                    break;
            }
        }
        final CacheItem cacheItem = getCacheItem(item);
        String cacheText = "";
        if (cacheItem != null) {
            // A cached entry shows as cached whatever its state.
            if (cacheItem.cached) {
                cacheText = context.getString(R.string.row_status_cached);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                cacheText = context.getString(R.string.row_status_queued);
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                cacheText = context.getString(R.string.status_downloading);
            } else if (cacheItem.state == CacheItem.CacheState.ERROR) {
                cacheText = context.getString(R.string.row_status_download_failed);
            }
        }
        // Both parts present are joined with a middle dot, for example a current playing track
        // that is cached shows the playing text, " · ", then the cached text.
        if (text.length() > 0 && cacheText.length() > 0) {
            return text + " · " + cacheText;
        }
        return text + cacheText;
    }

    /** Adds the cache and playback entries that fit the row, after the listener's entries. */
    private void addCacheItems(ContextMenu menu, int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        final CacheItem cacheItem = getCacheItem(item);
        final boolean cached = cacheItem != null && cacheItem.cached;
        // A queued entry counts as downloading, so neither offers the download entries again.
        final boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
        final boolean current = isCurrent(position);
        final AudioService.PlaybackState state = playlist.playbackState;
        // Preparing does not count as active, so a track that is preparing is offered Play, not
        // Pause or Stop.
        final boolean active = current && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused);

        // Download entries appear only for cacheable, non-live tracks that are neither cached nor
        // being fetched.
        if (item.isCacheable() && !item.streamType.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading && cacheService != null) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of play, resume or pause is always added.
        if (!active) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Delete is offered only for a fully cached track.
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (trackSelectListener != null) {
                // getAdapterPosition() gives -1 while the row has no position, and that -1 is
                // passed on as is.
                trackSelectListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // May be -1 for a row without a position; addCacheItems then finds no track and adds
            // nothing.
            final int position = getAdapterPosition();
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
            if (playlist != null) {
                addCacheItems(menu, position);
            }
        }
    }
}
