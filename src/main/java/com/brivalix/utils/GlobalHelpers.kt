/*
 * Stateless helpers for device checks and small UI tasks: whether external storage is mounted,
 * whether a network is connected (optionally telling the user with a short toast), free space in
 * the app's external files directory, and resolving a media content Uri to a file path through a
 * cursor query. The storage-size check uses the application object, while the other methods use
 * the Context they are given.
 */
package com.brivalix.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.loader.content.CursorLoader
import com.brivalix.AndroidApplication
import java.io.File

object GlobalHelpers {

    /**
     * True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as not
     * writable.
     */
    val isExternalStorageWritable: Boolean
        get() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    fun isNetworkConnected(applicationContext: Context, showToast: Boolean): Boolean {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // No active network at all counts as disconnected.
        val isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected
        if (!isConnected && showToast) {
            makeShortToast(applicationContext, "اینترنت وصل نیست")
        }

        return isConnected
    }


    fun makeShortToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }


    fun getExternalStorageAvailableSize(): Long {
        val application = AndroidApplication.application
        val externalStorage = application.getExternalFilesDir(null)?.toString()
        // Gives 0 when the external files directory is unavailable.
        return externalStorage?.let { File(it).freeSpace } ?: 0
    }

    fun getPathFromUri(uri: Uri, context: Context): String {
        val proj = arrayOf(MediaStore.Audio.Media.DATA)
        val loader = CursorLoader(context, uri, proj, null, null, null)
        // The query runs synchronously on the calling thread.
        val cursor = loader.loadInBackground()

        try {
            if (cursor != null) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                cursor.moveToFirst()
                return cursor.getString(columnIndex)
            } else {
                throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // Reached when the cursor is null or reading the column fails, so callers get an empty
        // string.
        return ""
    }
}
