/*
 * Models one book chapter parsed from JSON, with book_id mapped to bookId; local download and
 * playback state sits in transient fields, and the file paths and download URL are derived from
 * uuid, id and bookId.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName
import com.brivalix.AndroidApplication
import com.brivalix.net.RestApi
import java.io.File

data class BookChapter(var uuid: String, var id: Int, var caption: String, var size: Long, var index: Int, var duration: Long, @SerializedName("book_id") var bookId: Int) : Comparable<BookChapter> {

    @Transient
    var title: String? = null

    @Transient
    var coverImage: String? = null

    @Transient
    var downloadID: Long = 0

    @Transient
    var seekPosition: Long = 0

    @Transient
    var downloadStatus: Int = 0

    @Transient
    var voice: String? = null

    @Transient
    var progress: Int = -1

    /**
     * Recomputed on each access, so changing uuid moves both file paths.
     */
    val encryptedFile: File
        get() = File(AndroidApplication.downloadDir, uuid + ".enc")

    val decryptedFile: File
        get() = File(AndroidApplication.privateDir, uuid + ".dec")

    val downloadUrl: String
        get() = RestApi.API_BASE_URL + "book/" + bookId + "/encrypted_chapter/" + id + "/"

    /**
     * Sorts by index ascending, for example index 3 against 5 gives -1 and equal indexes give 0.
     */
    override fun compareTo(other: BookChapter): Int {
        if (this.index > other.index)
            return 1
        return if (other.index == this.index) 0 else -1
    }
}
