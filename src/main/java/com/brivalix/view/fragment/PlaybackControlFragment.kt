/*
 * Shows a playback control panel that mirrors the shared playlist manager and sends user actions
 * back to it. On resume it takes the manager from the application, registers as playlist and
 * progress listener, and replays the current item, state and progress. On pause it unregisters.
 * Clicks and seek bar drags become manager calls for next/previous, play/pause, seeks, speed and
 * sleep timer. Manager callbacks update the title, buttons, seek bar, time labels and sleep
 * countdown, and save the position to Hawk as a Bookmark keyed by book.
 */
package com.brivalix.view.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog

import com.devbrackets.android.exomedia.util.TimeFormatUtil
import com.devbrackets.android.playlistcore.event.MediaProgress
import com.devbrackets.android.playlistcore.listener.PlaylistListener
import com.devbrackets.android.playlistcore.listener.ProgressListener
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore
import com.trello.rxlifecycle2.components.support.RxFragment
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.Bookmark
import com.brivalix.hawk.Hawk
import com.brivalix.media.ChapterMediaItem
import com.brivalix.media.PlaylistManager
import com.brivalix.view.activity.BaseActivity
import com.brivalix.view.activity.BookActivity

import kotlinx.android.synthetic.main.fragment_playback_controls.*

import org.jetbrains.anko.toast

