/*
 * Shows the user passed in the launching intent and pages that user's reviews from RestApi into a
 * RecyclerView. The reviews list, offset and lastPage are shared state: loadNextItems requests
 * limit items at offset, feedData appends them and advances offset, and onRefresh resets all three
 * before reloading. The swipe refresh spinner doubles as the in-flight flag that the scroll
 * listener checks.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.adapter.ReviewAdapter
import com.brivalix.entity.ReviewBean
import com.brivalix.entity.ReviewPaginationBean
import com.brivalix.entity.UserBean
import com.brivalix.net.RestApi
import com.brivalix.utils.PaginationScrollListener
import com.brivalix.utils.setImageBeforeDraw
import javax.inject.Inject

/**
 * Activity for a user's profile page with the user's reviews
 *
 */
class ProfileActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    @Inject
    lateinit var restApi: RestApi
    lateinit var adapter: RecyclerView.Adapter<*>


    /**
     * Start index of the next page to request; it grows by limit each time the server reports a
     * further page.
     */
    private var offset: Int = 0
    private var limit = 20
    internal var lastPage = false
    private val reviews = mutableListOf<ReviewBean>()

    private var userId: Int = 0

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_profile)

        (application as AndroidApplication).netComponent.inject(this)
        // Throws if the intent has no extras or if EXTRA_USER is not a UserBean, so callers must
        // always supply it.
        val user = intent.extras!!.getSerializable(EXTRA_USER) as UserBean
        userId = user.id.toInt()
        fillUserInfo(user)
        adapter = ReviewAdapter(reviews, R.layout.review_item, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                loadNextItems()
            }

            override fun isLastPage(): Boolean {
                return lastPage
            }

            override fun isLoading(): Boolean {
                return findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing
            }
        })

        loadNextItems()
    }



    /**
     * Order matters: the state is reset before loadNextItems reads offset, so the reload starts
     * again at offset 0 with an empty list.
     */
    override fun onRefresh() {
        lastPage = false
        offset = 0
        reviews.clear()
        adapter.notifyDataSetChanged()
        loadNextItems()
    }

    fun loadNextItems() {
        // Set before the request so isLoading reports true and scrolling cannot start a second
        // load while this one is pending.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        restApi.reviews(userId,limit, offset).bindObservable().subscribe({ res -> feedData(res) }, { err -> onFetchError(err) })
    }

    private fun onFetchError(ex: Throwable) {
        ex.printStackTrace()
        // Clearing the spinner lets a later scroll or swipe retry the same offset, which was not
        // advanced.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        isNetworkConnected()
    }

    /**
     * A non-null next means another page exists, so with the default limit offset 0 becomes 20;
     * null marks the last page and the scroll listener stops loading.
     */
    private fun setOffset(next: String?) {
        if (next != null) {
            offset = offset + limit
        } else {
            lastPage = true
        }
    }

    private fun feedData(reviewPagination: ReviewPaginationBean) {
        // Returns before setOffset, so an empty page leaves offset and lastPage unchanged and
        // shows the empty-results text instead of the list.
        if (reviewPagination.results.isEmpty()) {
            findViewById<TextView>(R.id.emptyResults).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            return
        } else {
            findViewById<TextView>(R.id.emptyResults).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE

            reviews.addAll(reviewPagination.results)
            // offset still holds this page's start, e.g. 20 for the second page, so 20 new rows
            // are announced at positions 20 to 39.
            adapter.notifyItemRangeInserted(offset, reviewPagination.results.size)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        setOffset(reviewPagination.next)
    }
    companion object {
        val EXTRA_USER = "USER"
    }
    fun fillUserInfo(user: UserBean) {
        findViewById<TextView>(R.id.fullNameTV).text = user.fullName
        findViewById<ImageView>(R.id.profilePictureImageView).setImageBeforeDraw(user.profilePicture,
                R.drawable.avatar,
                circular = true)
    }
}
