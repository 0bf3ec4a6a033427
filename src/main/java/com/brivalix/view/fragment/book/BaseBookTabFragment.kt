/*
 * Gives book tab fragments the hosting BookActivity's book and the application's Fetch instance,
 * both looked up again on every access.
 */
package com.brivalix.view.fragment.book

import com.tonyodev.fetch.Fetch
import com.brivalix.AndroidApplication
import com.brivalix.entity.BookItem
import com.brivalix.view.activity.BookActivity
import com.brivalix.view.fragment.BaseFragment

open class BaseBookTabFragment : BaseFragment() {
    /**
     * Throws if the fragment is detached, hosted by another activity type, or the book is still
     * null.
     */
    protected val book: BookItem
        get() = (activity as BookActivity).book!!

    val fetch: Fetch
        get() {
            // Throws when called while the fragment is detached.
            return (activity!!.application as AndroidApplication).fetch
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
