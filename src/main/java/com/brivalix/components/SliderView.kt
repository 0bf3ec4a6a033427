/*
 * Builds a vertical block from a Slider: a title above a horizontal list of book cards. The
 * constructor inflates the layout and configures the list before setData fills it, so setData
 * relies on the inflated ids already being present. When the title contains a particular word, the
 * list scrolls toward position 4 after one second, then back to position 0 a second later. The
 * adapter is cleared when the view leaves the window.
 */
package com.brivalix.components

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivalix.R
import com.brivalix.adapter.SlidesAdapter
import com.brivalix.entity.Slider

class SliderView : LinearLayout {

    constructor(context: Context, slider: Slider) : super(context) {
        initializeViews()
        setData(slider)
    }

    private fun initializeViews() {
        // Fills the parent's width and wraps its height; a parent's addView with its own params
        // can replace these.
        layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        this.orientation = VERTICAL
        //inflating views
        LayoutInflater.from(getContext())
                .inflate(R.layout.slider, this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // Tells RecyclerView that adapter content changes do not alter its own size.
        recyclerView.setHasFixedSize(true)

        // The third argument reverses the layout, so position 0 starts at the edge opposite to a
        // normal horizontal list.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true)
        findViewById<RecyclerView>(R.id.recyclerView).isHorizontalScrollBarEnabled = false
    }

    /**
     * Each call installs a new SlidesAdapter, so calling it again rebinds the view to a different
     * Slider.
     */
    fun setData(slider: Slider) {
        findViewById<RecyclerView>(R.id.recyclerView).adapter = SlidesAdapter(slider.items, R.layout.book_card_item, context)
        findViewById<TextView>(R.id.sliderTitle).text = slider.title

        // Reads back the text that was just set, so the check effectively runs against
        // slider.title.
        val text = findViewById<TextView>(R.id.sliderTitle).text
        if (text.contains("تازه")) {
            // Both runnables go through the RecyclerView's message queue: the first scroll starts
            // about 1000 ms after setData, and the return scroll about 1000 ms after that.
            findViewById<RecyclerView>(R.id.recyclerView).postDelayed(object : Runnable {
                override fun run() {
                    findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(4);

                    findViewById<RecyclerView>(R.id.recyclerView).postDelayed(object : Runnable {
                        override fun run() {
                            findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0);
                        }
                    }, 1000) // delay in milliseconds before scrolling back to the start
                }
            }, 1000) // delay in milliseconds when to start the animation
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching drops the adapter, so the list no longer holds the slides or the adapter's
        // context.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = null
    }
}
