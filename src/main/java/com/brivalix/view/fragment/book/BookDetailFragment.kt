/*
 * Shows the details of one `book` in a tab fragment: it fills the views from the book's fields,
 * wires the share, buy, gift, wishlist and sample buttons, and adds a similar-books slider.
 * `restApi` is injected in onCreateView, before onViewCreated runs updateUI and sets the click
 * listeners. `playlistManager` is only assigned in onResume, so playSample and the playback
 * callbacks depend on resume having happened first. Between onResume and onPause the fragment is
 * registered as a playlist listener, which keeps the sample toggle in step with playback of this
 * book's sample chapter.
 */
package com.brivalix.view.fragment.book

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.devbrackets.android.exomedia.util.TimeFormatUtil
import com.devbrackets.android.playlistcore.listener.PlaylistListener
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.brivalix.AndroidApplication
import com.brivalix.components.SliderView
import com.brivalix.config.GlideApp
import com.brivalix.entity.BookChapter
import com.brivalix.entity.Slider
import com.brivalix.media.ChapterMediaItem
import com.brivalix.media.PlaylistManager
import com.brivalix.net.RestApi
import com.brivalix.utils.Constants
import com.brivalix.utils.ImageUrlFactory
import com.brivalix.utils.Navigator
import com.brivalix.utils.RegistrationUtils
import com.brivalix.utils.TextUtils
import com.brivalix.view.activity.BookActivity

import java.util.LinkedList

