/*
 * Runs the checkout screen for one book, either as a purchase for the user or as a gift. onCreate
 * reads the book id, title, price and purchase type from the intent extras, shows the price, the
 * user's credit and the amount still owed, and wires up the discount-code form. An accepted
 * discount code refetches the book to show the new price, and buys it at once if that price is
 * zero. buyAction asks the server for a purchase or gift; a reply with a payment url and order id
 * opens the bank page, and the return from it triggers an order check before navigating away.
 * bookID, orderID and purchaseType are shared state that these later steps depend on.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import com.google.gson.internal.LinkedHashTreeMap
import com.google.gson.internal.LinkedTreeMap
import com.mikelau.magictoast.MagicToast
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.BookItem
import com.brivalix.entity.CheckOrderRequestBean
import com.brivalix.entity.CouponRequestBean
import com.brivalix.hawk.Hawk
import com.brivalix.net.RestApi
import com.brivalix.utils.Constants
import com.brivalix.utils.FontUtils
import io.reactivex.Observable
import org.jetbrains.anko.toast
import retrofit2.HttpException
import kotlin.math.max

class PurchaseActivity : BaseActivity() {
    companion object {
        /**
         * Request code for the bank page; onActivityResult checks the order only when this code
         * comes back.
         */
        private val BANK_REQUEST = 100
    }

    /**
     * Assigned by netComponent.inject in onCreate, so any network call made before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var restApi: RestApi

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The two-argument BaseActivity overload sets the layout, hence the suppressed
        // missing-super lint check.
        super.onCreate(savedInstanceState, R.layout.activity_purchase)
        (application as AndroidApplication).netComponent.inject(this)
        // Hawk is initialised here and destroyed in onDestroy; the Hawk.put in saveBookData needs
        // it to be open.
        Hawk.init(this).build()
        // Starting this activity without extras crashes on the !! here.
        val bundle = intent.extras!!

        bookID = bundle.getInt(Constants.EXTRA_BOOK_ID, 0)
        title = bundle.getString(Constants.EXTRA_BOOK_TITLE, null)
        price = bundle.getLong(Constants.EXTRA_BOOK_PRICE, 0L)
        purchaseType =
            bundle.getString(Constants.EXTRA_PURCHASE_TYPE, Constants.EXTRA_PURCHASE)
        credit = userRepository.userCredit
        // Credit is applied first and never yields a negative amount: price 50000 with credit
        // 20000 gives 30000, while credit 70000 gives 0.
        val needToPay = max(price - credit, 0L)

        val titleTV = findViewById<TextView>(R.id.bookTitle)!!
        titleTV.text = title

        val priceTV = findViewById<TextView>(R.id.bookPrice)!!
        // Amounts are divided by 10 with integer division, so 12345 is shown as 1234 in
        // tomanTemplate.
        priceTV.text = String.format(tomanTemplate, price / 10)

        val creditTV = findViewById<TextView>(R.id.userCredit)!!
        creditTV.text = String.format(tomanTemplate, credit / 10)

        val needToPayTV = findViewById<TextView>(R.id.priceToPay)!!
        needToPayTV.text = String.format(tomanTemplate, needToPay / 10)

        // Shows the two code-entry rows and hides the row that offered the discount check.
        findViewById<TextView>(R.id.discountCheckBtn)!!.setOnClickListener {
            findViewById<TableRow>(R.id.discountRow)!!.visibility = View.VISIBLE
            findViewById<TableRow>(R.id.discountRow2)!!.visibility = View.VISIBLE
            findViewById<TableRow>(R.id.discountCheck)!!.visibility = View.GONE
        }
        findViewById<Button>(R.id.sendDiscountBtn)!!.setOnClickListener {
            // A non-blank string is always non-empty, so the second test never changes the
            // outcome; an empty field gets an error instead of a server call.
            if (findViewById<EditText>(R.id.userDiscount)!!.text.toString().isNotBlank() && findViewById<EditText>(R.id.userDiscount)!!.text.toString().isNotEmpty())
                sendDiscountCode(findViewById<EditText>(R.id.userDiscount)!!.text.toString())
            else
                findViewById<EditText>(R.id.userDiscount)!!.error = getString(R.string.field_required_error)
        }

        // Any other purchaseType leaves the label as the layout defines it.
        if (purchaseType == Constants.EXTRA_PURCHASE)
            findViewById<TextView>(R.id.purchaseTypeTV)!!.text = getString(R.string.purchase_book)
        else if (purchaseType == Constants.EXTRA_SEND_GIFT)
            findViewById<TextView>(R.id.purchaseTypeTV)!!.text = getString(R.string.purchase_gift)

        val userDiscount = findViewById<EditText>(R.id.userDiscount)!!
        FontUtils.setEnglishFont(userDiscount)
        userDiscount.setAllCaps(false)
    }

    private fun sendDiscountCode(code: String) {
        showProgress()

        val subscription = bindObservable(restApi.giftCode(CouponRequestBean(code, bookID)))

        subscription.subscribe(
            { resp ->

                try {
                    // Gson puts JSON numbers into a LinkedTreeMap as Double, so book_id is
                    // converted with toInt; a failed cast goes to the catch, which only prints the
                    // trace.
                    val data = resp["data"] as LinkedTreeMap<String, Double>

                    val bookId = data["book_id"]?.toInt()

                    // A missing book_id gives null, which also counts as a mismatch here.
                    if (bookID != bookId) {
                        dismissProgress()
                        Toast.makeText(
                            this, "کد برای این کتاب نیست.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else {
                        Toast.makeText(this, "کد تخفیف فعال شد", Toast.LENGTH_LONG).show()
                        findViewById<TableRow>(R.id.discountRow)!!.visibility = View.GONE
                        findViewById<TableRow>(R.id.discountRow2)!!.visibility = View.GONE
                        findViewById<TableRow>(R.id.discountMountRow)!!.visibility = View.VISIBLE
                        // The progress indicator stays visible; getBookFromServer's callbacks
                        // dismiss it.
                        getBookFromServer()
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                }

            },
            { error ->
                dismissProgress()

                if (error is HttpException) {
                    // Known HTTP codes get their own messages; other codes only call
                    // isNetworkConnected and discard its result, and errors that are not HTTP
                    // errors only dismiss progress.
                    when (error.code()) {
                        400 -> MagicToast.showError(this, getString(R.string.cant_use_your_gift))
                        404 -> MagicToast.showError(this, getString(R.string.invalid_coupon))
                        409 -> MagicToast.showError(this, getString(R.string.gift_exists))
                        429 -> MagicToast.showError(this, getString(R.string.too_many_requests))
                        else -> this.isNetworkConnected()
                    }
                }
            }
        )

    }

    private fun getBookFromServer() {
        // This only warns; the request below is sent either way.
        if (!isNetworkConnected()) {
            Toast.makeText(this, "شما باید به اینترنت متصل باشید.", Toast.LENGTH_LONG).show()
        }

        val subscription =
            bindObservable(restApi.getBook(bookID))

        subscription.subscribe(
            { resp -> onBookDataReceived(resp, true) },
            { error ->
                dismissProgress()
                Toast.makeText(
                    this, "خطایی رخ داده است.",
                    Toast.LENGTH_LONG
                ).show()
            }
        )
    }

    private fun onBookDataReceived(resp: BookItem?, finished: Boolean) {
        if (finished) {
            val price = resp!!.price
            // The discount is the undiscounted price minus the current price, for example 80000
            // minus 60000 gives 20000, shown as 2000.
            val discountAmount = resp.undiscountedPrice - price
            findViewById<TextView>(R.id.dicountMount)!!.text = String.format(tomanTemplate, discountAmount / 10)
            findViewById<TextView>(R.id.priceToPay)!!.text = String.format(tomanTemplate, price / 10)
            // A code that makes the book free goes straight to buyAction without a tap on the pay
            // button.
            if (price == 0) this.buyAction(findViewById<Button>(R.id.pay)!!)
        }

        dismissProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
        Hawk.destroy()
    }

    /**
     * Any purchaseType other than the gift value, including null, is treated as a normal purchase.
     */
    private fun purchasingGift() = purchaseType == Constants.EXTRA_SEND_GIFT

    fun buyAction(view: View) {
        // The view argument is not used, and the method returns silently when offline.
        if (!isNetworkConnected()) return

        val purchaseObservable: Observable<LinkedHashTreeMap<Any, Any>>
        // Both endpoints return the same map type, so one subscription handles both.
        purchaseObservable = if (purchasingGift()) restApi.gift(bookID) else restApi.purchase(bookID)

        showProgress()

        val subscription = bindObservable(purchaseObservable)

        subscription.subscribe(
            { resp -> onPurchaseResponse(resp) },
            { error -> onPurchaseError(error) }
        )
    }

    private fun onPurchaseResponse(resp: LinkedHashTreeMap<Any, Any>) {
        try {
            // There are three outcomes. A url plus an order_id opens the bank. No url with status
            // "book purchased" (case ignored) completes at once. Anything else shows a server
            // error. A url without an order_id throws, and the catch below only prints it.
            val url = resp["url"] as String?
            val id = resp["order_id"] as Double?
            val free = resp["status"]?.let { (it as String).equals("book purchased", ignoreCase = true) } ?: false

            url?.let {
                id?.let {
                    orderID = it.toInt()
                    goToBank(url)
                } ?: throw NullPointerException()
            } ?: run {
                if (free) {
                    if (!purchasingGift())
                        saveBookData()
                    navigateToNextActivity()
                } else {
                    toast(getString(R.string.server_error))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs in every branch, including the one that leaves for the bank.
            dismissProgress()
        }
    }

    private fun onPurchaseError(error: Throwable) {
        // Only HTTP 500 gets the bank-connection message; all other failures get the generic
        // server error.
        if ((error is HttpException && error.code() == 500))
            toast(getString(R.string.bank_connection_error))
        else
            toast(getString(R.string.server_error))
        dismissProgress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BANK_REQUEST)
            // Runs for any resultCode, because the payment's outcome is learned from the server,
            // not from the returned intent.
            checkOrderCompletion()
    }

    private fun checkOrderCompletion() {
        // orderID stays 0 until onPurchaseResponse stores one, so without an order there is
        // nothing to check.
        if (orderID == 0) return

        showProgress()

        val subscription = bindObservable(restApi.checkOrder(CheckOrderRequestBean(orderID)))

        subscription.subscribe(
            { resp -> onCheckOrderCompletionResponse(resp) },
            { error -> onCheckOrderCompletionError(error) }
        )
    }

    private fun onCheckOrderCompletionResponse(resp: LinkedHashTreeMap<Any, Any>) {
        // The cast throws if "completed" is missing or not a Boolean, and nothing here catches it.
        val completed = resp["completed"] as Boolean
        if (completed) {
            if (!purchasingGift())
                saveBookData()
            navigateToNextActivity()
        } else {
            toast(getString(R.string.unsuccessful_purchase))
        }
        dismissProgress()
    }

    private fun onCheckOrderCompletionError(error: Throwable) {
        // A 404 means the server did not record a completed order; other errors are only printed.
        if (error is HttpException && error.code() == 404)
            toast(getString(R.string.unsuccessful_purchase))
        else
            error.printStackTrace()
        dismissProgress()
    }

    private fun goToBank(url: String) {
        val uri = Uri.parse(url)
        // ACTION_VIEW hands the url to whichever app handles it, and the return arrives in
        // onActivityResult with BANK_REQUEST.
        startActivityForResult(Intent(Intent.ACTION_VIEW, uri), BANK_REQUEST)
    }

    private fun saveBookData() {
        showProgress()
        // Fetches the full book and stores it in Hawk under the key from
        // BookActivity.getBookCacheKey; progress is dismissed on completion or on error.
        bindObservable(restApi.getBook(bookID))
            .doOnComplete { dismissProgress() }
            .subscribe({ resp ->
                Hawk.put(BookActivity.getBookCacheKey(resp.id), resp)
            }, {
                dismissProgress()
            })
    }

    /**
     * Takes the already divided amount as the %d argument.
     */
    private val tomanTemplate = "%d تومان"
    private var bookID: Int = 0
    private var title: String? = null
    private var price: Long = 0
    private var credit: Long = 0
    /**
     * Set from the server's order_id in onPurchaseResponse and read by checkOrderCompletion after
     * the bank returns.
     */
    private var orderID: Int = 0
    private var purchaseType: String? = null

    private fun navigateToNextActivity() {
        onSuccessToast()
        setUser()

        if (purchasingGift()) navigator.showGifts(this)
        else navigator.showBook(this, bookID)

        // Closes checkout so that going back does not return to this screen.
        finish()
    }

    private fun onSuccessToast() {
        // Picks the gift or book message with the same test that chose the endpoint in buyAction.
        toast(getString(if (purchasingGift()) R.string.gift_purchased else R.string.book_purchased))
    }
}
