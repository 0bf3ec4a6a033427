/*
 * Shows the home screen: it loads slider content from the REST API into a pull-to-refresh list and
 * quietly resumes playback of the last opened book. On create, the injected RestApi is used first
 * for sliders, then for the book if no cached copy exists. Resuming reads Hawk storage, which must
 * be initialised before any read and is torn down in onDestroy. Chapters are kept only when their
 * encrypted file is in the download directory and Fetch reports the download done. Playback starts
 * at the bookmarked chapter. Back presses close a progress dialog, the drawer or back stack first,
 * then need a second press to exit.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.tonyodev.fetch.Fetch
import com.tonyodev.fetch.request.Request
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.components.SliderView
import com.brivalix.entity.BookChapter
import com.brivalix.entity.BookItem
import com.brivalix.entity.Bookmark
import com.brivalix.hawk.Hawk
import com.brivalix.media.ChapterMediaItem
import io.reactivex.Observable
import com.brivalix.net.RestApi
import java.util.Arrays
import java.util.LinkedList
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.toast

class MainActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    @Inject
    lateinit var restApi : RestApi

    fun setRefreshing(refreshing : Boolean) {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = refreshing
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class's two-argument overload takes the layout, and the lint missing-super
        // check is suppressed on this method.
        super.onCreate(savedInstanceState, R.layout.activity_home)

        (application as AndroidApplication).netComponent.inject(this)

        swipeRefreshLayout.setOnRefreshListener(this)
        // The spinner is shown by hand and onRefresh is called directly, because registering the
        // listener does not start a first load.
        setRefreshing(true)
        onRefresh()

        resumeBook()
    }

    override fun onDestroy() {
        super.onDestroy()
        Hawk.destroy()
    }

    override fun onRefresh() {
        val sliderParent = findViewById<LinearLayout>(R.id.sliderParentLayout)
        // Old sliders are removed first, so repeated refreshes do not stack duplicate views.
        sliderParent.removeAllViews()

        // flatMap splits the returned list into one emission per slider, so each onNext adds one
        // SliderView; both error and completion stop the spinner.
        bindObservable(restApi.getSliders()).flatMap({ Observable.fromIterable(it) }).subscribe(
                {
                    val parent = findViewById<LinearLayout>(R.id.sliderParentLayout)
                    val view = SliderView(this@MainActivity, it)
                    parent.addView(view)
                },
                {
                    setRefreshing(false)
                    isNetworkConnected()
                },
                { setRefreshing(false) }
        )

        // Firebase
        val fbBundle = Bundle()
        fbBundle.putString("page_name", "home")
        fbBundle.putString("action_name", "refresh_home")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fbBundle)
    }

    private fun resumeBook() {
        // Hawk has to be built before the get calls below.
        Hawk.init(this).build()
        val lastBookId: Int? = Hawk.get("last_book")
        if (lastBookId == null) {
            return
        } else {
            // The cache key is built from the id, e.g. id 7 reads "book_7"; on a miss the book is
            // fetched from the API instead.
            var bookItem = Hawk.get<BookItem>("book_$lastBookId")
            if (bookItem == null) {
                bindObservable(restApi.getBook(lastBookId)).subscribe(
                        { processChapters(it) },
                        { it.printStackTrace() }
                )
            } else {
                processChapters(bookItem)
            }
        }
    }

    private fun processChapters(bookItem: BookItem) {
        val downloadDir = AndroidApplication.downloadDir
        // With no chapters or no download directory, nothing is queued and playback is left
        // untouched.
        if (bookItem.chapters.isEmpty() || downloadDir == null) {
            return
        }
        val bookmark = Hawk.get<Bookmark>("book_last_track_" + bookItem.id)
        val downloadedFileNames = ArrayList(Arrays.asList(*downloadDir.list()))

        val playlistManager = AndroidApplication.playlistManager
        var seekPosition: Long = 0
        var startItem = -1
        val items = LinkedList<ChapterMediaItem>()
        // Each chapter is stamped with the book's title, compiler and cover, then sorted by
        // BookChapter's own ordering.
        val allChapters = bookItem.chapters.map {
            it.title = bookItem.title
            it.voice = bookItem.compiler
            it.coverImage = bookItem.coverImage
            it
        }
                .sorted()
                .toCollection(ArrayList())
        var chapters = ArrayList<BookChapter>()

        for (chapter in allChapters) {
            // A chapter with uuid "ab" counts as downloaded only if "ab.enc" is present.
            val filename = chapter.uuid + ".enc"

            if (downloadedFileNames.contains(filename)) {
                chapters.add(chapter)
            }
        }

        for ((index, bookChapter) in chapters.withIndex()) {
            // When Fetch has no record for this URL and path, the chapter keeps its existing
            // status fields.
            val download = fetch.get(
                    Request(bookChapter.downloadUrl, bookChapter.encryptedFile.path)
            )
            download?.let {
                bookChapter.progress = download.progress
                bookChapter.downloadStatus = download.status
                bookChapter.downloadID = download.id
            }
            // 903: download finished
            if (bookChapter.downloadStatus == Fetch.STATUS_DONE) {
                items.add(ChapterMediaItem(bookChapter))
                if (bookmark != null && bookmark.uuid == bookChapter.uuid) {
                    bookChapter.seekPosition = bookmark.seekPosition
                    seekPosition = bookmark.seekPosition
                    // The start index is counted in items, not chapters. If the bookmarked chapter
                    // is the second finished one, startItem is 1.
                    startItem = items.size - 1
                }
            }
        }
        // Playback starts only when the bookmarked chapter is among the finished downloads.
        if (startItem > -1) {
            playlistManager.setParameters(items, startItem)
            playlistManager.setId(bookItem.id.toLong())
            playlistManager.play(seekPosition, seekPosition != 0L)
        }
    }

    override fun onBackPressed() {
        when {
            // An open progress dialog absorbs the press and resets the exit flag.
            dismissProgress() -> {
                doubleBackToExitPressedOnce = false
            }

            isDrawerOpen -> toggleDrawer()

            fragmentManager.backStackEntryCount != 0 -> super.onBackPressed()

            doubleBackToExitPressedOnce -> super.onBackPressed()

            else -> {
                doubleBackToExitPressedOnce = true
                toast(R.string.press_back_again_to_exit)
                // The flag clears after 2000 ms, so only two presses within two seconds exit.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        }
    }
}
