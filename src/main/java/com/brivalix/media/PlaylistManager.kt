/*
 * Extends ListPlaylistManager of ChapterMediaItem, bound to MediaService, with a stored playback
 * speed and a sleep timer. onPlaybackStateChanged reapplies the speed and resumes the timer on
 * PLAYING, and pauses the timer on STOPPED or ERROR. The inner SleepTimer counts down on the main
 * looper and, when due, clears itself and pauses playback.
 */
package com.brivalix.media

import android.app.Application
import android.app.Service
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.devbrackets.android.playlistcore.manager.ListPlaylistManager
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore
import com.brivalix.AndroidApplication
import com.brivalix.media.playlist.AudioApi
import com.brivalix.service.MediaService

class PlaylistManager : ListPlaylistManager<ChapterMediaItem>() {

    override fun getApplication(): Application {
        return AndroidApplication.application
    }

    override fun getMediaServiceClass(): Class<out Service> {
        return MediaService::class.java
    }

    /**
     * Kept so onPlaybackStateChanged can reapply it; 1f is normal speed.
     */
    private var speed = 1f

    /**
     * Row of the sleep dialog last chosen; 0 is unlimited.
     */
    var selectedTimer = 0
        private set

    var sleepTimer: SleepTimer? = null
        private set

    /**
     * Milliseconds left before the sleep timer pauses playback.
     */
    val timer: Long
        get() = sleepTimer?.remaining ?: 0L

    fun hasTimer(): Boolean {
        return sleepTimer != null
    }

    /**
     * A negative time removes the timer. The countdown runs only while playing.
     */
    fun setTimer(millis: Long, selectedIndex: Int) {
        // The old timer is paused first so its pending callback cannot fire after it is replaced.
        sleepTimer?.pause()
        selectedTimer = selectedIndex
        sleepTimer = if (millis < 0) null else SleepTimer(millis)
        // A new timer stays paused unless audio is already playing; the next PLAYING state resumes
        // it.
        if (currentPlaybackState == PlaylistServiceCore.PlaybackState.PLAYING) {
            sleepTimer?.resume()
        }
    }

    /**
     * Applied to the player now and again whenever playback starts, so later items keep it.
     */
    fun setPlayBackSpeed(speed: Float) {
        this.speed = speed
        (playlistService?.audioPlayer as? AudioApi)?.setPlaybackSpeed(speed)
    }

    override fun onPlaybackStateChanged(playbackState: PlaylistServiceCore.PlaybackState) {
        when (playbackState) {
            PlaylistServiceCore.PlaybackState.PLAYING -> {
                setPlayBackSpeed(speed)
                sleepTimer?.resume()
            }
            // Stopping or an error freezes the countdown and keeps what remains.
            PlaylistServiceCore.PlaybackState.STOPPED, PlaylistServiceCore.PlaybackState.ERROR -> sleepTimer?.pause()
            else -> {
            }
        }
        super.onPlaybackStateChanged(playbackState)
    }

    inner class SleepTimer(private var remainingMs: Long) : Runnable {
        private val handler = Handler(Looper.getMainLooper())
        private var startedAt = 0L
        private var running = false

        /**
         * While running, elapsed uptime is subtracted and floored at 0; for example, 60000 ms
         * started 15000 ms ago gives 45000.
         */
        val remaining: Long
            get() = if (running) Math.max(0L, remainingMs - (SystemClock.uptimeMillis() - startedAt)) else remainingMs

        fun resume() {
            if (!running) {
                running = true
                startedAt = SystemClock.uptimeMillis()
                handler.postDelayed(this, remainingMs)
            }
        }

        fun pause() {
            if (running) {
                // Read before running is cleared, since remaining subtracts elapsed time only
                // while running.
                remainingMs = remaining
                running = false
                handler.removeCallbacks(this)
            }
        }

        // Time is up: the timer is cleared and playing audio is paused.
        override fun run() {
            running = false
            remainingMs = 0
            // Clearing the outer field makes hasTimer false and timer 0.
            sleepTimer = null
            selectedTimer = 0
            // Checked first so the toggle only ever pauses.
            if (currentPlaybackState == PlaylistServiceCore.PlaybackState.PLAYING) {
                invokePausePlay()
            }
        }
    }
}
