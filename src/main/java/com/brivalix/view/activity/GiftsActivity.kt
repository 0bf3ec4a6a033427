/*
 * Shows the user's gifts and offers an email login dialog. Gifts are fetched from the server and
 * written into the local gift store, and a LiveData observer on that store fills the RecyclerView.
 * The dialog's fields are read through the shared mesdialog, so showConfirmedDialog must have
 * created it before validated or sendEmailPassword run. A successful login stores the token and
 * restarts the app at the splash screen.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.adapter.GiftsAdapter
import com.brivalix.db.entity.Gift
import com.brivalix.entity.LoginRequestBean
import com.brivalix.net.RestApi
import com.brivalix.utils.RegistrationUtils
import javax.inject.Inject
import org.jetbrains.anko.toast
import retrofit2.HttpException

class GiftsActivity : BaseActivity() {


    /**
     * Filled only from the local gift observer, never straight from the network response.
     */
    private lateinit var giftsAdapter: GiftsAdapter

    @Inject
    lateinit var restApi: RestApi
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes the layout to the base class's two-argument onCreate; the lint suppression covers
        // not calling the standard one-argument super method.
        super.onCreate(savedInstanceState, R.layout.activity_gifts)
        (application as AndroidApplication).netComponent.inject(this)

        giftsAdapter = GiftsAdapter()
        val rvGifts = findViewById<RecyclerView>(R.id.giftList)
        rvGifts.layoutManager = LinearLayoutManager(this)
        rvGifts.adapter = giftsAdapter
        rvGifts.setHasFixedSize(true)
        // Each emission replaces the adapter contents completely. A null list leaves it empty.
        // onResponse only writes to giftDao, so this observer is how fetched gifts reach the
        // screen.
        giftDao.getGifts().observe(this, Observer { list ->
            giftsAdapter.clear()
            if (list != null) {
                giftsAdapter.addAll(list)
            }
        })


        // Each path that follows dismisses this progress: the empty case, the normal case and the
        // error handler.
        showProgress()
        // On failure the error is printed, progress is dismissed and a server error toast is
        // shown. The cached gifts stay visible.
        bindObservable(restApi.myGifts() ).subscribe(
                { list -> onResponse(list) },
                { e ->
                    e.printStackTrace()
                    dismissProgress()
                    toast(getString(R.string.server_error))
                }
        )

        val getEmailGifBtn =  findViewById<Button>(R.id.getEmailGifBtn)
        getEmailGifBtn.setOnClickListener {
            showConfirmedDialog()
        }

    }

    private fun showConfirmedDialog() {
        // Kept in mesdialog so the validation and login code can look up its EditTexts later. Each
        // click builds a new dialog.
        mesdialog = Dialog(this, R.style.AppTheme)
        mesdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mesdialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mesdialog.setContentView(R.layout.dialog_email)
        mesdialog.setCancelable(true)
        val loginButton = mesdialog.findViewById<Button>(R.id.loginBtnBDG)
        loginButton.setOnClickListener {
            if (validated()) {
                sendEmailPassword(mesdialog.findViewById<EditText>(R.id.emailBDG).text.toString(), mesdialog.findViewById<EditText>(R.id.passwordBDG).text.toString())
            }
        }
        val navigateToPasswordReset = mesdialog.findViewById<TextView>(R.id.navigateToPasswordResetB)
        navigateToPasswordReset.setOnClickListener {
            navigator.showPasswordReset(this@GiftsActivity)
        }
        // Full-screen dialog: attributes are applied after show()
        val lp = WindowManager.LayoutParams()
        // Starts from the window's current attributes so only the size is changed. The window must
        // exist here, because it is force-unwrapped.
        lp.copyFrom(mesdialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        mesdialog.show()
        mesdialog.window!!.attributes = lp
    }

    private fun sendEmailPassword(email: String, password: String) {

        val loginRequestBean = LoginRequestBean(email, password)
        // On success the token is marked confirmed before it is saved, so the stored copy carries
        // the flag. The email status is saved as true, the dialog is closed, and the app restarts
        // at the splash screen. setUser runs both in the success handler and on completion.
        bindObservable(baseRestApi.login(loginRequestBean))
                .doOnComplete {
                    setUser()
                }
                .subscribe(
                        { token ->

                            token.confirmed = true
                            RegistrationUtils.saveEmailStatus(true)
                            RegistrationUtils.saveToken(token)
                            val navigateToPasswordReset = mesdialog.findViewById<TextView>(R.id.navigateToPasswordResetB)
                            navigateToPasswordReset.visibility = View.GONE
                            setUser()
                            dismissProgress()

                            mesdialog.dismiss()
                            navigator.showSplash(this@GiftsActivity)
                            finish()
                        }
                ) { throwable ->

                    isNetworkConnected()
                    println("exception in base activity")
                    throwable.printStackTrace()
                    try {
                        // A throwable that is not an HttpException, such as a connection failure,
                        // fails this cast. The catch below absorbs it, so only the progress is
                        // dismissed.
                        val error = throwable as HttpException
                        println()
                        // Unauthorized / forbidden means wrong credentials
                        if (error.code() == 401 || error.code() == 403) {
                            toast("کلمه عبور نادرست است")
                            showInvalidCredentialError()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    dismissProgress()
                }
    }

    private fun validated(): Boolean {
        // The checks run in order: email missing, then password missing, then email format. The
        // first failure sets an error on its field and stops, so only one error shows at a time.
        // For example, "user@" passes the first check but fails the Patterns.EMAIL_ADDRESS match.
        if (mesdialog.findViewById<EditText>(R.id.emailBDG).text.isEmpty() || mesdialog.findViewById<EditText>(R.id.emailBDG).text.isBlank()) {
            mesdialog.findViewById<EditText>(R.id.emailBDG).error = "لطفا ایمیل خود را وارد نمایید"
            return false
        } else if (mesdialog.findViewById<EditText>(R.id.passwordBDG).text.isEmpty() || mesdialog.findViewById<EditText>(R.id.passwordBDG).text.isBlank()) {
            mesdialog.findViewById<EditText>(R.id.passwordBDG).error = "لطفا لکمه عبور خود را وارد نمایید."
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mesdialog.findViewById<EditText>(R.id.emailBDG).text).matches()) {
            mesdialog.findViewById<EditText>(R.id.emailBDG).error = "لطفا ایمیل خود را وارد نمایید"
            return false
        }
        return true
    }

    private fun onResponse(list: List<com.brivalix.entity.Gift>) {

        // An empty response returns before the store is written, so rows already cached are kept
        // but the list is hidden. The email prompt appears only while the email status is false.
        if (list.isEmpty()) {
            findViewById<TextView>(R.id.noGiftTV).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.giftList).visibility = View.GONE
            if(!RegistrationUtils.emailStatus){
                findViewById<LinearLayout>(R.id.emailMessageGif).visibility =View.VISIBLE
            }
            dismissProgress()
            return
        }
        findViewById<LinearLayout>(R.id.emailMessageGif).visibility =View.GONE
        findViewById<TextView>(R.id.noGiftTV).visibility = View.GONE
        findViewById<RecyclerView>(R.id.giftList).visibility = View.VISIBLE
        // Converts each server gift into a stored Gift, with the cover as a string and the id
        // widened to Long. The write goes through insertAllOrReplace.
        giftDao.insertAllOrReplace(list.map { apiGift -> Gift(apiGift.giftCode, apiGift.bookCover.toString(), apiGift.id.toLong(), apiGift.received, apiGift.bookName) })
        dismissProgress()
    }


}
