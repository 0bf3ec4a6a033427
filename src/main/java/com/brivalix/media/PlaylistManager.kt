package com.brivalix.media

import android.app.Application
import android.app.Service

import com.devbrackets.android.playlistcore.manager.ListPlaylistManager
import com.brivalix.AndroidApplication
import com.brivalix.service.MediaService

/**
 * Plays ChapterMediaItem lists through MediaService, using the AndroidApplication instance as its
 * Application.
 */
class PlaylistManager : ListPlaylistManager<ChapterMediaItem>() {

    override fun getApplication(): Application {
        return AndroidApplication.application
    }

    override fun getMediaServiceClass(): Class<out Service> {
        return MediaService::class.java
    }
}
