/*
 * Lets the user top up account credit, either with one of the preset amount buttons built in
 * onCreate or with a typed amount. Both paths go through requestCharge, which asks the server for
 * a payment URL and opens it in another activity. When that activity returns with BANK_REQUEST,
 * onActivityResult reloads the user and refreshes the credit label and drawer. A separate dialog
 * collects an email and password, logs in, stores the token and restarts through the splash
 * screen. Credit is shown as the stored value divided by ten, and amounts sent to the server are
 * multiplied by ten.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.ChargeRequestBean
import com.brivalix.entity.LoginRequestBean
import com.brivalix.net.RestApi
import com.brivalix.utils.Constants
import com.brivalix.utils.FontUtils
import com.brivalix.utils.RegistrationUtils
import com.brivalix.view.fragment.DrawerFragment

import java.text.NumberFormat
import java.util.Locale

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_charge.*

import org.jetbrains.anko.toast

import retrofit2.HttpException

import uk.co.chrisjenx.calligraphy.CalligraphyUtils

class ChargeActivity : BaseActivity() {

    /**
     * Request code that lets onActivityResult recognise the return from the payment page.
     */
    private val BANK_REQUEST = 101

    init {
        Color.parseColor("#b6c039")
        Color.parseColor("#ffffff")
    }

    /**
     * Preset amounts in the displayed unit. Each one becomes a grid button.
     */
    private val defaultChargeValues = intArrayOf(20000, 50000, 100000, 200000)


    @Inject
    lateinit var restApi: RestApi

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // This goes to a two-argument overload on BaseActivity, so lint's MissingSuperCall check
        // is suppressed. Injection follows before any listener is attached, so restApi is set
        // before a charge can be requested.
        super.onCreate(savedInstanceState, R.layout.activity_charge)
        (application as AndroidApplication).netComponent.inject(this)

        for (chargeValue in defaultChargeValues) {
            val wrapper = ContextThemeWrapper(this, R.style.GreenButtonStyle)
            val newBtn = Button(wrapper, null, R.style.GreenButtonStyle)

            // Each lambda captures its own loop value, so every button charges its own amount.
            newBtn.setOnClickListener { requestCharge(chargeValue) }
            // Groups digits with US separators before passing the text to FontUtils.toPersian. For
            // example, 20000 becomes "20,000" first.
            newBtn.text = getString(R.string.toman_value,
                    FontUtils.toPersian(NumberFormat.getNumberInstance(Locale.US).format(chargeValue)))
            CalligraphyUtils.applyFontToTextView(this, newBtn, Constants.DEFAULT_FONT_PATH)
            val btnLayoutParam = buttonsGrid.layoutParams

            // Copies the grid's own layout params and adds a 20-pixel margin on every side of each
            // button.
            val params = GridLayout.LayoutParams(btnLayoutParam)
            params.setMargins(20, 20, 20, 20)
            buttonsGrid.addView(newBtn, params)

        }
        // Shows the email prompt only when the shown credit (stored credit / 10) prints as "0" and
        // the email is not yet confirmed.
        if ((userRepository.userCredit / 10).toString() == "0" && !RegistrationUtils.emailStatus) {
            emailMessageCh.visibility = View.VISIBLE
        } else {
            emailMessageCh.visibility = View.GONE

        }
        getEmailChBtn.setOnClickListener { showConfirmedDialog() }
        chargeCreditBtn.setOnClickListener { manualCharge() }
        // Fills the credit label once. After a bank return, onActivityResult calls it again.
        setCredit()

    }

    private fun showConfirmedDialog() {

        // mesdialog is reused by validated and sendEmailPassword, so they must run only after this
        // assignment.
        mesdialog = Dialog(this, R.style.AppTheme)
        mesdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mesdialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mesdialog.setContentView(R.layout.dialog_email)
        mesdialog.setCancelable(true)


        mesdialog.findViewById<Button>(R.id.loginBtnBDG).setOnClickListener {
            // The login request is sent only when all three checks in validated pass.
            if (validated()) {


                sendEmailPassword(mesdialog.findViewById<EditText>(R.id.emailBDG).text.toString(), mesdialog.findViewById<EditText>(
                        R.id.passwordBDG).text.toString())

            }
        }
        mesdialog.findViewById<TextView>(R.id.navigateToPasswordResetB).setOnClickListener {
            navigator.showPasswordReset(this)
        }
        val lp = WindowManager.LayoutParams()

        // Copies the window's current attributes so that only the width and height are overridden
        // to fill the screen.
        lp.copyFrom(mesdialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        mesdialog.show()
        mesdialog.window!!.attributes = lp
    }

    private fun sendEmailPassword(emailText: String, passwordText: String) {
        val login = LoginRequestBean(emailText, passwordText)
        // Login result handling: success marks the token confirmed and saved, closes the dialog,
        // opens the splash screen and finishes this activity.
        bindObservable(baseRestApi.login(login))
                .doOnComplete {


                    // Runs only if the stream completes, so the user is also reloaded on that
                    // path.
                    setUser()


                }
                .subscribe({
                    it.confirmed = true
                    RegistrationUtils.saveEmailStatus(true)
                    RegistrationUtils.saveToken(it)
                    mesdialog.findViewById<TextView>(R.id.navigateToPasswordResetB).visibility = View.GONE
                    setUser()
                    dismissProgress()
                    mesdialog.dismiss()
                    navigator.showSplash(this)
                    finish()


                }, {
                    isNetworkConnected()

                    println("exception in base activity")
                    it.printStackTrace()
                    // A non-HTTP error makes this cast throw, and the catch below only prints it.
                    // The credential error is shown only for status codes 401 and 403.
                    try {
                        val httpException = it as HttpException
                        println()
                        if (httpException.code()==401||httpException.code()==403){
                            toast("کلمه عبور نادرست است")
                            showInvalidCredentialError()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The progress indicator is dismissed on every error, whatever its type.
                    dismissProgress()
                })

    }

    private fun validated(): Boolean {

        // Checks run in order: blank email, blank password, then email format. Only the first
        // failure sets an error and stops the checks.
        if (mesdialog.findViewById<EditText>(R.id.emailBDG).text.isEmpty() || mesdialog.findViewById<EditText>(
                R.id.emailBDG).text.isBlank()) {

            mesdialog.findViewById<EditText>(R.id.emailBDG).error =
                    "لطفا ایمیل خود را وارد نمایید"
            return false
        }
        if (mesdialog.findViewById<EditText>(R.id.passwordBDG).text.isEmpty() || mesdialog.findViewById<EditText>(
                R.id.passwordBDG).text.isBlank()) {

            mesdialog.findViewById<EditText>(R.id.passwordBDG).error =
                    "لطفا کلمه عبور خود را وارد نمایید."
            return false

        } else if (!Patterns.EMAIL_ADDRESS.matcher(mesdialog.findViewById<EditText>(R.id.emailBDG).text).matches()) {
            // Reached only when both fields are non-blank but the email does not match
            // Patterns.EMAIL_ADDRESS.
            mesdialog.findViewById<EditText>(R.id.emailBDG).error =
                    "لطفا ایمیل خود را وارد نمایید"
            return false
        }
        return true
    }

    fun manualCharge() {
        val amount = userEnteredChargeValue.text.toString()
        // toIntOrNull returns null for non-numeric text or for values beyond Int range. Together
        // with the positive check, inputs such as "abc", "0" or "-5" mark the field as required.
        val value = amount.toIntOrNull()
        if (value != null && value > 0) {
            requestCharge(value)
            return
        } else {
            userEnteredChargeValue.error = getString(R.string.field_required_error)


        }
    }

    private fun setCredit() {

        // For example, a stored credit of 250000 is shown as 25000 in the toman label.
        val creditText = (userRepository.userCredit / 10).toString()

        creditValue.text = String.format(resources.getString(R.string.toman_value),
                creditText)

    }

    private fun requestCharge(chargeValue: Int) {
        // With no connection the charge is dropped without showing progress.
        if (!isNetworkConnected()) {
            return
        }
        showProgress()
        // The server receives ten times the shown amount, so a 20000 button sends 200000.
        bindObservable(restApi.chargeCredit(ChargeRequestBean(chargeValue*10)))
                .subscribe({
                    // The response is read as a map, and its "url" entry is opened with
                    // ACTION_VIEW. The result then comes back to onActivityResult under
                    // BANK_REQUEST.
                    val uri = Uri.parse(it["url"])
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivityForResult(intent, BANK_REQUEST)
                    dismissProgress()
                }, {
                    dismissProgress()
                    toast(getString(R.string.server_error))
                })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Reloads the user first, then refreshes the credit label and replaces the drawer
            // fragment so it shows the new data.
            BANK_REQUEST -> setUser {
                setCredit()
                replaceFragment(R.id.drawerContainer, DrawerFragment(), BaseActivity.DRAWER_TAG)
                setUser()

            }
        }
    }
}
