// Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore) PlaylistServiceCore: playback states and service actions.
package com.devbrackets.android.playlistcore.service;

import android.app.Service;

/**
 * Holds only action names and states; the library's service class also runs playback, which this
 * stub does not.
 */
public abstract class PlaylistServiceCore extends Service {
    public static final String ACTION_START = "playlistcore.START";
    public static final String ACTION_PLAY_PAUSE = "playlistcore.PLAY_PAUSE";
    public static final String ACTION_NEXT = "playlistcore.NEXT";
    public static final String ACTION_PREVIOUS = "playlistcore.PREVIOUS";
    public static final String ACTION_STOP = "playlistcore.STOP";
    public static final String ACTION_SEEK_STARTED = "playlistcore.SEEK_STARTED";
    public static final String ACTION_SEEK_ENDED = "playlistcore.SEEK_ENDED";
    public static final String EXTRA_POSITION = "playlistcore.POSITION";
    public static final String EXTRA_START_PAUSED = "playlistcore.START_PAUSED";

    public enum PlaybackState {
        PREPARING, PLAYING, PAUSED, STOPPED, ERROR
    }
}
