/*
 * Binds a list of BookSlide entries to card rows built from a layout the caller supplies, filling
 * the title, compiler, voice actor, rating count, rating bar, a coming-soon badge and a cover
 * image for each position. The compiler and voice-actor prefixes are read from resources once, at
 * construction, and reused on every bind. The type of the context decides whether the badge may
 * appear. Clicking a card asks the Navigator to open that book by its id.
 */
package com.brivalix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivalix.R
import com.brivalix.entity.BookSlide
import com.brivalix.utils.Navigator
import com.brivalix.utils.TextUtils
import com.brivalix.utils.setImageBeforeDraw
import com.brivalix.view.activity.MainActivity

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class SlidesAdapter(private val slides: List<BookSlide>, private val rowLayout: Int, var context: Context) : RecyclerView.Adapter<SlidesAdapter.SlidesViewHolder>() {
    internal val navigator = Navigator()
    /**
     * Evaluated once; when the adapter is hosted in MainActivity, the coming-soon badge stays
     * hidden for every slide.
     */
    private val isMainActivity: Boolean = context is MainActivity
    private val compilerPrefix: String
    private val voiceActorPrefix: String

    init {
        compilerPrefix = context.getString(R.string.compiled_by)
        voiceActorPrefix = context.getString(R.string.voice_by)
    }

    class SlidesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * The layout comes from the constructor, so every id looked up in onBindViewHolder must exist
     * in whatever layout is passed. attachToRoot is false because RecyclerView adds the row
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlidesViewHolder {
        val view = LayoutInflater.from(context).inflate(rowLayout, parent, false)
        return SlidesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlidesViewHolder, position: Int) {
        // The holder caches no views, so each bind looks every child up again with findViewById.
        val slide = slides[position]

        val title = holder.itemView.findViewById<TextView>(R.id.caption)
        title.text = slide.title
        title.isSelected = true

        val compiler = holder.itemView.findViewById<TextView>(R.id.compiler)
        TextUtils.setValueOrHideView(compiler, compilerPrefix, slide.compiler)
        compiler.isSelected = true

        val voiceActor = holder.itemView.findViewById<TextView>(R.id.voiceActor)
        TextUtils.setValueOrHideView(voiceActor, voiceActorPrefix, slide.voiceActor)
        voiceActor.isSelected = true

        val rateCount = holder.itemView.findViewById<TextView>(R.id.rateCount)
        // The count is wrapped in parentheses; for example, 12 is shown as "(12)".
        rateCount.text = "(" + slide.rateCount + ")"

        val rate = holder.itemView.findViewById<MaterialRatingBar>(R.id.ratingBar)
        rate.rating = slide.averageRate

        val comingSoonFlag = holder.itemView.findViewById<TextView>(R.id.comingSoonFlag)
        comingSoonFlag.visibility = if (slide.comingSoon && !isMainActivity) View.VISIBLE else View.GONE

        val bookCardLayout = holder.itemView.findViewById<LinearLayout>(R.id.bookItemLayout)
        // The listener captures this slide's id, and each rebind replaces it, so a recycled row
        // opens the book it currently shows.
        bookCardLayout.setOnClickListener { navigator.showBook(context, slide.id) }

        val image = holder.itemView.findViewById<ImageView>(R.id.image)
        image.setImageBeforeDraw(slide.image, R.drawable.cover)
    }

    override fun getItemCount(): Int {
        return slides.size
    }

}
