package com.brivalix

import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.tonyodev.fetch.Fetch
import com.brivalix.di.components.DaggerNetComponent
import com.brivalix.di.components.NetComponent
import com.brivalix.di.modules.AppModule
import com.brivalix.di.modules.DatabaseModule
import com.brivalix.di.modules.NetModule
import com.brivalix.media.PlaylistManager
import com.brivalix.utils.Constants
import com.brivalix.utils.ExceptionUtils
import java.io.File
import java.io.StringWriter
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class AndroidApplication : MultiDexApplication() {

    private var currentFetch: Fetch? = null

    companion object {
        lateinit var application: AndroidApplication
            private set
        lateinit var playlistManager: PlaylistManager
            private set

        /**
         * Android returns null here when external storage is unavailable.
         */
        val downloadDir: File? get() {
            return application.getExternalFilesDir(null)
        }

        val privateDir: File get() {
            return application.filesDir
        }

        // Removes leftover decrypted files
        fun cleanup() {
            // Only plain files ending in ".dec" are deleted; directories are kept.
            application.filesDir.listFiles().filter { it.isFile && it.name.endsWith(".dec") }.forEach { it.delete() }
        }
    }

    val netComponent: NetComponent by lazy {
        DaggerNetComponent.builder()
                .appModule(AppModule(this@AndroidApplication))
                .netModule(NetModule())
                .databaseModule(DatabaseModule())
                .build()
    }

    override fun onCreate() {
        super.onCreate()

        // Set first, so the companion accessors work for anything created after this point.
        application = this
        playlistManager = PlaylistManager()

        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(t: Thread?, e: Throwable?) = handleUncaughtException(t, e, previousHandler)
        })

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.DEFAULT_FONT_PATH)
                .setFontAttrId(R.attr.fontPath)
                .build())

    }

    private fun handleUncaughtException(thread: Thread?, e: Throwable?, previousHandler: Thread.UncaughtExceptionHandler?) {
        e?.let {
            // Any failure while building or sending the log is swallowed so the exit below still
            // runs.
            try {
                it.printStackTrace()
                val writer = StringWriter()
                ExceptionUtils.joinStackTrace(it, writer)
                Crashlytics.log(Log.ASSERT, "VHB_UncaughtException", writer.toString())
            } catch (ignored: Exception) {
            }
            // The handler that was in place before (the crash reporter's or the platform's) still
            // gets the crash.
            if (thread != null) previousHandler?.uncaughtException(thread, it)
        }
        // Reached whether or not logging succeeds, and also when e is null, so an uncaught
        // exception ends the process with status 1 if the previous handler has not ended it.
        System.exit(1)
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        MultiDex.install(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        cleanup()
    }

    val fetch: Fetch get() {
        // A new instance is created when none exists or the held one is no longer valid, for
        // example after releaseFetch.
        if (currentFetch?.isValid() != true) {
            currentFetch = Fetch.newInstance(application)
        }
        return currentFetch!!;
    }

    fun releaseFetch() {
        // Does nothing without a valid instance; clearing the field afterwards makes the next
        // fetch read create a fresh one.
        if (currentFetch?.isValid() == true) {
            // Pause running downloads before releasing
            for (req in currentFetch!!.getByStatus(Fetch.STATUS_DOWNLOADING)) {
                currentFetch!!.pause(req.id)
            }
            currentFetch!!.release()
            currentFetch = null
        }
    }
}
