/*
 * Runs audiobook playback as a playlistcore playlist service. The base class drives playback, the
 * notification and the lock-screen controls, while this subclass supplies the ExoMedia-backed
 * player, notification id, icons and artwork. Picasso fetches artwork asynchronously into two
 * inner Target objects, which cache the bitmaps in fields and then tell the base class to redraw.
 * On every progress tick the current chapter position is written to Hawk storage, so the last book
 * and position outlive the service. onCreate must run before any artwork update, since Picasso is
 * only obtained there.
 */
package com.brivalix.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioManager

import com.devbrackets.android.exomedia.AudioPlayer
import com.devbrackets.android.playlistcore.api.AudioPlayerApi
import com.devbrackets.android.playlistcore.event.MediaProgress
import com.devbrackets.android.playlistcore.service.BasePlaylistService
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.Bookmark
import com.brivalix.hawk.Hawk
import com.brivalix.media.ChapterMediaItem
import com.brivalix.media.PlaylistManager
import com.brivalix.media.playlist.AudioApi
import com.brivalix.view.activity.BookActivity
import com.brivalix.view.activity.MainActivity

class MediaService : BasePlaylistService<ChapterMediaItem, PlaylistManager>() {
    private var picasso: Picasso? = null
    /**
     * These are kept as fields because Picasso holds targets only weakly. A target created inline
     * could be collected before its bitmap arrives, and the image would never be delivered.
     */
    private val notificationImageTarget = NotificationTarget()
    private val lockScreenImageTarget = LockScreenTarget()
    private var largeNotificationImage: Bitmap? = null
    private var defaultLargeNotificationImage: Bitmap? = null
    private var lockScreenArtwork: Bitmap? = null

    override fun onCreate() {
        super.onCreate()
        picasso = Picasso.with(this)
    }

    override fun getNewAudioPlayer(): AudioPlayerApi {
        val audioPlayer = AudioPlayer(applicationContext)
        // STREAM_MUSIC routes playback to the media stream, so the hardware volume keys adjust it
        // as media.
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        return AudioApi(audioPlayer)
    }

    override fun getNotificationId(): Int {
        return NOTIFICATION_ID
    }

    override fun getAudioDuckVolume(): Float {
        return AUDIO_DUCK_VOLUME
    }

    override fun getPlaylistManager(): PlaylistManager {
        return AndroidApplication.playlistManager
    }

    override fun getNotificationClickPendingIntent(): PendingIntent {
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and
        // replaces its extras with those of the new intent.
        return PendingIntent.getActivity(applicationContext, FOREGROUND_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun getDefaultLargeNotificationImage(): Bitmap? {
        // The bitmap is decoded from resources on the first request and reused afterwards.
        if (defaultLargeNotificationImage == null) {
            defaultLargeNotificationImage = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        }
        return defaultLargeNotificationImage
    }

    override fun updateLargeNotificationImage(position: Int, playlistItem: ChapterMediaItem?) {
        // Requires onCreate to have run and a non-null item. The placeholder goes to
        // onPrepareLoad, which ignores it, so the previous image stays until the load finishes.
        picasso!!.load(playlistItem!!.thumbnailUrl).placeholder(R.drawable.cover).into(notificationImageTarget)
    }

    override fun updateRemoteViewArtwork(playlistItem: ChapterMediaItem?) {
        picasso!!.load(playlistItem!!.artworkUrl).placeholder(R.drawable.cover).into(lockScreenImageTarget)
    }

    override fun getRemoteViewArtwork(): Bitmap? {
        return lockScreenArtwork
    }

    override fun getLargeNotificationImage(): Bitmap? {
        return largeNotificationImage
    }

    override fun getDefaultLargeNotificationSecondaryImage(): Bitmap? {
        return null
    }

    override fun getNotificationIconRes(): Int {
        return R.mipmap.ic_launcher_transparent
    }

    override fun getRemoteViewIconRes(): Int {
        return R.mipmap.ic_launcher
    }

    /**
     * Only an audio item pauses the player, and the sleep timer is paused only when the player was
     * actually playing and a timer is active, so a repeated pause leaves the timer alone. In every
     * case the progress poll stops, the state becomes PAUSED and both notification views refresh.
     */
    override fun performPause() {
        // media type 1: audio
        if (currentItemIsType(1)) {
            val audioPlayer = audioPlayer
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying) {
                    audioPlayer.pause()
                    val timer = playlistManager.sleepTimer
                    if (timer != null && playlistManager.hasTimer()) {
                        timer.pause()
                    }
                }
            }
        }

        mediaProgressPoll.stop()
        setPlaybackState(PlaylistServiceCore.PlaybackState.PAUSED)

        stopForeground()
        updateNotification()
        updateRemoteViews()
    }

    /**
     * Stores the current chapter position as the book's last playback bookmark.
     */
    private fun persistProgress() {
        val item = currentPlaylistItem
        if (item != null) {
            // The position is whatever currentMediaProgress last held for the current chapter.
            val bookmark = Bookmark(item.chapter.uuid, currentMediaProgress.position, item.chapter.bookId)
            // Hawk is built on demand, so a write never runs against uninitialised storage,
            // whichever component started first.
            if (!Hawk.isBuilt()){
                Hawk.init(this.applicationContext).build()
            }
            // Makes two writes: the id of the book last played, and the bookmark under a per-book
            // key from BookActivity. Both are overwritten on every tick.
            Hawk.put("last_book", bookmark.bookId)
            Hawk.put(BookActivity.getLastPlaybackCacheKey(bookmark.bookId), bookmark)
        }
    }

    override fun onProgressUpdated(currentProgress: MediaProgress): Boolean {
        // Progress is saved before the base class handles the update. This runs on each poll, so
        // storage is written often while playing.
        persistProgress()
        return super.onProgressUpdated(currentProgress)
    }

    override fun performOnMediaCompletion() {
        performNext()
        immediatelyPause = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent arrives when the system restarts a sticky service after killing its
        // process. With nothing to play, the service stops itself for that start id, yet it still
        // returns START_STICKY.
        if (intent == null) {
            stopSelf(startId)
        }
        return Service.START_STICKY
    }

    private inner class NotificationTarget : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            largeNotificationImage = bitmap
            // The bitmap is stored first because the base class reads it back through
            // getLargeNotificationImage when notified.
            onLargeNotificationImageUpdated()
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            // On failure the field is cleared but no update is signalled, so the shown image stays
            // until the next redraw, when getLargeNotificationImage returns null.
            largeNotificationImage = null
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable) {
            //Purposefully left empty
        }
    }

    private inner class LockScreenTarget : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            lockScreenArtwork = bitmap
            // Same pattern for lock-screen artwork, which is read back through
            // getRemoteViewArtwork.
            onRemoteViewArtworkUpdated()
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            lockScreenArtwork = null
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable) {
            //Purposefully left empty
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1564
        private const val FOREGROUND_REQUEST_CODE = 332
        /**
         * Returned to the base class as the player volume while ducked, one tenth of full volume.
         */
        private const val AUDIO_DUCK_VOLUME = 0.1f
    }
}
