/*
 * Shows a fixed list of comments in a RecyclerView, inflating the caller's row layout for each
 * holder and filling in the body, author name, date and avatar on bind. The holder keeps no view
 * references, so every bind looks up each child by id again. Tapping a row passes that row's user
 * to the shared navigator.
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
import com.brivalix.entity.CommentItem
import com.brivalix.utils.Navigator
import com.brivalix.utils.SolarDate
import com.brivalix.utils.setImageBeforeDraw

import java.util.Date

/**
 * rowLayout must contain the body, user, timestamp and profilePicture ids, or the bind throws when
 * it sets a missing view.
 */
class CommentsAdapter(private val comments: List<CommentItem>, private val rowLayout: Int, val context: Context) :
        RecyclerView.Adapter<CommentsAdapter.CommentsViewHolder>() {

    val navigator = Navigator()

    private val inflater = LayoutInflater.from(context)


    class CommentsViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CommentsViewHolder {
        val v = inflater.inflate(rowLayout, viewGroup, false)
        return CommentsViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: CommentsViewHolder, position: Int) {
        val item = comments[position]
        viewHolder.itemView.findViewById<TextView>(R.id.body).text = item.body
        viewHolder.itemView.findViewById<TextView>(R.id.user).text = item.user.fullName
        // Date reads item.timestamp as epoch milliseconds, and the three fields are joined by
        // single spaces, so year 1402, month 5 and date 9 show as "1402 5 9".
        val solarDate = SolarDate.SolarCalendar(Date(item.timestamp))
        viewHolder.itemView.findViewById<TextView>(R.id.timestamp).text = "${solarDate.year} ${solarDate.month} ${solarDate.date}"
        // The listener is replaced on every bind, so a recycled row always passes the user at its
        // current position.
        viewHolder.itemView.setOnClickListener { navigator.showProfile(context, item.user) }

        viewHolder.itemView.findViewById<ImageView>(R.id.profilePicture).setImageBeforeDraw(item.user.profilePicture,R.drawable.avatar,circular = true)

    }

    override fun getItemCount(): Int = comments.size

    override fun getItemId(position: Int): Long = comments[position].id.toLong()


}
