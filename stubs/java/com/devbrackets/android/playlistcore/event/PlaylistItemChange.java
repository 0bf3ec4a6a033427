// Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore) PlaylistItemChange.
package com.devbrackets.android.playlistcore.event;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;

public class PlaylistItemChange<I extends IPlaylistItem> {
    private final I currentItem;
    private final boolean hasNext;
    private final boolean hasPrevious;

    public PlaylistItemChange(I currentItem, boolean hasNext, boolean hasPrevious) {
        this.currentItem = currentItem;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
    }

    public I getCurrentItem() {
        return currentItem;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }
}
