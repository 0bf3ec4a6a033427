// Stand-in for Anko's AnkoLogger (org.jetbrains.anko), only the calls the app makes.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName
}

fun AnkoLogger.debug(message: () -> Any?) {
    Log.d(loggerTag, message()?.toString() ?: "null")
}
