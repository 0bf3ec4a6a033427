// Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore) AudioPlayerApi.
package com.devbrackets.android.playlistcore.api;

import android.content.Context;
import android.net.Uri;

import com.devbrackets.android.playlistcore.listener.MediaStatusListener;

public interface AudioPlayerApi {
    boolean isPlaying();

    void play();

    void pause();

    void reset();

    void release();

    void setVolume(float left, float right);

    void seekTo(long milliseconds);

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercent();

    void setWakeMode(Context context, int mode);

    void setDataSource(Uri uri);

    void prepareAsync();

    void setMediaStatusListener(MediaStatusListener listener);
}
