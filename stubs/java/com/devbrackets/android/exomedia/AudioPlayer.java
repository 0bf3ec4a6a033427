// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia) AudioPlayer, playing through android.media.MediaPlayer.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class AudioPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private int bufferPercentage;
    private float playbackSpeed = 1f;

    /**
     * The context is ignored in this stub, while the ExoMedia AudioPlayer uses it to set up its
     * player.
     */
    public AudioPlayer(Context context) {
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercentage = percent);
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    public void setDataSource(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        mediaPlayer.setDataSource(scheme == null || scheme.equals("file") ? uri.getPath() : uri.toString());
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
        applyPlaybackSpeed();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void reset() {
        bufferPercentage = 0;
        mediaPlayer.reset();
    }

    public void release() {
        mediaPlayer.release();
    }

    public void seekTo(long milliseconds) {
        mediaPlayer.seekTo((int) milliseconds);
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        if (mediaPlayer.isPlaying()) {
            applyPlaybackSpeed();
        }
    }

    private void applyPlaybackSpeed() {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared());
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(mp -> listener.onCompletion());
    }

    public void setOnErrorListener(OnErrorListener listener) {
        // MediaPlayer's what and extra codes reach the listener wrapped in a new IOException,
        // rather than as the exception that ExoMedia's own player raises.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> listener.onError(new IOException("MediaPlayer error " + what + ", " + extra)));
    }
}
