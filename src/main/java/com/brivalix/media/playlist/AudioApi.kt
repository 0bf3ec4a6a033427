/*
 * Forwards each AudioPlayerApi call straight to the AudioPlayer. It routes the player's prepared,
 * completion and error events to whatever MediaStatusListener is set when the event fires. The
 * player's listeners are installed once, at construction; setMediaStatusListener only swaps the
 * target they call.
 */
package com.brivalix.media.playlist

import android.content.Context
import android.net.Uri

import com.devbrackets.android.exomedia.AudioPlayer
import com.devbrackets.android.playlistcore.api.AudioPlayerApi
import com.devbrackets.android.playlistcore.listener.MediaStatusListener

/**
 * Lets PlaylistCore drive the exomedia AudioPlayer; the player's callbacks go back to the service's listener.
 */
class AudioApi(private val audioPlayer: AudioPlayer) : AudioPlayerApi {
    /**
     * Null until setMediaStatusListener is called; events that arrive before then are dropped.
     */
    private var listener: MediaStatusListener? = null

    init {
        audioPlayer.setOnPreparedListener { listener?.onPrepared(this) }
        audioPlayer.setOnCompletionListener { listener?.onCompletion(this) }
        // Returns the listener's answer, or false when no listener is set.
        audioPlayer.setOnErrorListener { listener?.onError(this) ?: false }
    }

    override fun isPlaying(): Boolean {
        return audioPlayer.isPlaying
    }

    override fun play() {
        audioPlayer.start()
    }

    override fun pause() {
        audioPlayer.pause()
    }

    override fun reset() {
        audioPlayer.reset()
    }

    override fun release() {
        audioPlayer.release()
    }

    override fun setVolume(left: Float, right: Float) {
        audioPlayer.setVolume(left, right)
    }

    override fun seekTo(milliseconds: Long) {
        audioPlayer.seekTo(milliseconds)
    }

    override fun getCurrentPosition(): Long {
        return audioPlayer.currentPosition
    }

    override fun getDuration(): Long {
        return audioPlayer.duration
    }

    override fun getBufferedPercent(): Int {
        return audioPlayer.bufferPercentage
    }

    override fun setWakeMode(context: Context, mode: Int) {
        audioPlayer.setWakeMode(context, mode)
    }

    override fun setDataSource(uri: Uri) {
        audioPlayer.setDataSource(uri)
    }

    override fun prepareAsync() {
        audioPlayer.prepareAsync()
    }

    /**
     * Replaces any earlier listener; the lambdas in init read this field on every event, so the
     * change takes effect at once.
     */
    override fun setMediaStatusListener(listener: MediaStatusListener) {
        this.listener = listener
    }

    /**
     * Kept by the player and applied whenever it plays.
     */
    fun setPlaybackSpeed(speed: Float) {
        audioPlayer.setPlaybackSpeed(speed)
    }
}
