// Stand-in for PlaylistCore 1.x (com.devbrackets.android.playlistcore): the player's prepared/completion/error callbacks.
package com.devbrackets.android.playlistcore.listener;

import com.devbrackets.android.playlistcore.api.AudioPlayerApi;

public interface MediaStatusListener {
    void onPrepared(AudioPlayerApi audioPlayer);

    void onCompletion(AudioPlayerApi audioPlayer);

    boolean onError(AudioPlayerApi audioPlayer);
}
