/*
 * Holds a list of gifts that only grows until it is cleared, and binds each gift to a
 * GiftViewHolder inflated from gift_item.
 */
package com.brivalix.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivalix.R
import com.brivalix.db.entity.Gift
import com.brivalix.utils.inflate

class GiftsAdapter : RecyclerView.Adapter<GiftViewHolder>() {

    private var items = ArrayList<Gift>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        return GiftViewHolder(parent.inflate(R.layout.gift_item))
    }

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun clear() {
        this.items = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * addAll only appends and never checks for duplicates, so reloading needs clear first. Each
     * change redraws every row through notifyDataSetChanged.
     */
    fun addAll(gifts: List<Gift>) {
        this.items.addAll(gifts)
        notifyDataSetChanged()
    }


}