class PlaybackControlFragment : RxFragment(), PlaylistListener<ChapterMediaItem>, ProgressListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned only in onResume; as a lateinit property, any read before the first onResume
     * throws.
     */
    internal lateinit var playlistManager: PlaylistManager
    /**
     * Set on every item change so that the next progress update with a known duration sets the
     * seek bar maximum and the duration label once.
     */
    private var shouldSetDuration: Boolean = false
    /**
     * True while the user drags the seek bar, so progress updates do not move the thumb or the
     * position label under the finger.
     */
    private var userInteracting: Boolean = false
    /**
     * Drag target in milliseconds; -1 when no drag is in progress.
     */
    private var seekPosition: Int = -1

    /**
     * Latest duration and position in milliseconds, kept for the end-of-chapter sleep option.
     */
    private var maxDuration: Long = 0
    private var currentPosition: Long = 0
    /**
     * Speed cycles through 1, 1.25, 1.5, 1.75 and 2, then back to 1.
     */
    private var currentSpeed: Float = 1f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playback_controls, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    /**
     * Listeners were removed in onPause, so the current state is replayed here because events
     * during that gap were not received.
     */
    override fun onResume() {
        super.onResume()
        playlistManager = AndroidApplication.playlistManager
        playlistManager.registerPlaylistListener(this)
        playlistManager.registerProgressListener(this)
        updateCurrentPlaybackInformation()
    }

    override fun onPause() {
        super.onPause()
        playlistManager.unRegisterPlaylistListener(this)
        playlistManager.unRegisterProgressListener(this)
    }

    /**
     * Saves the position first, while the manager still holds the current item and progress, and
     * only then stops and resets it.
     */
    fun close() {
        bookmark()
        if (!Hawk.isBuilt()) Hawk.init(activity!!.applicationContext).build()
        Hawk.delete("last_book")
        AndroidApplication.playlistManager.invokeStop()
        AndroidApplication.playlistManager.reset()
        (activity as BaseActivity).removeFragment(BaseActivity.PLAYER_TAG)
    }

    /**
     * Updates the current state of the views based on the current playback information
     */
    private fun updateCurrentPlaybackInformation() {
        // Each step reuses the matching listener callback. A STOPPED state is not replayed, so the
        // play/pause image stays as it is.
        val itemChange = playlistManager.currentItemChange
        if (itemChange != null) {
            onPlaylistItemChanged(itemChange.currentItem, itemChange.hasNext(), itemChange.hasPrevious())
        }

        val currentPlaybackState = playlistManager.currentPlaybackState
        if (currentPlaybackState != PlaylistServiceCore.PlaybackState.STOPPED) {
            onPlaybackStateChanged(currentPlaybackState)
        }

        val mediaProgress = playlistManager.currentProgress
        if (mediaProgress != null) {
            onProgressUpdated(mediaProgress)
        }
    }

    private fun setupListeners() {

        // From 1.75 the speed becomes 2.0, and the next click finds 2.0 is not below 2 and resets
        // it to 1.
        playSppedBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (currentSpeed < 2f)
                    currentSpeed += 0.25f
                else
                    currentSpeed = 1f

                playSppedBtn.setText("${currentSpeed}x")
                playlistManager.setPlayBackSpeed(currentSpeed)
            }
        })

        sleepBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showSleepDialog()
            }
        })

        audioPlayerSeek.setOnSeekBarChangeListener(this)
        audioPlayerPrevious.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                playlistManager.invokePrevious()
            }
        })
        audioPlayerRewind.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Rewinds 10 seconds. At 8000 ms the target is -2000, which is not above 0, so no
                // seek happens.
                var progress = audioPlayerSeek!!.progress - 10000
                if (progress > 0) {
                    // Seeks are sent as a start/end pair, the same order a seek bar drag produces.
                    playlistManager.invokeSeekStarted()
                    playlistManager.invokeSeekEnded(progress)
                }
            }
        })
        audioPlayerPlayPause.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                playlistManager.invokePausePlay()
            }
        })
        audioPlayerForward.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Skips 20 seconds ahead, but only if the target is still before the seek bar
                // maximum. Otherwise the click does nothing.
                var progress = audioPlayerSeek.progress + 20000
                if (progress < audioPlayerSeek!!.max) {
                    playlistManager.invokeSeekStarted()
                    playlistManager.invokeSeekEnded(progress)
                }
            }
        })
        audioPlayerNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                playlistManager.invokeNext()
            }
        })
        closeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                close()
            }
        })
    }

    private fun showSleepDialog() {
        val builder = AlertDialog.Builder(context!!)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.custom_title_view, null)
        builder.setCustomTitle(dialogLayout)
        val arrayAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_single_choice)
        arrayAdapter.add("نامحدود")
        arrayAdapter.add("15 دقیقه")
        arrayAdapter.add("30 دقیقه")
        arrayAdapter.add("پایان فصل")
        // The stored index is used both to preselect the list entry and to set the sleep icon
        // before the dialog opens.
        var selected = playlistManager.selectedTimer
        if (selected == 0)
            sleepBtn.setImageResource(R.drawable.ic_sleep)
        else
            sleepBtn.setImageResource(R.drawable.ic_sleep_green)

        builder.setSingleChoiceItems(arrayAdapter, selected, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                if (i == 0) {
                    // Index 0 passes -1 as the duration and hides the countdown.
                    playlistManager.setTimer(-1, i)
                    sleepTimer.visibility = View.GONE
                    sleepBtn.setImageResource(R.drawable.ic_sleep)
                } else if (i == 1) {
                    // 15 minutes as 900000 ms; index 2 below uses 1800000 ms.
                    playlistManager.setTimer(1000 * 60 * 15, i)
                    sleepTimer.visibility = View.VISIBLE
                    sleepBtn.setImageResource(R.drawable.ic_sleep_green)
                } else if (i == 2) {
                    playlistManager.setTimer(1000 * 60 * 30, i)
                    sleepTimer.visibility = View.VISIBLE
                    sleepBtn.setImageResource(R.drawable.ic_sleep_green)
                } else {
                    // The last option uses the time left in the current item. For example, 600000
                    // ms duration at position 240000 gives a 360000 ms timer.
                    playlistManager.setTimer(maxDuration - currentPosition, i)
                    sleepTimer.visibility = View.VISIBLE
                    sleepBtn.setImageResource(R.drawable.ic_sleep_green)
                }
                di.dismiss()
            }
        })
        builder.show()
    }

    /**
     * Uses the application's manager instead of the field, so it works even before onResume has
     * assigned the field.
     */
    fun bookmark() {
        val playlistManager = AndroidApplication.playlistManager
        val mediaProgress = playlistManager.currentProgress
        // A position equal to the duration counts as finished, and no bookmark is saved in that
        // case.
        val isFinished = if (mediaProgress != null) mediaProgress.duration - mediaProgress.position == 0L else false
        val currentItem = playlistManager.currentItem
        if (mediaProgress != null && (currentItem != null) &&
                currentItem.chapter.uuid.isNotEmpty() &&
                !isFinished) {
            val bookmark = Bookmark(currentItem.chapter.uuid, mediaProgress.position, currentItem.chapter.bookId)
            // If Hawk was not built yet, it is built only for this write and destroyed afterwards.
            var hawkNeedToDestroy = false
            if (!Hawk.isBuilt()) {
                hawkNeedToDestroy = true
                Hawk.init(activity!!.applicationContext).build()
            }

            // Overwrites any earlier bookmark stored for the same book.
            Hawk.put(BookActivity.getLastPlaybackCacheKey(bookmark.bookId), bookmark)

            if (hawkNeedToDestroy)
                Hawk.destroy()
        }
    }

    //PlaylistListener Methods
    override fun onPlaylistItemChanged(currentItem: ChapterMediaItem?, hasNext: Boolean, hasPrevious: Boolean): Boolean {
        // Next and previous are enabled from the flags passed in. Their visibility is set
        // separately in updateMediaPlayerUI.
        shouldSetDuration = true
        audioPlayerNext!!.isEnabled = hasNext
        audioPlayerPrevious.isEnabled = hasPrevious
        currentItem?.let {
            chapterTitle.text = currentItem.mediaPlayerTitle
        }

        return false
    }

    override fun onPlaybackStateChanged(playbackState: PlaylistServiceCore.PlaybackState): Boolean {
        when (playbackState) {
            PlaylistServiceCore.PlaybackState.PLAYING -> {
                updateMediaPlayerUI()

                updatePlayPauseImage(true)
                progressBar.visibility = View.INVISIBLE
            }
            // Each pause saves a bookmark.
            PlaylistServiceCore.PlaybackState.PAUSED -> {
                progressBar.visibility = View.INVISIBLE
                updatePlayPauseImage(false)
                bookmark()
            }
            PlaylistServiceCore.PlaybackState.STOPPED -> {
                updatePlayPauseImage(false)
            }
            PlaylistServiceCore.PlaybackState.PREPARING -> {
                updateMediaPlayerUI()
                progressBar.visibility = View.VISIBLE
            }
            // A playback error shows a toast and then goes through close().
            PlaylistServiceCore.PlaybackState.ERROR -> {
                context?.toast(R.string.something_went_wrong_during_playback)
                progressBar.visibility = View.INVISIBLE
                close()
            }
        }

        return false
    }

    /**
     * Shows the transport controls. Previous and next use INVISIBLE instead of GONE, so they keep
     * their place in the layout.
     */
    fun updateMediaPlayerUI() {
        controlBar.visibility = View.VISIBLE
        audioPlayerPlayPause.visibility = View.VISIBLE
        audioPlayerForward.visibility = View.VISIBLE
        audioPlayerRewind.visibility = View.VISIBLE
        if (playlistManager.isPreviousAvailable)
            audioPlayerPrevious.visibility = View.VISIBLE
        else
            audioPlayerPrevious.visibility = View.INVISIBLE

        if (playlistManager.isNextAvailable)
            audioPlayerNext.visibility = View.VISIBLE
        else
            audioPlayerNext.visibility = View.INVISIBLE
    }

    /**
     * Shows the pause image while playing and the play image otherwise.
     */
    private fun updatePlayPauseImage(isPlaying: Boolean) {
        audioPlayerPlayPause!!.setImageResource(if (isPlaying) R.drawable.playlistcore_ic_pause_white else R.drawable.playlistcore_ic_play_arrow_white)
    }
    //End PlaylistListener Methods


    //ProgressListener Methods
    override fun onProgressUpdated(mediaProgress: MediaProgress): Boolean {
        // A duration of 0 keeps the flag set, so the maximum is applied on a later update once the
        // duration is known.
        if (shouldSetDuration && mediaProgress.duration > 0) {
            shouldSetDuration = false

            audioPlayerSeek!!.max = mediaProgress.duration.toInt()
            audioPlayerDuration!!.text = TimeFormatUtil.formatMs(mediaProgress.duration)
        }

        if (!userInteracting) {
            // Buffered progress is the duration scaled by the buffer fraction; 300000 ms at 0.5
            // marks 150000.
            audioPlayerSeek!!.secondaryProgress = (mediaProgress.duration * mediaProgress.bufferPercentFloat).toInt()
            audioPlayerSeek!!.progress = mediaProgress.position.toInt()
            audioPlayerPosition!!.text = TimeFormatUtil.formatMs(mediaProgress.position)

        }
        // Cached on every update, even during a drag, so the end-of-chapter timer stays current.
        maxDuration = mediaProgress.duration
        currentPosition = mediaProgress.position
        //sleep setup
        if (playlistManager.hasTimer()) {
            // The countdown is shown while a timer exists but hidden once the remaining time
            // reaches 0.
            sleepTimer.visibility = View.VISIBLE
            sleepTimer.text = TimeFormatUtil.formatMs(playlistManager.timer)
            if (playlistManager.timer == 0L)
                sleepTimer.visibility = View.GONE

        } else {
            sleepTimer.visibility = View.GONE
        }

        //For bookmark
        val isFinished = mediaProgress.duration - mediaProgress.position == 0L
        // Saves a bookmark on every progress update. Unlike bookmark(), it also stores the book as
        // last_book and leaves Hawk built.
        val currentItem = playlistManager.currentItem
        if ((currentItem != null)) {
            if (currentItem.chapter.uuid.isNotEmpty() && !isFinished) {
                val bookmark = Bookmark(currentItem.chapter.uuid, mediaProgress.position, currentItem.chapter.bookId)
                if (!Hawk.isBuilt()) Hawk.init(activity!!.applicationContext).build()
                Hawk.put("last_book", bookmark.bookId)
                Hawk.put(BookActivity.getLastPlaybackCacheKey(bookmark.bookId), bookmark)
            }
        }

        return true
    }

    //End ProgressListener Methods


    //SeekbarChangeListener Methods
    override fun onProgressChanged(seekBar: SeekBar, seekPosition: Int, fromUser: Boolean) {
        // Only drags by the user update the stored target and the label. Changes set by
        // onProgressUpdated are ignored here.
        if (fromUser) {
            this.seekPosition = seekPosition
            audioPlayerPosition!!.text = TimeFormatUtil.formatMs(seekPosition.toLong())
        }
    }

    /**
     * Starting from the current progress means a tap without movement seeks to where the thumb
     * already is.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        this.userInteracting = true
        this.seekPosition = seekBar.progress
        playlistManager.invokeSeekStarted()
    }

    /**
     * Sends the drag target to the manager and then clears it back to -1.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        this.userInteracting = false
        playlistManager.invokeSeekEnded(seekPosition)
        this.seekPosition = -1
    }
    //End SeekbarChangeListener Methods

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
