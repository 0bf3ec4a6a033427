/*
 * Starts the app's screens with explicit intents. Each method picks launch flags that decide
 * whether an existing instance is reused, the stack above it cleared, or the whole task replaced.
 * Screens that share BookListActivity are told apart by which extra is set. The class holds no
 * state. Methods without FLAG_ACTIVITY_NEW_TASK expect a Context that is an Activity.
 */
package com.brivalix.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivalix.entity.UserBean
import com.brivalix.view.activity.BookActivity
import com.brivalix.view.activity.BookListActivity
import com.brivalix.view.activity.ChargeActivity
import com.brivalix.view.activity.CouponActivity
import com.brivalix.view.activity.GenreActivity
import com.brivalix.view.activity.GiftActivationActivity
import com.brivalix.view.activity.GiftsActivity
import com.brivalix.view.activity.LoginActivity
import com.brivalix.view.activity.MainActivity
import com.brivalix.view.activity.PasswordResetActivity
import com.brivalix.view.activity.ProfileActivity
import com.brivalix.view.activity.PurchaseActivity
import com.brivalix.view.activity.RegisterActivity
import com.brivalix.view.activity.SearchActivity
import com.brivalix.view.activity.SplashActivity
import com.brivalix.view.activity.SupportActivity

class Navigator {

    /**
     * REORDER_TO_FRONT moves an existing instance of the target to the top instead of creating
     * another, and SINGLE_TOP avoids a duplicate when it is already on top.
     */
    private fun navigate(context: Context, toActivity: Class<*>) {

        val intent = Intent(context, toActivity).apply {
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        context.startActivity(intent)
    }

    fun showMain(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP finishes every activity above an existing MainActivity, and with
            // SINGLE_TOP that instance gets the intent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        context.startActivity(intent)
    }

    fun showSplash(context: Context) {
        val intent = Intent(context, SplashActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK discards the whole current task, so back cannot
            // return to earlier screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
    }

    fun showCoupon(context: Context) {
        navigate(context, CouponActivity::class.java)
    }

    fun showRegister(context: Context) {
        // With no flags, each call stacks a new RegisterActivity.
        val intent = Intent(context, RegisterActivity::class.java)
        context.startActivity(intent)
    }

    fun showLogin(context: Context) {
        navigate(context, LoginActivity::class.java)
    }

    fun showCharge(context: Context) {
        navigate(context, ChargeActivity::class.java)
    }

    fun showPasswordReset(context: Context) {
        navigate(context, PasswordResetActivity::class.java)
    }

    fun showLoginAndClearStack(context: Context) {
        val intent = Intent(context, LoginActivity::class.java).apply {
            // Wipes the task the same way as showSplash, leaving login as the only screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
    }

    fun showGenres(context: Context) {
        navigate(context, GenreActivity::class.java)
    }

    fun showSearchPage(context: Context) {
        val intent = Intent(context, SearchActivity::class.java).apply {
            // NO_ANIMATION suppresses the transition; otherwise it reuses instances the way
            // navigate does.
            flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        context.startActivity(intent)
    }

    fun showActivateGifts(context: Context) {
        navigate(context, GiftActivationActivity::class.java)
    }

    fun showGifts(context: Context) {
        navigate(context, GiftsActivity::class.java)
    }

    fun showWishList(context: Context) {
        val intent = Intent(context, BookListActivity::class.java).apply {
            // The boolean extra under Constants.WISHED selects wish-list mode. CLEAR_TOP removes
            // activities above an existing BookListActivity, and without SINGLE_TOP that instance
            // is recreated with the new extras.
            putExtra(Constants.WISHED, true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    fun showMyBooks(context: Context) {
        val intent = Intent(context, BookListActivity::class.java).apply {
            // The OWNED extra selects the owned-books list instead.
            putExtra(Constants.OWNED, true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    fun showBooksByGenre(context: Context, genre: String) {
        val intent = Intent(context, BookListActivity::class.java).apply {
            putExtra(Constants.GENRES, genre)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    fun showSearchResult(context: Context, query: String) {
        val intent = Intent(context, BookListActivity::class.java).apply {
            putExtra(Constants.SEARCH, query)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    fun showBook(context: Context, bookId: Int) {
        val intent = Intent(context, BookActivity::class.java).apply {
            // The id goes under the literal key "BOOK_ID", not a Constants key. NO_HISTORY drops
            // this screen from the stack once the user leaves it.
            putExtra("BOOK_ID", bookId)
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        context.startActivity(intent)
    }

    fun showProfile(context: Context, user: UserBean) {
        val intent = Intent(context, ProfileActivity::class.java).apply {
            // putExtra accepts the UserBean only if it is Parcelable or Serializable.
            putExtra(ProfileActivity.EXTRA_USER, user)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    fun showSupport(context: Context) {
        val intent = Intent(context, SupportActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    fun showPurchase(context: Context, bookId: Int, title: String, pricePoint: Long, type: String) {
        val intent = Intent(context, PurchaseActivity::class.java).apply {
            putExtra(Constants.EXTRA_BOOK_ID, bookId)
            putExtra(Constants.EXTRA_BOOK_TITLE, title)
            // The price is stored as a Long, so the receiver must read it with getLongExtra.
            putExtra(Constants.EXTRA_BOOK_PRICE, pricePoint)
            putExtra(Constants.EXTRA_PURCHASE_TYPE, type)
        }
        context.startActivity(intent)
    }

    fun showInstagramPage(context: Context, name: String) {
        val uri = Uri.parse("http://instagram.com/_u/bookstore_app")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package sends the Uri to that app. When the app is not installed,
        // startActivity throws ActivityNotFoundException and the catch opens the web profile with
        // any ACTION_VIEW handler.
        instagramIntent.setPackage("com.instagram.android")
        try {
            context.startActivity(instagramIntent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/bookstore_app")))
        }
    }
}
