/*
 * Shows one book in a three-tab pager and starts playback of its downloaded chapters. onCreate
 * reads the book id from the intent URI's last segment or from the BOOK_ID extra. requestBookData
 * then renders any Hawk-cached copy at once and always asks the REST API for a fresh one. Both
 * results go through onBookDataReceived, which installs the pager adapter once and adds download
 * progress and bookmark positions to the chapters. A StartChapterEvent on RxBus leads to
 * playChapter, which builds the playlist from finished downloads only. Hawk is built in onCreate
 * and destroyed in onDestroy, so later writers rebuild it first.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.tonyodev.fetch.Fetch
import com.tonyodev.fetch.request.Request
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.bus.RxBus
import com.brivalix.entity.BookChapter
import com.brivalix.entity.BookItem
import com.brivalix.entity.Bookmark
import com.brivalix.event.StartChapterEvent
import com.brivalix.hawk.Hawk
import com.brivalix.media.ChapterMediaItem
import com.brivalix.net.RestApi
import com.brivalix.utils.Navigator
import com.brivalix.utils.RegistrationUtils
import com.brivalix.view.fragment.book.BaseBookTabFragment
import com.brivalix.view.fragment.book.BookDetailFragment
import com.brivalix.view.fragment.book.ChaptersFragment
import com.brivalix.view.fragment.book.ReviewFragment
import icepick.Icepick
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_book.*
import java.util.LinkedList
import javax.inject.Inject

class BookActivity : BaseActivity() {

    lateinit var mContext: Context

    @Inject
    lateinit var restApi: RestApi

    /**
     * Stays null until the cache or the server supplies a book; playChapter dereferences it with
     * !!, so it needs a loaded book.
     */
    var book: BookItem? = null
        private set

    /**
     * Stays 0 when the intent carries no usable id; it keys both cache entries and becomes the
     * playlist id.
     */
    private var bookId: Int = 0

    /**
     * The super call goes to the base class's overload that takes a layout id.
     */
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_book)

        Icepick.restoreInstanceState(this, savedInstanceState)

        (this.application as AndroidApplication).netComponent.inject(this)

        RxBus.getInstance().register(StartChapterEvent::class.java, this, Consumer<StartChapterEvent> { this.playChapter(it) })

        // Hawk must be built before requestBookData reads the cache below.
        Hawk.init(this).build()

        mContext = this

        // Id parsing and loading run only while no book is set.
        if (book == null) {
            var id = 0

            // A URI takes precedence over extras, so a URI with a non-numeric last segment gives
            // id 0 even if BOOK_ID is present.
            if (intent.data != null) {
                val lastPathSegment = intent.data!!.lastPathSegment
                if (lastPathSegment != null) {
                    // The last path segment is a decimal integer, e.g. "42" gives id 42; anything
                    // else leaves the id at 0.
                    id = lastPathSegment.toIntOrNull() ?: 0
                }
            } else if (intent.extras != null) {
                id = intent.extras!!.getInt("BOOK_ID", 0)
            }

            bookId = id

            requestBookData()
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        Icepick.saveInstanceState(this, outState)
    }

    override fun onDestroy() {
        Hawk.destroy()
        super.onDestroy()
    }

    /**
     * The cached copy is shown with isNewDataFromServer false, so it is not written back; the
     * server request follows either way.
     */
    private fun requestBookData() {
        book = Hawk.get(getBookCacheKey(bookId))

        if (book != null) {
            onBookDataReceived(book as BookItem, false)
        }

        fetchBookDataFromServer()
    }

    private fun fetchBookDataFromServer() {
        // Only with nothing cached: offline closes the screen, online shows progress; with a
        // cached book the refresh runs without a spinner.
        if (book == null) {
            if (!isNetworkConnected()) {
                finish()
            } else {
                showProgress()
            }
        }

        // On failure the progress is dismissed, and isNetworkConnected gets whether there is still
        // no book to show.
        bindObservable(restApi.getBook(bookId)).subscribe(Consumer<BookItem> { bookItem -> onBookDataReceived(bookItem, true) }, Consumer<Throwable> {
            dismissProgress()
            isNetworkConnected(book == null)
        })

    }

    /**
     * Returns Hawk's put result for the book under getBookCacheKey(bookId).
     */
    fun saveBook(): Boolean {
        // Another screen's onDestroy may have destroyed Hawk while this one was in the background.
        if (!Hawk.isBuilt()) Hawk.init(this).build()
        return Hawk.put(getBookCacheKey(bookId), book)
    }

    private fun onBookDataReceived(bookItem: BookItem, isNewDataFromServer: Boolean) {
        // Server data replaces book but is cached only for owned books; cached data is just
        // rendered again.
        if (isNewDataFromServer) {
            book = bookItem
            if (bookItem.owned) saveBook()
        }

        // The adapter is created only on the first result, so the later server result reuses the
        // existing pager and tabs.
        if (viewPager.adapter == null) {
            viewPager.adapter = SectionsPagerAdapter(supportFragmentManager, mContext)
            tabs.setupWithViewPager(viewPager)
        }

        if (!bookItem.chapters.isEmpty()) setChaptersInfo(bookItem.chapters)

        dismissProgress()
    }

    /**
     * Mutates the chapter objects in place and does nothing when there is no download directory.
     */
    private fun setChaptersInfo(chapters: List<BookChapter>) {
        val bookDir = AndroidApplication.downloadDir

        if (bookDir != null) {
            if (!Hawk.isBuilt()) Hawk.init(this).build()
            val bookmark = Hawk.get<Bookmark>(getLastPlaybackCacheKey(bookId))

            val filesList = ArrayList(listOf(*bookDir.list()))
            var allChapters = ArrayList<BookChapter>()

            // Copies the book's cover, title and compiler onto each chapter.
            chapters.forEach {
                it.coverImage = book?.coverImage
                it.title = book?.title
                it.voice = book?.compiler

                allChapters.add(it)
            }

            // Sorting relies on BookChapter's ordering; the new list holds the same objects, so
            // the updates below still reach book.chapters.
            allChapters = ArrayList(allChapters.sorted())

            for (chapter in allChapters) {
                // only chapters whose encrypted file is present in the download directory
                if (filesList.contains(chapter.uuid + ".enc")) {
                    // Download progress, status and id come from Fetch's record for this URL and
                    // encrypted path, when one exists.
                    val downloadInfo = fetch.get(Request(chapter.downloadUrl, chapter.encryptedFile.path))

                    if (downloadInfo != null) {
                        chapter.progress = downloadInfo.progress
                        chapter.downloadStatus = downloadInfo.status
                        chapter.downloadID = downloadInfo.id
                    }

                    // Only the chapter matching the last-playback bookmark gets its seek position
                    // restored.
                    if (bookmark != null && bookmark.uuid == chapter.uuid) {
                        chapter.seekPosition = bookmark.seekPosition
                    }
                }
            }
        }
    }

    private fun playChapter(chapterStartedEvent: StartChapterEvent) {
        playChapter(chapterStartedEvent.chapter.uuid)
    }

    /**
     * Indices count only finished chapters; e.g. A done, B not, C done, and chapterId C gives the
     * list [A, C] and index 1. An id not among finished chapters leaves index 0 and position 0.
     */
    private fun playChapter(chapterId: String) {
        setControlBarState(true)

        var currentChapterPlayPosition: Long = 0
        var selectedChapterIndex = 0
        val playListManager = AndroidApplication.playlistManager
        var currentIndex = 0
        val chapterMediaItems = LinkedList<ChapterMediaItem>()

        for (chapterItem in book!!.chapters) {
            if (chapterItem.downloadStatus == Fetch.STATUS_DONE) {
                chapterMediaItems.add(ChapterMediaItem(chapterItem))

                if (chapterItem.uuid == chapterId) {
                    currentChapterPlayPosition = chapterItem.seekPosition
                    selectedChapterIndex = currentIndex
                }

                currentIndex++
            }
        }

        playListManager.setParameters(chapterMediaItems, selectedChapterIndex)
        playListManager.id = bookId.toLong()
        // The second argument is true when resuming from a saved position.
        playListManager.play(currentChapterPlayPosition, currentChapterPlayPosition != 0L)

        // With a saved position, invokePausePlay is called right after play.
        if (currentChapterPlayPosition > 0) {
            playListManager.invokePausePlay()
        }
    }

    /**
     * Three fixed tabs whose order matches getPageTitle: details, reviews, chapters.
     */
    private class SectionsPagerAdapter : FragmentStatePagerAdapter {

            lateinit var context: Context

            constructor(fm: FragmentManager) : super(fm) {}

            constructor(fm: FragmentManager, context: Context) : this(fm) {
                this.context = context
            }

            override fun getItem(position: Int): Fragment {
                var fragment: Fragment
                when (position) {
                    0 -> fragment = BookDetailFragment()
                    1 -> fragment = ReviewFragment()
                    2 -> fragment = showChapter()
                    else -> fragment = Fragment()
                }
                return fragment
            }

            private fun showChapter(): Fragment {
                val fragment: BaseBookTabFragment

                // Without a granted access token, the login screen opens and the third tab shows
                // book details instead of chapters.
                if (RegistrationUtils.accessTokenGranted()) {
                    fragment= ChaptersFragment()
                } else {
                    val navigator = Navigator()
                    navigator.showLogin(context)

                    fragment = BookDetailFragment()
                }

                return fragment
            }

            /**
             * Positions outside 0 to 2 get no title.
             */
            override fun getPageTitle(position: Int): CharSequence? {
                when (position) {
                    0 -> return AndroidApplication.application.getString(R.string.book_introduction)
                    1 -> return AndroidApplication.application.getString(R.string.comments)
                    2 -> return AndroidApplication.application.getString(R.string.download)
                }
                return null
            }

            override fun getCount(): Int {
                return 3
            }
    }

    companion object {
        /**
         * Runs once when the class is loaded and enables vector drawables from resources for
         * AppCompat.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        fun getBookCacheKey(bookId: Int): String {
            return "book_$bookId"
        }

        /**
         * Holds the Bookmark read by setChaptersInfo; it is separate from the book key, so both
         * can be cached per book.
         */
        fun getLastPlaybackCacheKey(bookId: Int): String {
            return "book_last_track_$bookId"
        }
    }
}
