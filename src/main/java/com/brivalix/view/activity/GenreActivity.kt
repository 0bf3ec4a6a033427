/*
 * Shows a list of genres fetched through the injected RestApi and opens the book list for the
 * tapped genre. onCreate injects first, wires the pull-to-refresh and item-click listeners, then
 * calls onRefresh directly so the first load follows the same path as a swipe. Both setData and
 * onError clear the refreshing spinner, so it stops whatever the outcome.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.net.RestApi
import kotlinx.android.synthetic.main.activity_genre.*
import javax.inject.Inject

class GenreActivity : BaseActivity() , AdapterView.OnItemClickListener , SwipeRefreshLayout.OnRefreshListener {
    @Inject
    lateinit var cachedRestApi: RestApi

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_genre)
        (application as AndroidApplication).netComponent.inject(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        genresList.onItemClickListener = this
        onRefresh()
    }


    override fun onRefresh() {
        // Set by hand because the first call comes from onCreate, not from a swipe gesture, so the
        // spinner would not otherwise show.
        swipeRefreshLayout.isRefreshing = true

        val observable = cachedRestApi.getGenres().bindObservable()
        observable.subscribe({setData(it)},{onError(it)})

    }

    private fun setData(genres : List<String>){
        swipeRefreshLayout.isRefreshing = false
        // A new adapter replaces the old one on every refresh, holding the genre names as plain
        // strings.
        genresList.adapter = ArrayAdapter<String>(this , android.R.layout.simple_list_item_1  , genres)
    }


    private fun onError(e : Throwable){
        swipeRefreshLayout.isRefreshing = false
        isNetworkConnected()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The adapter holds only Strings, so this cast matches what setData supplied.
        val genre = parent.adapter.getItem(position) as String
        navigator.showBooksByGenre(this,genre)
    }

}
