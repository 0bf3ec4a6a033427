/*
 * Lists a book's chapters and lets the user download, pause, remove and play them, using a Fetch
 * download manager and the application's shared PlaylistManager. When the book has chapters,
 * onViewCreated subscribes to RxBus chapter events and builds the adapter; when it has none, it
 * hides the list and may show a buy button. Download actions build a request from the chapter,
 * look it up in Fetch, and write the resulting downloadID and downloadStatus back onto the chapter
 * before the adapter redraws that row. Fetch reports progress back through onUpdate, keyed by
 * download id, and playback changes arrive through onPlaybackStateChanged. Both listeners are
 * added in onResume and removed in onPause.
 */
package com.brivalix.view.fragment.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.devbrackets.android.playlistcore.listener.PlaylistListener
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore
import com.tonyodev.fetch.Fetch
import com.tonyodev.fetch.listener.FetchListener
import com.tonyodev.fetch.request.Request
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.adapter.ChaptersAdapter
import com.brivalix.bus.RxBus
import com.brivalix.entity.BookChapter
import com.brivalix.event.DeleteChapterEvent
import com.brivalix.event.DownloadChapterEvent
import com.brivalix.event.PauseDownloadChapter
import com.brivalix.event.PlayPauseChapterEvent
import com.brivalix.media.ChapterMediaItem
import com.brivalix.media.PlaylistManager
import com.brivalix.utils.Constants
import com.brivalix.utils.GlobalHelpers
import com.brivalix.utils.Navigator
import com.brivalix.utils.RegistrationUtils

import io.reactivex.functions.Consumer

import org.jetbrains.anko.toast

/**
 * Book tab that lists the chapters of a book and lets the user
 * download, remove and play them.
 */
class ChaptersFragment : BaseBookTabFragment(), PlaylistListener<ChapterMediaItem>, FetchListener {

    /**
     * Stays null until setupLayout runs, and stays null for a book without chapters, which is why
     * every use goes through a safe call.
     */
    var chapterAdapter: ChaptersAdapter? = null
        private set

