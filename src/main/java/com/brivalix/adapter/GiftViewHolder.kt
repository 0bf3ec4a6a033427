/*
 * Binds one Gift row. A used gift shows a received label, and an unused one shows a share button
 * that sends the gift message through the system chooser. In both cases the title, the formatted
 * code and a cover image loaded through Glide are set.
 */
package com.brivalix.adapter

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivalix.R
import com.brivalix.config.GlideApp
import com.brivalix.db.entity.Gift
import com.brivalix.utils.FontUtils
import com.brivalix.utils.ImageUrlFactory

import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

class GiftViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun bind(item: Gift) {
        // Both branches set the visibility of both views, so a recycled holder never keeps the
        // previous gift's state.
        if (item.used) {
            containerView.findViewById<TextView>(R.id.received).visibility = View.VISIBLE
            containerView.findViewById<Button>(R.id.share).visibility = View.GONE
        } else {
            containerView.findViewById<TextView>(R.id.received).visibility = View.GONE
            containerView.findViewById<Button>(R.id.share).visibility = View.VISIBLE
            // The message is built only when the button is tapped, from the gift_message format
            // with the book name and then the gift code as its two arguments.
            containerView.findViewById<Button>(R.id.share).setOnClickListener {
                val text = String.format(containerView.context.getString(R.string.gift_message),item.bookName,item.giftCode)
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT,"واوخوان")
                intent.putExtra(Intent.EXTRA_TEXT,text)
                // Intent.createChooser lets the user pick any app that accepts a plain-text
                // ACTION_SEND.
                containerView.context.startActivity(Intent.createChooser(intent,"ارسال کد هدیه از طریق: "));

            }
        }
        containerView.findViewById<TextView>(R.id.title).text = item.bookName
        // Locale.US keeps the code's formatted digits from following the device locale, and the
        // English font is applied right after.
        containerView.findViewById<TextView>(R.id.code).text = String.format(Locale.US, containerView.context.getString(R.string.gift_code), item.giftCode)
        FontUtils.setEnglishFont(containerView.findViewById<TextView>(R.id.code))
        // The URL is built from the gift's bookId with 300 as the second argument, and the cover
        // drawable shows until Glide finishes loading.
        GlideApp.with(containerView.context).load(ImageUrlFactory.getUrl(item.bookId, 300))
                .placeholder(R.drawable.cover).into(containerView.findViewById<ImageView>(R.id.coverImage))
    }
}
