/*
 * Renders book chapters as RecyclerView rows, each with a caption, a background colour and play,
 * pause, download and delete buttons, plus a progress bar, all set from the chapter's Fetch
 * download status. Button taps do no work here; each one posts an event to the RxBus singleton for
 * other code to handle. The only shared state is playingChapterUUID and playing: setPlayingStatus
 * writes them and asks for the affected rows to be rebound. During binding, setPlayPauseIcon reads
 * them to pick the icon, and the play listener reads them to choose between toggling and starting.
 * Chapters can be found by uuid or by download id, and notifyChapterChanged redraws one row.
 */
package com.brivalix.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivalix.R
import com.brivalix.bus.RxBus
import com.brivalix.entity.BookChapter
import com.brivalix.event.DeleteChapterEvent
import com.brivalix.event.DownloadChapterEvent
import com.brivalix.event.PauseDownloadChapter
import com.brivalix.event.PlayPauseChapterEvent
import com.brivalix.event.StartChapterEvent
import com.brivalix.event.VavEvent
import com.tonyodev.fetch.Fetch

class ChaptersAdapter(private val chapters: List<BookChapter>,
                      private val inflater: LayoutInflater
) : RecyclerView.Adapter<ChaptersAdapter.ChaptersViewHolder>() {
    /**
     * An empty string means no chapter is playing. Otherwise it holds the uuid that play-button
     * taps and icons are matched against.
     */
    private var playingChapterUUID: String = ""
    /**
     * Only affects a row whose uuid equals playingChapterUUID; there, false shows the play icon
     * instead of pause.
     */
    private var playing: Boolean = true
    /**
     * Background for rows that are downloaded and have a saved seek position above zero; every
     * other row gets white.
     */
    private val highlight = Color.parseColor("#8fdbfd")
    private val white = Color.parseColor("#ffffff")

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ChaptersViewHolder {
        // create a new view
        val view = this.inflater.inflate(R.layout.book_chapter, parent, false)
        return ChaptersViewHolder(view)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: ChaptersViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val chapter = chapters.get(position)
        val captionView = holder.itemView.findViewById<TextView>(R.id.caption)
        captionView.text = chapter.caption
        // Highlight downloaded chapters that have a saved playback position
        holder.itemView.findViewById<RelativeLayout>(R.id.container)
            .setBackgroundColor(highlight.takeIf { (chapter.downloadStatus == Fetch.STATUS_DONE && chapter.seekPosition > 0L) } ?: white)

        // Rows are recycled, so every branch sets the visibility of all five views; a view left
        // unset would keep whatever state the previously bound chapter gave it.
        when (chapter.downloadStatus) {
            // No progress value is known yet, so the bar is indeterminate. Pause is offered but
            // delete is not.
            Fetch.STATUS_QUEUED -> {
                holder.itemView.findViewById<ImageButton>(R.id.play).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).setIndeterminate(true)
                holder.itemView.findViewById<ImageButton>(R.id.pause).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageButton>(R.id.download).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.delete).visibility = View.GONE

            }
            Fetch.STATUS_DOWNLOADING -> {
                holder.itemView.findViewById<ImageButton>(R.id.play).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).setIndeterminate(false)
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).setProgress(chapter.progress)
                holder.itemView.findViewById<ImageButton>(R.id.pause).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageButton>(R.id.download).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.delete).visibility = View.VISIBLE
            }
            // Shows the stored progress with the download button offered again next to delete.
            Fetch.STATUS_PAUSED -> {
                holder.itemView.findViewById<ImageButton>(R.id.play).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).setProgress(chapter.progress)
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).setIndeterminate(false)
                holder.itemView.findViewById<ImageButton>(R.id.pause).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.download).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageButton>(R.id.delete).visibility = View.VISIBLE
            }
            // Only play and delete are shown, and the progress bar is hidden.
            Fetch.STATUS_DONE -> {
                holder.itemView.findViewById<ImageButton>(R.id.play).visibility = View.VISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                holder.itemView.findViewById<ImageButton>(R.id.download).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.pause).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.delete).visibility = View.VISIBLE
            }
            else -> {
                // Any other status shows only the download button. Play uses INVISIBLE rather than
                // GONE, so its space in the row stays reserved.
                holder.itemView.findViewById<ImageButton>(R.id.play).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).progress = chapter.progress
                holder.itemView.findViewById<ImageButton>(R.id.delete).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.pause).visibility = View.GONE
                holder.itemView.findViewById<ImageButton>(R.id.download).visibility = View.VISIBLE
                holder.itemView.findViewById<ProgressBar>(R.id.progressBar).setIndeterminate(false)
            }
        }

        val playButtonView = holder.itemView.findViewById<ImageButton>(R.id.play)
        // The icon depends on the adapter's shared playing state as well as the chapter, so
        // setPlayingStatus must rebind rows for the icon to change.
        setPlayPauseIcon(playButtonView, chapter.uuid)
        // Listeners capture the chapter at this position. Because each bind replaces them, a
        // recycled holder posts events only for the chapter it currently shows.
        holder.itemView.findViewById<ImageButton>(R.id.download).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    sendRxBusEvent(DownloadChapterEvent(chapter))
                }
            })

        holder.itemView.findViewById<ImageButton>(R.id.delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendRxBusEvent(DeleteChapterEvent(chapter))
            }

        })

        holder.itemView.findViewById<ImageButton>(R.id.pause).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendRxBusEvent(PauseDownloadChapter(chapter))
            }

        })

        holder.itemView.findViewById<ImageButton>(R.id.play).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Tapping the chapter that is already current toggles it. For example, with
                    // playingChapterUUID "a", tapping "a" posts PlayPauseChapterEvent, while
                    // tapping "b", or any chapter when nothing is current, posts
                    // StartChapterEvent.
                    if(playingChapterUUID.isNotEmpty() && playingChapterUUID == chapter.uuid){
                        sendRxBusEvent(PlayPauseChapterEvent(chapter))
                    }else{
                        sendRxBusEvent(StartChapterEvent(chapter))
                    }
                }
            }
        )
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return chapters.size
    }
    /**
     * Clears the saved position of every downloaded chapter that has one, then rebinds each such
     * row so its highlight reverts to white.
     */
    fun resetChaptersSeekPosition() {
        val list = arrayListOf<BookChapter>()
        for (chapter in chapters) {
            if (chapter.downloadStatus == Fetch.STATUS_DONE && chapter.seekPosition > 0) {
                list.add(chapter)
            }
        }
        for (chapter in list) {
            chapter.seekPosition = 0L
            notifyChapterChanged(chapter)
        }
    }

    /**
     * Returns the first chapter whose uuid matches, or null if none does.
     */
    private fun getItem(uuid: String?): BookChapter? {
        return chapters.find { it.uuid == uuid }
    }

    fun notifyChapterChanged(chapter: BookChapter?) {
        if (chapter == null){
            return
        }
        // Looks the chapter up by uuid so that a different instance with the same uuid still maps
        // to its row in this list.
        this.notifyItemChanged(chapters.indexOf(getItem(chapter.uuid)))
    }
    fun getItem(downloadID: Long): BookChapter? {
        // Ids below 1 return null without searching; otherwise the first chapter with that
        // downloadID is returned.
        return if (downloadID >= 1) chapters.find { it.downloadID == downloadID } else null
    }
    /**
     * The row id is the chapter's own id converted to Long, rather than its position.
     */
    override fun getItemId(position: Int): Long {
        return chapters.get(position).id.toLong()
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class ChaptersViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Shares the adapter's monitor with setPlayPauseIcon. The old row is looked up before the uuid
     * is replaced, because afterwards it could no longer be found. For example, moving from "a" to
     * "b" rebinds "a" with a play icon and "b" with an icon set by the new playing flag.
     */
    @Synchronized
    fun setPlayingStatus(uuid: String, playing: Boolean) {
        this.playing = playing
        notifyChapterChanged(getItem(playingChapterUUID))
        playingChapterUUID = uuid
        notifyChapterChanged(getItem(playingChapterUUID))
    }

    /**
     * Every row action goes through this single RxBus.getInstance() post.
     */
    private fun sendRxBusEvent(event: VavEvent) {
        RxBus.getInstance().post(event)
    }

    @Synchronized
    private fun setPlayPauseIcon(imageButton: ImageButton, uuid: String?) {
        if (uuid == null){
            return
        }
        // The pause icon appears only when this row's uuid is the current one and playing is true;
        // an empty current uuid always yields play.
        if ((playingChapterUUID.isEmpty()) || (uuid != playingChapterUUID) || !playing) {
            imageButton.setImageResource(R.drawable.playlistcore_ic_play_arrow_black)
        }else{
            imageButton.setImageResource(R.drawable.playlistcore_ic_pause_black)
        }
    }
}
