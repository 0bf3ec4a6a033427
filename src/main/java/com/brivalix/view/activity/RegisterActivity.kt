/*
 * Runs a two-stage phone sign-up screen. The first stage collects a first name, a last name and a
 * phone number (typed into emailET), validates them and posts a registration request. On success
 * the same form switches to code entry with a 60-second countdown. The isCode flag decides what
 * the register button does: false registers, true sends the typed code for verification, and a
 * successful verification saves the returned token. cellPhone is set by register and later read by
 * verification and resend, so register must run first.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast

import com.google.gson.JsonObject
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.NewLoginRequestBean
import com.brivalix.entity.NewRegisterBean
import com.brivalix.entity.UserBean
import com.brivalix.entity.VerifyCellPhoneReqBean
import com.brivalix.net.RestApi
import com.brivalix.utils.FontUtils
import com.brivalix.utils.HttpUtils
import com.brivalix.utils.RegistrationUtils

import kotlinx.android.synthetic.main.activity_register.*

import retrofit2.HttpException

class RegisterActivity : BaseActivity() {

    /**
     * Filled by the injection in onCreate and used only for the registration call; resend and
     * verify go through baseRestApi.
     */
    lateinit var restApi: RestApi
    /**
     * Holds the phone number with any leading zero already removed. Reading it before register has
     * assigned it throws, because it is lateinit.
     */
    lateinit var cellPhone: String
    /**
     * Exists only after the first countDown call, which is why most cancels check isInitialized
     * first.
     */
    lateinit var counterTimer: CountDownTimer
    /**
     * When false, the button registers; when true, it submits a verification code. onSuccess and a
     * successful resend set it to true, and the change-phone click sets it back to false.
     */
    var isCode = false

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        (application as AndroidApplication).netComponent.inject(this)

        FontUtils.setEnglishFont(
            emailET,
            passwordET
        )

        navigateToLoginBtn.setOnClickListener {
            navigator.showLogin(this)
            finish()
        }

        registerBtn.setOnClickListener {
            if (!isCode)
                register()
            else {
                // An empty or whitespace-only code shows an error instead of being sent.
                if (passwordET.text.toString().isEmpty() || passwordET.text.toString().isBlank()) {
                    passwordET.error = "کد وارد شده صحیح نمی باشد"
                } else {
                    sendConfirmCode(passwordET.text.toString())
                    // The timer is stopped and the resend link hidden as soon as the code is sent,
                    // without waiting for the response.
                    if (::counterTimer.isInitialized) {
                        counterTimer.cancel()
                    }
                    resendCodeTV.visibility = View.GONE
                    timerregister.visibility = View.GONE
                }
            }
        }
    }

    private fun countDown() {
        timerregister.visibility = View.VISIBLE
        if (::counterTimer.isInitialized) {
            counterTimer.cancel()
        }
        // Runs for 60000 ms and ticks every 1000 ms. Any earlier timer is cancelled first, so only
        // one countdown updates the label.
        counterTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 9500 ms gives "9", which is then padded
                // to "09".
                var time = (millisUntilFinished / 1000).toString()
                if (time.length == 1) {
                    time = "0$time"
                }
                timerregister.text = "$time ثانیه "
            }

            // Each expiry shows the resend link and attaches a fresh listener that resends to the
            // stored cellPhone and shows progress.
            override fun onFinish() {
                resendCodeTV.visibility = View.VISIBLE
                timerregister.visibility = View.GONE
                resendCodeTV.text = getString(R.string.resend_code)
                resendCodeTV.setOnClickListener {
                    sendCodeAgain(cellPhone)
                    showProgress()
                }
            }

        }.start()
    }

    fun sendCodeAgain(cellNo: String) {
        // The number is sent without its leading zero
        var phone = cellNo
        // Removes only the first character, so an 11-character "0…" number becomes 10 characters.
        // cellPhone already has its zero stripped in register.
        if (cellNo.startsWith("0")) {
            phone = cellNo.removeRange(0, 1).toString()
        }

        val newLoginRequestBean = NewLoginRequestBean(
            cellphone = phone
        )
        // doOnComplete calls setUser only after the stream completes normally, not when it fails.
        bindObservable(baseRestApi.sendCodeAgain(newLoginRequestBean))
            .doOnComplete {
                setUser()
            }
            .subscribe(
                {
                    // Puts the form back into code-entry mode, restarts the 60-second countdown
                    // and sets isCode so the next press verifies.
                    passwordET.hint = "کد تایید"
                    passwordET.visibility = View.VISIBLE
                    passwordET.text.clear()
                    resendCodeTV.visibility = View.GONE
                    navigateToLoginBtn.visibility = View.GONE
                    timerregister.visibility = View.VISIBLE
                    countDown()
                    isCode = true
                    dismissProgress()
                }, {
                    isNetworkConnected()
                    println("exception in base activity")
                    it.printStackTrace()
                    // The cast throws for errors that are not HTTP errors; that exception is
                    // caught, and the toast below still shows.
                    try {
                        val exception = it as HttpException
                        println()
                        if (exception.code() == 401) {
                            showInvalidCredentialError()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    Toast.makeText(this, "کد اشتباه وارد شده است.", Toast.LENGTH_LONG).show()
                    dismissProgress()
                })
    }

    fun register() {

        // A failed check returns before progress is shown, so no dialog is left open.
        if (!validated())
            return
        showProgress()
        var registerPhone =
            emailET.text.toString()

        navigateToLoginBtn.visibility = View.GONE

        if (emailET.text.toString().startsWith("0")) {
            registerPhone =
                emailET.text.toString().removeRange(0, 1).toString()
        }

        // Stored before the request is sent, so verification and resend use the zero-stripped
        // number even if the field changes later.
        cellPhone = registerPhone
        val newRegisterBean =
            NewRegisterBean(
                cellphone = registerPhone,
                firstname = firstNameET.text.toString(),
                lastname = lastNameET.text.toString()
            )

        val observable = bindObservable(
            restApi.newRegister(
                newRegisterBean
            )
        )
        observable.subscribe({
            onSuccess(
                it
            )
        }, { onError(it) })

    }

    private fun onSuccess(user: UserBean) {
        dismissProgress()
        // Hides the name and phone fields and shows the code field together with the change-phone
        // control.
        passwordET.visibility = View.VISIBLE
        navigateToLoginBtn.visibility = View.GONE
        timerregister.visibility = View.VISIBLE
        firstNameET.visibility = View.GONE
        lastNameET.visibility = View.GONE
        emailET.visibility = View.GONE
        changePhoneET.visibility = View.VISIBLE
        countDown()
        // Goes back to the name and phone form and stops the countdown; isCode is reset so the next
        // press registers again.
        changePhoneET.setOnClickListener {

            firstNameET.visibility = View.VISIBLE
            lastNameET.visibility = View.VISIBLE
            emailET.visibility = View.VISIBLE
            passwordET.visibility = View.GONE
            navigateToLoginBtn.visibility = View.VISIBLE
            timerregister.visibility = View.GONE
            resendCodeTV.visibility = View.GONE
            counterTimer.cancel()
            isCode = false
        }
        // Set after the listener is attached; a later change-phone click clears it again.
        isCode = true
    }

    fun sendConfirmCode(code: String) {

        val cellPhoneVerifyRequestBean = VerifyCellPhoneReqBean(
            cellphone = cellPhone,
            code = code
        )
        bindObservable(baseRestApi.verifyCellPhone(cellPhoneVerifyRequestBean))
            .doOnComplete {
                setUser()
            }
            .subscribe(
                {
                    // On success the token and confirmed-phone state are saved before the Firebase
                    // and access-token steps run.
                    RegistrationUtils.saveToken(it)
                    RegistrationUtils.saveConfirmedPhone()
                    sendFireBase()
                    onEndOfRequestingAccessToken()
                }, {
                    isNetworkConnected()
                    println("exception in base activity")
                    it.printStackTrace()
                    try {
                        val exception = it as HttpException
                        println()
                        if (exception.code() == 401) {
                            showInvalidCredentialError()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // Progress is dismissed only here, on failure.
                    dismissProgress()
                })
    }

    private fun onError(e: Throwable) {
        dismissProgress()
        isNetworkConnected()
        try {
            val exception = e as HttpException
            // Only status 400 is handled. Other codes, and errors that are not HTTP errors, end
            // after the progress dismissal and connectivity check above.
            when (exception.code()) {
                400 -> {
                    // If the body is not a JSON object, the cast throws and the catch below
                    // handles it.
                    val errorBody = HttpUtils.httpExceptionToJsonElement(exception) as JsonObject
                    // The first message in the matching array is shown on that field. A 400 body
                    // with neither key falls through to the toast.
                    if (errorBody.has("email")) {
                        emailET.error =
                            errorBody.get("email").asJsonArray.get(0).asString
                        return
                    } else if (errorBody.has("password")) {
                        passwordET.error =
                            errorBody.get("password").asJsonArray.get(0).asString
                        return
                    }

                    Toast.makeText(
                        this,
                        "شماره شما اشتباه است و یا قبلا در سییستم ثبت شده است.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }


    }

    private fun validated(): Boolean {
        // The connectivity check runs first, so no field errors are shown while offline.
        if (!isNetworkConnected())
            return false

        var invalidNameCount = 0

        // Both name fields are checked before returning, so both can show an error at once; each
        // needs at least 3 characters.
        if (firstNameET.text.length < 3) {
            firstNameET.error = getString(R.string.field_required_error)
            invalidNameCount++
        }
        if (lastNameET.text.length < 3) {
            invalidNameCount++
            lastNameET.error = getString(R.string.field_required_error)
        }
        // A number starting with 0 needs at least 11 characters and any other needs at least 10.
        // For example, "0123456789" (10 characters) fails here.
        if (emailET.text.toString().startsWith("0") && emailET.text.toString().length < 11) {
            emailET.error = getString(R.string.invalid_phone_error)
            return false
        }
        if (!emailET.text.toString().startsWith("0") && emailET.text.toString().length < 10) {
            emailET.error = getString(R.string.invalid_phone_error)
            return false
        }

        if (invalidNameCount == 0)
            return true
        return false
    }

    override fun onBackPressed() {
        // Navigates to the main screen only when dismissProgress returns false; otherwise the
        // press only dismisses progress.
        if (!this.dismissProgress()) {
            navigator.showMain(this)
            finish()
        }
    }

    override fun onDestroy() {
        // Cancelling stops onTick or onFinish from touching views after the activity is destroyed.
        if (::counterTimer.isInitialized) {
            counterTimer.cancel()
        }
        super.onDestroy()
    }
}
