/*
 * Scroll listener that asks a subclass for more items when the list nears its end, gated by the
 * subclass's loading and last-page flags.
 */
package com.brivalix.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * ادپتور پیمایش برای تشخیص رسیدن به انتهای صفحه
 * @param layoutManager ادپتور مدیریت پیمایش
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (!isLoading() && !isLastPage()) {
            // Fires within three items of the end: 10 visible from position 8 of 21 gives 10 + 8 +
            // 3 = 21 ≥ 21. The ≥ 0 check skips NO_POSITION on an empty list.
            if (visibleItemCount + firstVisibleItemPosition + 3 >= totalItemCount
                    && firstVisibleItemPosition >= 0) {
                loadMoreItems()
            }
        }
    }

    protected abstract fun loadMoreItems()

    abstract fun isLastPage(): Boolean

    /**
     * Must become true once loadMoreItems starts, or every scroll event requests again.
     */
    abstract fun isLoading(): Boolean
}
