// Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore) ListPlaylistManager: keeps the items and the
// current one, drives the playlist service with intents and relays the service's reports to the listeners.
package com.devbrackets.android.playlistcore.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.event.PlaylistItemChange;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

import java.util.ArrayList;
import java.util.List;

public abstract class ListPlaylistManager<I extends IPlaylistItem> {
    private final List<I> items = new ArrayList<>();
    private int currentPosition = -1;
    private long id = -1;
    private final List<PlaylistListener<I>> playlistListeners = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private PlaylistServiceCore.PlaybackState currentPlaybackState = PlaylistServiceCore.PlaybackState.STOPPED;
    private MediaProgress currentProgress;
    private PlaylistItemChange<I> currentItemChange;
    private BasePlaylistService<I, ?> playlistService;

    protected abstract Application getApplication();

    protected abstract Class<? extends Service> getMediaServiceClass();

    public void setParameters(List<I> items, int startIndex) {
        this.items.clear();
        this.items.addAll(items);
        currentPosition = startIndex;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public I getCurrentItem() {
        return currentPosition >= 0 && currentPosition < items.size() ? items.get(currentPosition) : null;
    }

    public boolean isNextAvailable() {
        return currentPosition + 1 < items.size();
    }

    public boolean isPreviousAvailable() {
        return currentPosition > 0;
    }

    public void next() {
        if (isNextAvailable()) {
            currentPosition++;
        }
    }

    public void previous() {
        if (isPreviousAvailable()) {
            currentPosition--;
        }
    }

    public void reset() {
        items.clear();
        currentPosition = -1;
        id = -1;
        currentItemChange = null;
        currentProgress = null;
    }

    public void play(long seekPosition, boolean startPaused) {
        Intent intent = serviceIntent(PlaylistServiceCore.ACTION_START);
        intent.putExtra(PlaylistServiceCore.EXTRA_POSITION, seekPosition);
        intent.putExtra(PlaylistServiceCore.EXTRA_START_PAUSED, startPaused);
        getApplication().startService(intent);
    }

    public void invokePausePlay() {
        send(PlaylistServiceCore.ACTION_PLAY_PAUSE);
    }

    public void invokeNext() {
        send(PlaylistServiceCore.ACTION_NEXT);
    }

    public void invokePrevious() {
        send(PlaylistServiceCore.ACTION_PREVIOUS);
    }

    public void invokeStop() {
        send(PlaylistServiceCore.ACTION_STOP);
    }

    public void invokeSeekStarted() {
        send(PlaylistServiceCore.ACTION_SEEK_STARTED);
    }

    public void invokeSeekEnded(int seekPosition) {
        Intent intent = serviceIntent(PlaylistServiceCore.ACTION_SEEK_ENDED);
        intent.putExtra(PlaylistServiceCore.EXTRA_POSITION, (long) seekPosition);
        getApplication().startService(intent);
    }

    private void send(String action) {
        getApplication().startService(serviceIntent(action));
    }

    private Intent serviceIntent(String action) {
        return new Intent(getApplication(), getMediaServiceClass()).setAction(action);
    }

    public void registerPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.add(listener);
    }

    public void unRegisterPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.remove(listener);
    }

    public void registerProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void unRegisterProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public PlaylistServiceCore.PlaybackState getCurrentPlaybackState() {
        return currentPlaybackState;
    }

    public MediaProgress getCurrentProgress() {
        return currentProgress;
    }

    public PlaylistItemChange<I> getCurrentItemChange() {
        return currentItemChange;
    }

    public BasePlaylistService<I, ?> getPlaylistService() {
        return playlistService;
    }

    public void setPlaylistService(BasePlaylistService<I, ?> playlistService) {
        this.playlistService = playlistService;
    }

    public void onPlaylistItemChanged(I currentItem, boolean hasNext, boolean hasPrevious) {
        currentItemChange = new PlaylistItemChange<>(currentItem, hasNext, hasPrevious);
        for (PlaylistListener<I> listener : new ArrayList<>(playlistListeners)) {
            listener.onPlaylistItemChanged(currentItem, hasNext, hasPrevious);
        }
    }

    public void onPlaybackStateChanged(PlaylistServiceCore.PlaybackState playbackState) {
        currentPlaybackState = playbackState;
        for (PlaylistListener<I> listener : new ArrayList<>(playlistListeners)) {
            listener.onPlaybackStateChanged(playbackState);
        }
    }

    public boolean onProgressUpdated(MediaProgress mediaProgress) {
        currentProgress = mediaProgress;
        boolean handled = false;
        for (ProgressListener listener : new ArrayList<>(progressListeners)) {
            handled |= listener.onProgressUpdated(mediaProgress);
        }
        return handled;
    }
}