import javax.inject.Inject

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class BookDetailFragment : BaseBookTabFragment(), PlaylistListener<ChapterMediaItem> {

    companion object {
        /**
         * Chapter index that marks the sample track. The sample item is built with it, and
         * playSample and currentTrackIsSample compare against it to recognise this book's sample.
         */
        private const val SAMPLE_INDEX = 0
        /**
         * Passed to setId when the one-item sample playlist is started.
         */
        private var PLAYLIST_ID = 4
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity!!.application as AndroidApplication).netComponent.inject(this)
        return inflater.inflate(com.brivalix.R.layout.fragment_book_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // updateUI reads views through requireView, so it can only run once the inflated view has
        // been created.
        updateUI()

        requireView().findViewById<TextView>(com.brivalix.R.id.shareBtn).setOnClickListener { share() }
        requireView().findViewById<Button>(com.brivalix.R.id.buyBtn).setOnClickListener { moveToPurchaseActivity(Constants.EXTRA_PURCHASE) }
        requireView().findViewById<TextView>(com.brivalix.R.id.giftBtn).setOnClickListener { moveToPurchaseActivity(Constants.EXTRA_SEND_GIFT) }
        requireView().findViewById<ToggleButton>(com.brivalix.R.id.playSampleToggle).setOnClickListener { playSample() }
        requireView().findViewById<ToggleButton>(com.brivalix.R.id.wishToggle).setOnClickListener { toggleWish() }
    }

    override fun onResume() {
        super.onResume()
        // Listeners are not registered while paused, so the toggle is synced here with the current
        // state in case playback changed in the meantime.
        playlistManager = AndroidApplication.playlistManager
        playlistManager.registerPlaylistListener(this)
        onPlaybackStateChanged(playlistManager.currentPlaybackState)
    }

    override fun onPause() {
        // Unregistering before super stops playback callbacks from reaching this fragment after it
        // leaves the foreground.
        playlistManager.unRegisterPlaylistListener(this)
        super.onPause()
    }

    @Inject
    lateinit var restApi: RestApi

    /**
     * By the time the click listener runs, the toggle has already flipped, so isChecked is the
     * state the user asked for. On success nothing more is done; an error reverts the toggle.
     */
    fun toggleWish() {

        val wishButton = requireView().findViewById<ToggleButton>(com.brivalix.R.id.wishToggle)

        val wishStatusCall = if (wishButton.isChecked) {
            restApi.addToWishList(book.id)
        } else {
            restApi.removeFromWishList(book.id)
        }

        bindObservable(wishStatusCall).subscribe(
                {},
                { e -> onToggleWishError(e) })
    }

    private fun onToggleWishError(e: Throwable) {
        val wishToggle = requireView().findViewById<ToggleButton>(com.brivalix.R.id.wishToggle)
        // Flipping the toggle back restores the state it had before the failed request.
        wishToggle.toggle()
        isNetworkConnected()
    }

    /**
     * Assigned in onResume from AndroidApplication, and read by playSample, onPlaybackStateChanged
     * and currentTrackIsSample.
     */
    lateinit var playlistManager: PlaylistManager

    fun share() {
        val myIntent = Intent()
        myIntent.action = Intent.ACTION_SEND
        myIntent.putExtra(Intent.EXTRA_SUBJECT, book.title)
        // The shared text is a link built from the book id.
        myIntent.putExtra(Intent.EXTRA_TEXT, "https://www.bookshop.example/book/" + book.id + "/")

        val fmt = getString(com.brivalix.R.string.buy_this_book)
        val msg = String.format(fmt, book.title)

        // Intent extras are keyed, so this put replaces the title stored under EXTRA_SUBJECT
        // above, and the formatted message is what gets sent.
        myIntent.putExtra(Intent.EXTRA_SUBJECT, msg)
        myIntent.type = "text/plain"
        startActivity(myIntent)
    }

    private fun moveToPurchaseActivity(purpose: String) {
        // Without an access token the login screen opens instead. Otherwise the purchase screen
        // gets the book and a purpose, either EXTRA_PURCHASE or EXTRA_SEND_GIFT.
        if (!RegistrationUtils.accessTokenGranted()) {
            Navigator().showLogin(context!!)
        } else {
            Navigator().showPurchase(context!!, book.id, book.title, book.price.toLong(), purpose)
        }
    }

    /**
     * Fills every view from `book`. Each labelled field goes through TextUtils.setValueOrHideView
     * together with its label string.
     */
    private fun updateUI() {

        if (book.comingSoon) {
            val comingSoon = requireView().findViewById<TextView>(com.brivalix.R.id.comingSoonFlag)
            comingSoon.visibility = View.VISIBLE
        }

        val title = requireView().findViewById<TextView>(com.brivalix.R.id.titleTV)
        TextUtils.setValueOrHideView(title, book.title)

        val voiceActor = requireView().findViewById<TextView>(com.brivalix.R.id.voiceActorTV)
        val voiceLabel = getString(com.brivalix.R.string.voice_by)
        TextUtils.setValueOrHideView(voiceActor, voiceLabel, book.voiceActor)

        val producer = requireView().findViewById<TextView>(com.brivalix.R.id.producerTV)
        val producerLabel = getString(com.brivalix.R.string.produce_by)
        TextUtils.setValueOrHideView(producer, producerLabel, book.producer)

        val translator = requireView().findViewById<TextView>(com.brivalix.R.id.translatorTV)
        val translatorLabel = getString(com.brivalix.R.string.translated_by)
        TextUtils.setValueOrHideView(translator, translatorLabel, book.translator)

        val compiler = requireView().findViewById<TextView>(com.brivalix.R.id.compilerTV)
        val compilerLabel = getString(com.brivalix.R.string.compiled_by)
        TextUtils.setValueOrHideView(compiler, compilerLabel, book.compiler)

        val size = requireView().findViewById<TextView>(com.brivalix.R.id.sizeTV)
        val sizeLabel = getString(com.brivalix.R.string.size_value)
        val sizeInBytes: Long = book.size
        // Integer division drops the remainder, for example 5,500,000 bytes gives 5.
        TextUtils.setValueOrHideView(size, sizeLabel, sizeInBytes / 1024 / 1024)

        val duration = requireView().findViewById<TextView>(com.brivalix.R.id.durationTV)
        val durationLabel = getString(com.brivalix.R.string.duration)
        // The book duration is multiplied by 1000 for formatMs, for example 3725 becomes 3,725,000
        // ms.
        val durationInMillis = (book.duration * 1000).toLong()
        TextUtils.setValueOrHideView(duration, durationLabel, TimeFormatUtil.formatMs(durationInMillis))

        val description = requireView().findViewById<ExpandableTextView>(com.brivalix.R.id.descriptionTV)
        val descLabel = getString(com.brivalix.R.string.book_description)
        TextUtils.setValueOrHideView(description, descLabel, book.description)

        val rateCount = requireView().findViewById<TextView>(com.brivalix.R.id.rateCountTV)
        TextUtils.setValueOrHideView(rateCount, "(" + book.rateCount + ")")

        // A price of 0 hides the price. A non-zero price shows a single value when there is no
        // distinct undiscounted price, and otherwise shows both values.
        if (book.price == 0) {
            val price = requireView().findViewById<TextView>(com.brivalix.R.id.priceTV)
            price.visibility = View.GONE
        } else {
            if (book.undiscountedPrice == 0 || book.undiscountedPrice == book.price) {
                val price = requireView().findViewById<TextView>(com.brivalix.R.id.priceTV)

                val priceLabel = getString(com.brivalix.R.string.price_value)
                // Integer division by 10, for example a price of 25005 is shown from 2500.
                val p = String.format(priceLabel, book.price / 10)
                price.text = p
            } else {
                val undiscountedPrice = book.undiscountedPrice / 10
                val undiscountedPriceLabel = getString(com.brivalix.R.string.price_value)
                val undiscountedPriceText = String.format(undiscountedPriceLabel, undiscountedPrice)

                // The length of the undiscounted text is the end of the strikethrough span, so the
                // space and the current price that follow are not struck.
                val offset = undiscountedPriceText.length
                val currentPriceLabel = getString(com.brivalix.R.string.toman_value)

                val currentPriceText = String.format(currentPriceLabel, (book.price / 10).toString())

                val bothPricesText = undiscountedPriceText + " " + currentPriceText

                val priceTV = requireView().findViewById<TextView>(com.brivalix.R.id.priceTV)
                // The SPANNABLE buffer type is what allows the cast to Spannable below.
                priceTV.setText(bothPricesText, TextView.BufferType.SPANNABLE)

                // strike through the undiscounted price shown before the current one
                val spannable = priceTV.text as Spannable
                spannable.setSpan(StrikethroughSpan(), 5, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            }
        }
        val ratingBar = requireView().findViewById<MaterialRatingBar>(com.brivalix.R.id.ratingBar)
        ratingBar.rating = book.averageRate.toFloat()

        val wishToggle = requireView().findViewById<ToggleButton>(com.brivalix.R.id.wishToggle)
        wishToggle.isChecked = book.wished

        val playSampleToggle = requireView().findViewById<ToggleButton>(com.brivalix.R.id.playSampleToggle)
        // The sample toggle is shown only when the book has a sample.
        playSampleToggle.visibility = if (!book.hasSample) View.GONE else View.VISIBLE

        // Loads the cover through the image URL factory with width 500. The placeholder is shown
        // while loading, and the memory cache is bypassed.
        GlideApp.with(this)
                .load(ImageUrlFactory.getUrl(book.coverImage, 500, "cover"))
                .skipMemoryCache(true)
                .placeholder(com.brivalix.R.drawable.cover)
                .into(requireView().findViewById<ImageView>(com.brivalix.R.id.coverImageView))

        // hideItems runs before the buy-access check below, which can hide the buy and gift
        // buttons again on its own conditions.
        hideItems()

        // The slider is appended to the layout only when there are similar books.
        if (!book.similarBooks.isEmpty()) {
            layoutSimilarBooks()
        }

        // The buy and gift buttons are hidden either when buy access is not granted or when the
        // price is 0, whatever hideItems decided.
        if (!RegistrationUtils.buyAccessGranted() || book.price == 0) {
            val buyBtn = requireView().findViewById<Button>(com.brivalix.R.id.buyBtn)
            buyBtn.visibility = View.GONE

            val giftBtn = requireView().findViewById<TextView>(com.brivalix.R.id.giftBtn)
            giftBtn.visibility = View.GONE
        }
    }

    private fun layoutSimilarBooks() {
        val title = getString(com.brivalix.R.string.similar_books)
        val slider = Slider(title, book.similarBooks)
        val sliderView = SliderView(context!!, slider)

        val layout = requireView().findViewById<LinearLayout>(com.brivalix.R.id.layout)
        layout.addView(sliderView)
    }

    /**
     * Owning the book hides buy and wish. Being free also hides gift. Both conditions can hold,
     * and hiding a view twice has no further effect.
     */
    fun hideItems() {
        if (book.owned) {
            val items = arrayOf<Button>(
                    requireView().findViewById(com.brivalix.R.id.buyBtn),
                    requireView().findViewById(com.brivalix.R.id.wishToggle))

            for (item in items) {
                item.visibility = View.GONE
            }
        }

        if (book.isFree) {
            val items = arrayOf<TextView>(
                    requireView().findViewById(com.brivalix.R.id.buyBtn),
                    requireView().findViewById(com.brivalix.R.id.wishToggle),
                    requireView().findViewById(com.brivalix.R.id.giftBtn))

            for (item in items) {
                item.visibility = View.GONE
            }
        }
    }

    /**
     * The toggle has already flipped when this runs. Unchecked pauses through invokePausePlay.
     * Checked first resumes this book's sample if it is the current item and not stopped.
     * Otherwise it requires a network connection and starts a new one-item playlist.
     */
    fun playSample() {
        val playButton = requireView().findViewById<ToggleButton>(com.brivalix.R.id.playSampleToggle)

        if (!playButton.isChecked) {
            playlistManager.invokePausePlay()
        } else {
            val currentItem = playlistManager.currentItem
            if (currentItem != null
                    && currentItem.chapter.bookId == book.id
                    && currentItem.chapter.index == SAMPLE_INDEX) {
                if (playlistManager.currentPlaybackState != PlaylistServiceCore.PlaybackState.STOPPED) {
                    playlistManager.invokePausePlay()
                    return
                }
            }

            if (!isNetworkConnected()) {
                // Offline, the toggle is unchecked again so it does not show playback that never
                // started.
                playButton.isChecked = false
                return
            }

            (activity as BookActivity).setControlBarState(true)
            val items = LinkedList<ChapterMediaItem>()
            items.add(ChapterMediaItem(getSample()))
            // The playlist holds only the sample, so position 0 is both the start index and the
            // item played.
            playlistManager.setParameters(items, 0)
            playlistManager.setId(PLAYLIST_ID.toLong())
            playlistManager.play(0, false)
        }
    }

    /**
     * Builds a chapter carrying the sample label, SAMPLE_INDEX and the book id, which is what
     * currentTrackIsSample later matches on. Title, cover and voice are then copied from the book,
     * with voice taken from the compiler field.
     */
    private fun getSample(): BookChapter {
        return BookChapter(
                "",
                0,
                getString(com.brivalix.R.string.sample),
                0,
                SAMPLE_INDEX,
                0,
                book.id
        ).also {
            it.title = book.title
            it.coverImage = book.coverImage
            it.voice = book.compiler
        }
    }

    /**
     * Same test that playSample makes inline: the current item is this book's chapter at
     * SAMPLE_INDEX.
     */
    private fun currentTrackIsSample(): Boolean {
        val currentItem = playlistManager.currentItem
        return (currentItem != null
                && currentItem.chapter.bookId == book.id
                && currentItem.chapter.index == SAMPLE_INDEX)
    }

    /**
     * Only changes the toggle while this book's sample is the current item. PLAYING checks it;
     * PAUSED, STOPPED and ERROR uncheck it; other states leave it unchanged. `view` is read
     * null-safely because the callback can arrive when no view exists.
     */
    override fun onPlaybackStateChanged(playbackState: PlaylistServiceCore.PlaybackState): Boolean {
        if (currentTrackIsSample()) {
            val playButton = view?.findViewById<ToggleButton>(com.brivalix.R.id.playSampleToggle)
            if (playButton != null) {
                when (playbackState) {
                    PlaylistServiceCore.PlaybackState.PLAYING -> {
                        playButton.isChecked = true
                    }
                    PlaylistServiceCore.PlaybackState.PAUSED -> {
                        playButton.isChecked = false
                    }
                    PlaylistServiceCore.PlaybackState.STOPPED -> {
                        playButton.isChecked = false
                    }
                    PlaylistServiceCore.PlaybackState.ERROR -> {
                        playButton.isChecked = false
                    }
                    else -> {}
                }
            }
        }
        return false
    }

    /**
     * Item changes are ignored; the toggle is driven only by playback state.
     */
    override fun onPlaylistItemChanged(item: ChapterMediaItem?, hasNext: Boolean, hasPrevious: Boolean): Boolean {
        return false
    }

}
