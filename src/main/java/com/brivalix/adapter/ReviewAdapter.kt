/*
 * Lists reviews, with each row showing the review title, separate book and voice ratings, any
 * comments, and a cover image. Tapping the cover or the title passes the review's bookId to the
 * navigator. Views are found by id on every bind because the holder stores none.
 */
package com.brivalix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivalix.R
import com.brivalix.entity.ReviewBean
import com.brivalix.utils.Navigator
import com.brivalix.utils.setImageBeforeDraw

import me.zhanghai.android.materialratingbar.MaterialRatingBar

/**
 * layout must provide the title, bookRateBar, voiceRateBar, commentBox and image ids.
 */
class ReviewAdapter(private val reviews: List<ReviewBean>, private val layout: Int, val context: Context) : RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder>() {


    class ReviewViewHolder(view: View) : RecyclerView.ViewHolder(view)



    private val inflater = LayoutInflater.from(context)
    val navigator = Navigator()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = inflater.inflate(layout, parent, false)
        return ReviewViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        val review = reviews[position]
        holder.itemView.findViewById<TextView>(R.id.title).text = review.title
        holder.itemView.findViewById<MaterialRatingBar>(R.id.bookRateBar).rating = review.bookRate
        holder.itemView.findViewById<MaterialRatingBar>(R.id.voiceRateBar).rating = review.voiceRate

        // Comments are joined with a blank line between them under a fixed label line, so ["a",
        // "b"] shows the label, a newline, then "a\n\nb". An empty list hides the box, so a
        // recycled row shows no old text.
        if (review.comments.isNotEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.commentBox).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.commentBox).text = "نظر:\n" + review.comments.joinToString("\n\n")
        } else {
            holder.itemView.findViewById<TextView>(R.id.commentBox).visibility = View.GONE
        }

        // Both listeners are set again on each bind, so a recycled row always leads to its current
        // review's book.
        holder.itemView.findViewById<ImageView>(R.id.image).setOnClickListener { navigator.showBook(context, review.bookId) }
        holder.itemView.findViewById<TextView>(R.id.title).setOnClickListener{ navigator.showBook(context, review.bookId) }

        // The image is set through setImageBeforeDraw, with R.drawable.cover as the second
        // argument and no circular flag.
        holder.itemView.findViewById<ImageView>(R.id.image).setImageBeforeDraw(review.coverImage,R.drawable.cover)
    }

    override fun getItemCount(): Int {
        return reviews.size
    }



}
