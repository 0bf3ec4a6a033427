package com.brivalix.media

import com.devbrackets.android.playlistcore.manager.IPlaylistItem
import com.brivalix.AndroidApplication
import com.brivalix.crypto.VavDecipher
import com.brivalix.entity.BookChapter
import com.brivalix.entity.BookItem
import com.brivalix.utils.ImageUrlFactory

class ChapterMediaItem(val chapter: BookChapter) : IPlaylistItem {

    /**
     * Streaming and downloaded URIs both resolve through mediaURL, so they always match.
     */
    override fun getMediaUrl(): String {
        return mediaURL()
    }

    val mediaPlayerTitle: String
        get() {
            return "${getTitle()} ${getAlbum()}"
        }

    // Chapters without a uuid play the sample; others are decrypted to a local file on first use.
    private fun mediaURL(): String {
        if(chapter.uuid.isEmpty()) {
            return BookItem.buildSampleURI(chapter.bookId)
        }
        // An existing decrypted file is reused, so later calls skip cleanup and deciphering.
        if(!chapter.decryptedFile.exists()) {
            AndroidApplication.cleanup()
            try {
                VavDecipher.decipher(chapter.encryptedFile.path, chapter.decryptedFile.path)
            } catch (e: Exception) {
                // A deciphering failure is logged and its partial file removed, so the next call
                // deciphers again; the decrypted path is still returned.
                e.printStackTrace()
                chapter.decryptedFile.delete()
            }
        }
        return chapter.decryptedFile.path
    }

    override fun getDownloadedMediaUri(): String {
        return mediaURL()
    }

    override fun getThumbnailUrl(): String {
        return ImageUrlFactory.getUrl(chapter.coverImage, 300, 300)
    }

    override fun getArtworkUrl(): String {
        return ImageUrlFactory.getUrl(chapter.coverImage, 300, 300)
    }

    /**
     * Every item reports id 0 and playlist id 0.
     */
    override fun getId(): Long {
        return 0
    }

    override fun getPlaylistId(): Long {
        return 0
    }

    override fun getMediaType(): Int {
        return 1
    }

    override fun getTitle(): String {
        return chapter.title.orEmpty()
    }

    override fun getAlbum(): String {
        return chapter.caption
    }

    override fun getArtist(): String {
        return chapter.voice.orEmpty()
    }
}
