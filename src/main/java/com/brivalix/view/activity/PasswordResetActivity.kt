/*
 * Collects an email, sends a password reset request through the injected RestApi, and shows a
 * progress indicator until the call ends. Success shows a toast and closes the screen. Failure
 * goes through onError, which checks connectivity before looking at the HTTP status.
 */
package com.brivalix.view.activity

import android.os.Bundle
import android.widget.Toast
import com.google.gson.internal.LinkedHashTreeMap
import com.mikelau.magictoast.MagicToast
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.net.RestApi
import com.brivalix.utils.FontUtils
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_password_reset.*
import retrofit2.HttpException

class PasswordResetActivity : BaseActivity() {

    @Inject
    lateinit var restApi : RestApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (application as AndroidApplication).netComponent.inject(this)
        setContentView(R.layout.activity_password_reset)
        FontUtils.setEnglishFont(emailET)

        sendPasswordResetEmail.setOnClickListener { sendEmail() }
    }

    fun sendEmail() {
        val email = emailET.text.toString().trim()

        var cancel = false

        // Email is required.
        if (email.isEmpty()) {
            // A blank email, after trimming, marks the field with an error and sends no request.
            emailET.error = getString(R.string.field_required_error)
            cancel = true
        }

        if (!cancel) {
            showProgress()
            bindObservable(restApi.resetPassword(email)).subscribe(
                    { onSuccess(it) },
                    { e -> onError(e) }
            )
        }
    }

    private fun onSuccess(result: LinkedHashTreeMap<Any, Any>) {
        MagicToast.showSuccess(applicationContext, getString(R.string.password_reset_successed), Toast.LENGTH_LONG)
        dismissProgress()
        finish()
    }

    private fun onError(e: Throwable) {
        // When offline, it only dismisses progress and returns before the HttpException cast below
        // is reached.
        if (!isNetworkConnected()) {
            dismissProgress()
            return
        }
        try {
            // A non-HTTP error makes this cast throw, which the catch absorbs. Only a 400 shows a
            // message, and finally dismisses progress on every path.
            when ((e as HttpException).code()) {
                400 -> {
                    val text = getString(R.string.password_reset_failed)
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            dismissProgress()
        }
    }
}