    /**
     * Assigned in onResume; playPauseChapter and onPlaybackStateChanged read it, so they depend on
     * onResume having run first.
     */
    lateinit var playlistManager: PlaylistManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chapters, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.downloadAllBtn).setOnClickListener {
            downloadAll()
        }

        requireView().findViewById<TextView>(R.id.removeAllBtn).setOnClickListener {
            removeAll()
        }

        // check chapters is not empty
        if (!book.chapters.isEmpty()) {
            initialize()

            requireView().findViewById<TextView>(R.id.notOwnedTextView).visibility = View.GONE
        } else {
            // no chapters: hide the list and the download manager
            requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.downloadManagerContainer).visibility = View.GONE
        }

        // The buy button appears only for a book with no chapters and only when buyAccessGranted
        // holds; a tap goes to login without an access token, otherwise to the purchase screen
        // with the book's id, title and price.
        if (book.chapters.isEmpty() && RegistrationUtils.buyAccessGranted()) {
            requireView().findViewById<Button>(R.id.buyBtn).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buyBtn).setOnClickListener {
                if (!RegistrationUtils.accessTokenGranted()) {
                    Navigator().showLogin(getContext()!!)
                } else {
                    Navigator().showPurchase(getContext()!!, book.id,
                            book.title, book.price.toLong(),
                            Constants.EXTRA_PURCHASE)
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.buyBtn).visibility = View.GONE
        }

    }

    /**
     * Handlers are registered only here, so a book without chapters never reacts to download,
     * delete, pause or play events.
     */
    private fun initialize() {
        // event bus register
        RxBus.getInstance().register(DownloadChapterEvent::class.java, this,
                Consumer { downloadChapterEvent -> downloadChapter(downloadChapterEvent) })
        RxBus.getInstance().register(DeleteChapterEvent::class.java, this,
                Consumer { event -> deleteChapter(event) })
        RxBus.getInstance().register(PauseDownloadChapter::class.java, this,
                Consumer { event -> pauseDownloadChapter(event) })
        RxBus.getInstance().register(PlayPauseChapterEvent::class.java, this,
                Consumer { event -> playPauseChapter(event) })

        setupLayout()
    }

    private fun setupLayout() {
        val chapters = book.chapters
        chapterAdapter = ChaptersAdapter(chapters, LayoutInflater.from(getContext()))
        val linearLayoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        val itemDecoration = DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL)
        // Stable ids let the RecyclerView match rows across the many single-chapter change
        // notifications this fragment sends.
        chapterAdapter?.setHasStableIds(true)
        requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).addItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.chaptersRecyclerView).adapter = chapterAdapter
    }

    /**
     * The network is checked once up front because the BookChapter overload of downloadChapter
     * does no network check itself.
     */
    fun downloadAll() {
        // First check network connection
        if (!isNetworkConnected()) {
            return
        }

        // Filter out the already downloaded episodes (status 903).
        // then download not downloaded or paused chapter
        val chapters = book.chapters
        // Paused, queued, failed and removed chapters all pass the filter; for example, statuses
        // DONE, PAUSED and -900 give two downloadChapter calls.
        val notDownloadedChapters = chapters.filter { chapter -> chapter.downloadStatus != Fetch.STATUS_DONE }

        // get all chapter which is not downloaded
        for (bookChapter in notDownloadedChapters) {
            downloadChapter(bookChapter)
            chapterAdapter?.notifyChapterChanged(bookChapter)
        }


    }

    /**
     * Nothing is removed until the user confirms; the cancel button has no handler and just closes
     * the dialog.
     */
    fun removeAll() {
        val builder = AlertDialog.Builder(getContext()!!)
        builder.setMessage(getString(R.string.delete_all_chapters_warning))
        builder.setPositiveButton(getString(R.string.yes)) { dialog, id ->
            // get all chapters which are downloaded or queued (status other than -900)
            val chapters = book.chapters
            // Skips chapters already carrying -900, the status deleteChapter assigns, so each
            // chapter is removed at most once per confirmation.
            val chaptersToRemove = chapters.filter { chapter -> chapter.downloadStatus != -900 }

            for (bookChapter in chaptersToRemove) {
                deleteChapter(bookChapter)
                chapterAdapter?.notifyChapterChanged(bookChapter)
            }
        }
        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.show()
    }

    /**
     * The same chapter always yields the same URL and target path, which is what lets fetch.get
     * find an earlier request; the token is read fresh on every call.
     */
    private fun getChapterRequest(chapter: BookChapter): Request {
        val request = Request(chapter.downloadUrl, chapter.encryptedFile.path)
        request.addHeader("authorization", "Bearer " + RegistrationUtils.accessToken)

        return request
    }

    private fun playPauseChapter(event: PlayPauseChapterEvent) {
        // toggle play/pause if the event's chapter is the current item
        val currentMediaItem = playlistManager.currentItem
        // An event for a chapter other than the current item is ignored, so this never starts a
        // different chapter.
        if (currentMediaItem != null && currentMediaItem.chapter.uuid == event.chapter.uuid) {
            playlistManager.invokePausePlay()
        }
    }

    /**
     * Bus path for a single chapter: the network check happens here and the row is redrawn after
     * downloadChapter has changed the chapter.
     */
    private fun downloadChapter(event: DownloadChapterEvent) {
        val chapter = event.chapter

        // First check network connection
        if (!isNetworkConnected()) {
            return
        }

        downloadChapter(chapter)
        chapterAdapter?.notifyChapterChanged(chapter)
    }

    private fun downloadChapter(chapter: BookChapter) {
        // Storage is checked before any Fetch call, so an unwritable card leaves the chapter and
        // Fetch untouched.
        if (!GlobalHelpers.isExternalStorageWritable) {
            getContext()?.toast(getString(R.string.external_storage_unavailable))
            return
        }

        // check whether fetch already knows this request
        val request = getChapterRequest(chapter)

        // The lookup matches on URL plus target file path, so an existing entry is resumed or
        // reset, and a failed one is replaced by a new download.
        val requestInfo = fetch.get(request)
        // Three outcomes for a known request: an errored one is deleted and queued again; one
        // Fetch finished while the chapter is not marked done is only deleted, leaving the chapter
        // at -900 with nothing queued; anything else is resumed.
        if (requestInfo != null) {
            chapter.downloadID = requestInfo.id

            if (requestInfo.status == Fetch.STATUS_ERROR) {
                deleteChapter(chapter)
                // Keep these assignments after deleteChapter, which resets the status to -900; the
                // chapter would otherwise show as removed while the new download runs.
                chapter.downloadID = fetch.enqueue(request)
                chapter.downloadStatus = Fetch.STATUS_QUEUED
            } else if (requestInfo.status == Fetch.STATUS_DONE && chapter.downloadStatus != Fetch.STATUS_DONE) {
                // user request download again
                deleteChapter(chapter)
            } else {
                // Covers paused and queued entries, and also entries already running, which are
                // simply marked as downloading.
                fetch.resume(requestInfo.id)
                chapter.downloadStatus = Fetch.STATUS_DOWNLOADING
            }

        } else {
            val downloadId = fetch.enqueue(request)
            // An id of -1 is treated as failure, and the chapter keeps its previous id and status.
            if (downloadId == -1L) {
                getContext()?.toast(getString(R.string.download_error))
                return
            } else {
                chapter.downloadID = downloadId
                chapter.downloadStatus = Fetch.STATUS_QUEUED
            }
        }
    }

    /**
     * Locks the fragment instance; the only other method sharing this lock is deleteChapter taking
     * an event.
     */
    @Synchronized
    private fun pauseDownloadChapter(event: PauseDownloadChapter) {
        val chapter = event.chapter
        val fetchInfo = fetch.get(getChapterRequest(chapter))
        if (fetchInfo != null) {
            fetch.pause(fetchInfo.id)
        }

        // The chapter is marked paused even when Fetch has no entry for its request.
        chapter.downloadStatus = Fetch.STATUS_PAUSED
        chapterAdapter?.notifyChapterChanged(chapter)
    }

    @Synchronized
    private fun deleteChapter(event: DeleteChapterEvent) {
        val chapter = event.chapter
        deleteChapter(chapter)
    }

    /**
     * Shared by removeAll, delete events and the error and finished branches of downloadChapter;
     * it drops the Fetch entry by the stored downloadID, deletes the encrypted file and resets
     * status to -900 and progress to -1.
     */
    private fun deleteChapter(bookChapter: BookChapter) {
        fetch.remove(bookChapter.downloadID)
        bookChapter.encryptedFile.delete()
        bookChapter.downloadStatus = -900
        bookChapter.progress = -1
        chapterAdapter?.notifyChapterChanged(bookChapter)
    }

    /**
     * The Fetch id is mapped to a chapter through the adapter; ids the adapter does not know, or
     * any update while the adapter is null, are ignored.
     */
    override fun onUpdate(id: Long, status: Int, progress: Int, downloadedBytes: Long, fileSize: Long, error: Int) {
        val bookChapter = chapterAdapter?.getItem(id)
        if (bookChapter != null) {
            // if got error then reset progress
            if (error == Fetch.ERROR_UNKNOWN) {
                bookChapter.progress = (-1)
            } else {
                bookChapter.progress = (progress)
            }

            // The status is stored before the checks below, so a download removed for lack of
            // space still shows the status Fetch reported.
            bookChapter.downloadStatus = (status)
            when (status) {
                -900 -> getContext()?.toast(getString(R.string.could_not_enqueue_request))
                Fetch.STATUS_QUEUED, Fetch.STATUS_ERROR, -109 -> {
                    // For example, a 50 MB file with 20 MB free triggers the low-space toast and
                    // drops the download from Fetch.
                    if (fileSize > GlobalHelpers.getExternalStorageAvailableSize()) {
                        getContext()?.toast(getString(R.string.low_disk_space))
                        fetch.remove(id)
                    }
                }
            }
            // Fetch reports what went wrong in error, not in status.
            when (error) {
                -117 -> getContext()?.toast(getString(R.string.enqueue_error))
                Fetch.ERROR_BAD_REQUEST -> getContext()?.toast(getString(R.string.bad_request))
                Fetch.ERROR_FILE_NOT_CREATED -> getContext()?.toast(getString(R.string.file_not_created))
                Fetch.ERROR_UNKNOWN -> getContext()?.toast(getString(R.string.unknown_error))
                -113 -> getContext()?.toast(getString(R.string.request_already_exist))
                -112 -> getContext()?.toast(getString(R.string.file_already_created))
                -111 -> getContext()?.toast(getString(R.string.file_missing))
                Fetch.ERROR_SERVER_ERROR -> getContext()?.toast(getString(R.string.server_error))
                -108 -> getContext()?.toast(getString(R.string.low_disk_space))
                -107 -> getContext()?.toast(getString(R.string.write_permission_denied))
                Fetch.ERROR_HTTP_NOT_FOUND -> getContext()?.toast(getString(R.string.requested_url_not_found))
                Fetch.ERROR_UNKNOWN_HOST -> getContext()?.toast(getString(R.string.unknown_host))
                Fetch.ERROR_CONNECTION_TIMEOUT -> getContext()?.toast(getString(R.string.connection_timeout))
            }

            // One redraw after progress, status and any removal have been applied.
            chapterAdapter?.notifyChapterChanged(bookChapter)
        }
    }

    override fun onResume() {
        super.onResume()

        // Taken from the application on every resume, so this fragment always drives the shared
        // playlist instance.
        this.playlistManager = AndroidApplication.playlistManager
        playlistManager.registerPlaylistListener(this)

        val runningState = playlistManager.currentPlaybackState
        // Replays the current state so row play indicators match playback that changed while the
        // fragment was not resumed.
        onPlaybackStateChanged(runningState)

        // Fetch updates reach onUpdate only between this call and removeFetchListeners in onPause.
        fetch.addFetchListener(this)
    }

    override fun onPause() {
        super.onPause()

        playlistManager.unRegisterPlaylistListener(this)
        fetch.removeFetchListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Item changes are not used; rows are updated only from playback state changes.
     */
    override fun onPlaylistItemChanged(currentItem: ChapterMediaItem?, hasNext: Boolean, hasPrevious: Boolean): Boolean {
        return false
    }

    /**
     * Does nothing when the playlist has no current item, whatever the state.
     */
    override fun onPlaybackStateChanged(playbackState: PlaylistServiceCore.PlaybackState): Boolean {
        val currentMediaItem = playlistManager.currentItem
        if (currentMediaItem != null) {
            when (playbackState) {
                PlaylistServiceCore.PlaybackState.PLAYING -> {
                    chapterAdapter?.setPlayingStatus(currentMediaItem.chapter.uuid, true)
                    // reset last playing chapter seek position
                    chapterAdapter?.resetChaptersSeekPosition()

                    // get all chapter which is downloaded and have saved seek position
                    val chapters = book.chapters
                    // After the adapter reset, saved seek positions on downloaded chapters are
                    // also cleared on the chapter objects themselves; a chapter with position 0 is
                    // left alone.
                    val downloadedChapters = chapters.filter { chapter -> chapter.downloadStatus == Fetch.STATUS_DONE && chapter.seekPosition != 0L }

                    for(bookChapter in downloadedChapters) {
                        bookChapter.seekPosition = 0
                    }
                }
                PlaylistServiceCore.PlaybackState.PAUSED ->
                    chapterAdapter?.setPlayingStatus(currentMediaItem.chapter.uuid, false)

                PlaylistServiceCore.PlaybackState.STOPPED -> {
                    // Unlike PAUSED, STOPPED does not pass the current item's uuid to the adapter.
                    chapterAdapter?.setPlayingStatus("", false)
                }
                else -> {
                }
            }
        }

        // Returns false for every state, including those the when block ignores.
        return false
    }
}
