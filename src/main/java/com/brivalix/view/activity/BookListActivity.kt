/*
 * Shows a paged grid of book slides fetched through RestApi, filtered by the genre, wished, owned
 * and search values taken from the launching intent. onCreate wires the adapter over the shared
 * books list, then loadNextItems requests a page; feedData appends the results, notifies the
 * adapter from the current offset and advances offset through setOffset until the server returns
 * no next page. Owned books come as one large page kept in Hawk under cacheKey, so offline or
 * failed loads fall back to loadCachedData. Swipe-to-refresh resets offset and the list, and an
 * empty result offers a login dialog that saves the token and restarts at the splash screen.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.adapter.SlidesAdapter
import com.brivalix.entity.BookSlide
import com.brivalix.entity.LoginRequestBean
import com.brivalix.entity.SlidePaginationBean
import com.brivalix.entity.TokenBean
import com.brivalix.hawk.Hawk
import com.brivalix.net.RestApi
import com.brivalix.utils.Constants
import com.brivalix.utils.PaginationScrollListener
import com.brivalix.utils.RegistrationUtils

import kotlinx.android.synthetic.main.activity_book_list.*
import kotlinx.android.synthetic.main.dialog_email.*

import org.jetbrains.anko.toast

import retrofit2.HttpException

class BookListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Page size sent as the request limit; offset counts the items already requested and doubles
     * as the adapter insert position in feedData.
     */
    private var limit: Int = 0
    private var offset: Int = 0
    private val books = mutableListOf<BookSlide>()
    lateinit var restApi: RestApi
    lateinit var adapter: RecyclerView.Adapter<*>
    private val cacheKey = "my_books"
    /**
     * Set by setOffset when the server gives no next page, which stops the scroll listener from
     * loading more; onRefresh clears it.
     */
    internal var lastPage = false
    private var genres: String? = null
    private var wished: Boolean = false
    private var owned = false
    private var search: String? = null

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_book_list)
        (application as AndroidApplication).netComponent.inject(this)
        genres = intent.getStringExtra(Constants.GENRES)
        wished = intent.getBooleanExtra(Constants.WISHED, false)
        owned = intent.getBooleanExtra(Constants.OWNED, false)
        search = intent.getStringExtra(Constants.SEARCH)
        adapter = SlidesAdapter(books, R.layout.book_card_item_new,this)
        recyclerView.adapter = adapter
        // Three columns on large or bigger screens, two otherwise.
        val layoutManager = GridLayoutManager(this, if (isTablet()) 3 else 2)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        swipeRefreshLayout.setOnRefreshListener(this)
        if(owned){
            // Owned books come in a single page and are cached for offline use
            Hawk.init(this).build()
            limit = 5000
        }else{
            // For example, on a phone the first page asks for 20 items at offset 0 and, if a next
            // page exists, the following request uses offset 20.
            limit = if (isTablet()) 30 else 20
            recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
                override fun loadMoreItems() {
                    loadNextItems()
                }

                override fun isLastPage(): Boolean {
                    return lastPage
                }

                override fun isLoading(): Boolean {
                    // The refresh spinner doubles as the loading flag: loadNextItems turns it on
                    // before a request, and feedData and onError turn it off.
                    return swipeRefreshLayout.isRefreshing
                }

            })
        }
        // An owned list opened offline reads the cache directly instead of calling the API.
        if(owned && !isNetworkConnected(false)){
            loadCachedData()
        }else {
            loadNextItems()
        }
        if(!genres.isNullOrEmpty()) {
            genre_title.visibility = View.VISIBLE
            genre_title.text = genres
        }
        else{
            genre_title.visibility = View.GONE
        }
    }

    /**
     * Hawk is built only for owned lists, so it is torn down only when it exists.
     */
    override fun onDestroy() {
        if (Hawk.isBuilt()) {
            Hawk.destroy()
        }
        super.onDestroy()
    }

    fun loadCachedData() {
        val slidePaginationBean = Hawk.get<SlidePaginationBean>(cacheKey)
        if(slidePaginationBean!=null)
            feedData(slidePaginationBean, saveToCache = false)
    }

    /**
     * True for SCREENLAYOUT_SIZE_LARGE and SCREENLAYOUT_SIZE_XLARGE.
     */
    fun isTablet(): Boolean {
        return (resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * The list is cleared and the adapter notified before loading, so that insert positions
     * computed from offset 0 match the empty list.
     */
    override fun onRefresh() {
        lastPage = false
        offset = 0
        books.clear()
        adapter.notifyDataSetChanged()
        loadNextItems()
    }

    fun loadNextItems() {
        swipeRefreshLayout.isRefreshing = true
        // A book screen opened from this list destroys Hawk when it closes.
        if (owned && !Hawk.isBuilt()) Hawk.init(this).build()
        if (owned && !isNetworkConnected(false)) {
            val slidePaginationBean = Hawk.get<SlidePaginationBean>(cacheKey)
            if (slidePaginationBean != null) {
                feedData(slidePaginationBean, saveToCache = false)
            } else {
                Toast.makeText(this, getString(R.string.be_online_for_one_time), Toast.LENGTH_LONG).show()
                swipeRefreshLayout.isRefreshing = false
            }
        } else {
            // Null genres or search values are passed through to the request unchanged.
            val call = restApi.getBooks(limit, offset, genres, wished, owned, search)
            bindObservable(call).subscribe({ response -> feedData(response) }, { this.onError(it) })
        }
    }

    /**
     * Owned lists fall back to the cached page; other lists only run the connectivity check.
     */
    private fun onError(throwable: Throwable) {
        throwable.printStackTrace()
        swipeRefreshLayout.isRefreshing = false
        if(owned) {
            loadCachedData()
        }else
            isNetworkConnected()
    }


    /**
     * Only whether the server's next value is null matters; for example offset 20 with limit 20
     * and a non-null next becomes 40.
     */
    private fun setOffset(next: String?) {
        if (next != null)
            offset += limit
        else
            lastPage = true
    }

    /**
     * Data read back from the cache is passed with saveToCache false so it is not written again.
     */
    private fun feedData(slidePaginationBean: SlidePaginationBean, saveToCache: Boolean = true) {
        if (owned && saveToCache)
            Hawk.put(cacheKey, slidePaginationBean)
        getEmailBtn!!.setOnClickListener { showConfirmedDialog() }
        // An empty page returns early, leaving offset and lastPage unchanged and hiding the grid.
        if (slidePaginationBean.results.isEmpty()) {
            emptyResults.visibility = View.VISIBLE
            // The email prompt appears only when no search text was given and the stored email
            // status is false.
            if (search.isNullOrBlank() && !RegistrationUtils.emailStatus) {
                emailMessage.visibility = View.VISIBLE
            }
            recyclerView.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            return
        } else {
            emptyResults.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            emailMessage.visibility = View.GONE
        }
        books.addAll(slidePaginationBean.results)
        // Uses offset before setOffset advances it: with offset 20 and 20 results, rows 20 to 39
        // are inserted and offset becomes 40.
        adapter.notifyItemRangeInserted(offset, slidePaginationBean.results.size)
        swipeRefreshLayout.isRefreshing = false
        setOffset(slidePaginationBean.next)
    }
    /**
     * Builds a full-screen, untitled, transparent dialog; its width and height are set to
     * MATCH_PARENT on a copy of the window attributes that is written back after show().
     */
    private fun showConfirmedDialog() {
        mesdialog = Dialog(this, R.style.AppTheme)
        mesdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mesdialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mesdialog.setContentView(R.layout.dialog_email)
        mesdialog.setCancelable(true)
        mesdialog.findViewById<Button>(R.id.loginBtnBDG).setOnClickListener {
            // The login request is sent only when the email and password fields pass validated().
            if (validated()) {
                sendEmailPassword(mesdialog.emailBDG.text.toString(), mesdialog.passwordBDG.text.toString())
            }
        }
        mesdialog.findViewById<TextView>(R.id.navigateToPasswordResetB).setOnClickListener { navigator.showPasswordReset(this) }
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(mesdialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        mesdialog.show()
        mesdialog.window!!.attributes = layoutParams
    }
    private fun sendEmailPassword(email: String, password: String) {
        val loginRequestBean = LoginRequestBean(email, password)
        // On success the token is marked confirmed and saved, email status is stored as true, and
        // the activity closes after opening the splash screen.
        bindObservable(baseRestApi.login(loginRequestBean)).doOnComplete { setUser() }.subscribe({ token: TokenBean? ->
            token?.let { token.confirmed = true }
            RegistrationUtils.saveToken(token!!)
            RegistrationUtils.saveEmailStatus(true)
            mesdialog.navigateToPasswordResetB.visibility = View.GONE
            setUser()
            dismissProgress()
            mesdialog.dismiss()
            navigator.showSplash(this)
            finish()
        }) { throwable: Throwable ->
            isNetworkConnected()
            println("exception in base activity")
            throwable.printStackTrace()
            // An HTTP 401 or 403 shows the invalid-credential error; a throwable that is not an
            // HttpException fails the cast and shows the unexpected-error toast instead.
            try {
                val httpException = throwable as HttpException
                println()
                if (httpException.code() == 401 || httpException.code() == 403) {
                    toast("کلمه عبور نادرست است")
                    showInvalidCredentialError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toast(getString(R.string.login_unexpected_error))
            }
            dismissProgress()
        }
    }
    /**
     * Checks run in order: email empty or blank, password empty or blank, then email format; the
     * first failure sets an error on its field and returns false.
     */
    private fun validated(): Boolean {
        if (mesdialog.emailBDG.text.isEmpty() || mesdialog.emailBDG.text.isBlank()) {
            mesdialog.emailBDG.error = "لطفا ایمیل خود را وارد نمایید"
            return false
        }
        if (mesdialog.passwordBDG.text.isEmpty() || mesdialog.passwordBDG.text.isBlank()) {
            mesdialog.passwordBDG.error = "لطفا لکمه عبور خود را وارد نمایید."
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(mesdialog.emailBDG.text).matches()) {
            mesdialog.emailBDG.error = "لطفا ایمیل خود را وارد نمایید"
            return false
        }
        return true
    }
}
