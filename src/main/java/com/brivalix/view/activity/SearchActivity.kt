/*
 * Shows an expanded search field with a hint and hides the top search button, opening results
 * through the navigator when a query is submitted.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.SearchView
import com.brivalix.R

/**
 * Activity for Search Page
 *
 */
class SearchActivity : BaseActivity(), SearchView.OnQueryTextListener {
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_search)
        findViewById<ImageButton>(R.id.searchButtonTop).visibility = View.GONE
        findViewById<SearchView>(R.id.searchView).isIconified = false
        findViewById<SearchView>(R.id.searchView).queryHint = getString(R.string.search_hint)

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Disables the transition animation when this screen is left.
        overridePendingTransition(0, 0)
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Only queries of three or more characters open results; returning true marks the submit
        // as handled either way.
        if (query.length > 2) {
            navigator.showSearchResult(this, query)
        }
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        return false
    }
}
