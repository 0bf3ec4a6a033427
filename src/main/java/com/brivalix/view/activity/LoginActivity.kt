/*
 * Runs a login screen where one text field takes either a phone number or an email, and
 * `loginStep` decides what the login button does on each click. The phone path sends the number,
 * switches the form into code entry with a 60-second countdown and a resend link, and then
 * verifies the code. The email path first reveals the password field and then requests a token; if
 * the account is not yet confirmed, it moves the user to a phone-number step and then into code
 * entry. Successful requests store the returned token through `RegistrationUtils`. The fields
 * `cellPhone` and `counterTimer` carry state between steps: `cellPhone` must be set before a code
 * is verified or resent, and any running timer is cancelled before a new one starts and when the
 * screen is destroyed.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Patterns
import android.view.View
import android.widget.Toast
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.LoginRequestBean
import com.brivalix.entity.NewLoginRequestBean
import com.brivalix.entity.VerifyCellPhoneReqBean
import com.brivalix.utils.FontUtils
import com.brivalix.utils.RegistrationUtils
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.toast
import retrofit2.HttpException

/**
 * The views such as `emailTV`, `passwordTV` and `timerTV` are reached through synthetic properties
 * generated from `activity_login`, so they are only usable after `setContentView` in `onCreate`.
 */
class LoginActivity : BaseActivity() {

    // 0: nothing entered, 1: phone number, 2: email, 4: phone of an unconfirmed user, 5: confirmation code
    private var loginStep: Int = 0
    /**
     * This is only assigned once `countDown` first runs, so every cancel is guarded with
     * `isInitialized`.
     */
    lateinit var counterTimer:CountDownTimer
    /**
     * `validatePhone` sets this to the raw text, which may start with 0. The send methods then
     * overwrite it with the leading zero removed, and `sendConfirmCode` and the resend link read
     * it.
     */
    lateinit var cellPhone:String

    /**
     * This replaces the step without running `classifyInput`, so the next click acts on exactly
     * this value.
     */
    fun setLoginStep(loginStep: Int) {
        this.loginStep = loginStep
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (this.application as AndroidApplication).netComponent.inject(this)
        setContentView(R.layout.activity_login)
        FontUtils.setEnglishFont(emailTV, passwordTV)
        // Register finishes this screen, while password reset leaves it on the back stack.
        navigateToRegister.setOnClickListener {
            navigator.showRegister(this)
            finish()
        }
        navigateToPasswordReset.setOnClickListener {
            navigator.showPasswordReset(this)
        }
        loginBtn.setOnClickListener {
            login()
        }
    }

    fun login() {
        // The input is classified only from step 0, and in the same click, so "09121234567"
        // becomes step 1 and is sent at once. Later clicks keep the chosen step until something
        // resets `loginStep` to 0.
        if (loginStep == 0) {
            classifyInput()
        }
        if (loginStep == 1) {
            if (!validatePhone()) return
            showProgress()
            sendCellPhone(emailTV.text.toString())

        } else if (loginStep == 2) {
            // The email path needs two clicks: the first only shows and clears the password field
            // without any request, and the second validates and requests the token.
            if (passwordTV.visibility != View.VISIBLE) {
                passwordTV.visibility = View.VISIBLE
                passwordTV.hint = "رمز عبور"
                passwordTV.text.clear()
            } else {
                if (!validateEmail(true)) return
                showProgress()
                getLocalAccessToken(emailTV.text.toString(), passwordTV.text.toString())
            }
        } else if (loginStep == 4) {
            if (!validatePhone()) return
            showProgress()
            sendOldCellPhone(emailTV.text.toString())
        } else if (loginStep == 5) {
            // Only an empty or whitespace code is rejected here; whether the code is right is left
            // to `verifyCellPhone`.
            if (passwordTV.text.toString().isBlank() || passwordTV.text.toString().length == 0){
                passwordTV.error = "کد وارد شده صحیح نمی باشد"
            } else {
                showProgress()
                sendConfirmCode(passwordTV.text.toString())
            }
        }
    }

    internal fun countDown() {

        timerTV.visibility = View.VISIBLE
        // This counts down 60 seconds in one-second ticks. When it finishes, it swaps the
        // countdown label for the resend link, whose click resends to `cellPhone`.
        counterTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onFinish() {
                resendCode.visibility = View.VISIBLE
                timerTV.visibility = View.GONE
                resendCode.text = getString(R.string.resend_code)
                resendCode.setOnClickListener {
                    sendCodeAgain(cellPhone)
                    showProgress()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, and one-digit values are zero-padded: 7400 ms gives
                // "07", and 42000 ms gives "42".
                var secondsText = (millisUntilFinished / 1000).toString()
                secondsText = when (secondsText.length == 1) {
                    true -> "0" + secondsText
                    else -> secondsText
                }
                timerTV.text = "$secondsText ثانیه "
            }
        }.start()
    }

    fun validateEmail(needPassword: Boolean): Boolean {
        if (!isNetworkConnected()) return false
        // The password length is checked before the email, so only one error is shown at a time.
        // Any password shorter than six characters fails before the address is looked at.
        if (needPassword && passwordTV.text.length < 6) {
            passwordTV.error = getString(R.string.password_length_error)
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailTV.text.toString()).matches()) {
            emailTV.error = getString(R.string.invalid_email_error)
            return false
        }
        return true
    }

    fun validatePhone(): Boolean {
        if (!isNetworkConnected()) return false

        try {
            // `toLong` throws for non-digit text or for values too large for a Long. The catch
            // below then returns false without setting an error.
            emailTV.text.toString().toLong()
            when {
                // With a leading zero at least 11 characters are needed, otherwise at least 10:
                // "0912345678" and "912345678" both fail. There is no upper limit.
                emailTV.text.toString().startsWith("0") && emailTV.text.toString().length < 11 -> {
                    emailTV.error = getString(R.string.invalid_phone_error)
                    return false
                }
                !emailTV.text.toString().startsWith("0") && emailTV.text.toString().length < 10 -> {
                    emailTV.error = getString(R.string.invalid_phone_error)
                    return false
                }
                else -> {
                    cellPhone = emailTV.text.toString()
                    return true
                }
            }
        } catch (e: Exception) {
            return false
        }
    }

    fun getLocalAccessToken(email: String, password: String) {
        val loginReq = LoginRequestBean(email, password)
        // `doOnComplete` sits before `subscribe`, so `setUser` runs when the stream completes,
        // after the success handler has saved the token, and only for a confirmed account.
        bindObservable(
                baseRestApi.login(loginReq)
        ).doOnComplete { if (RegistrationUtils.userIsConfirmed()) setUser() }.subscribe({
            RegistrationUtils.saveToken(it)
            navigateToPasswordReset.visibility = View.GONE
            // A confirmed account ends the login. An unconfirmed one stays on this screen and is
            // turned into the phone-entry form.
            if (RegistrationUtils.userIsConfirmed()) {
                sendFireBase()
                onEndOfRequestingAccessToken()
            } else {
                // confirmed login but phone not verified yet: ask for the mobile number
                onEndOfRequestingAccessTokenOld()
                emailTV.hint = "شماره موبایل"
                emailTV.text.clear()
                passwordTV.visibility = View.GONE
                loginTitle.text = getString(R.string.mobile_input_vavbook)
                // Step 4 sends the next click to `sendOldCellPhone` rather than the new-user phone
                // login.
                loginStep = 4
                navigateToRegister.visibility = View.GONE
                dismissProgress()
            }
        }, {
            isNetworkConnected()
            println("exception in base activity")
            it.printStackTrace()
            try {

                // A non-HTTP failure, such as a connection error, makes this cast throw. It is
                // only logged, and execution still reaches the step reset below.
                val error: HttpException = (it as HttpException)
                println()
                if (error.code() == 401 || error.code() == 403)
                {
                    toast("کلمه عبور نادرست است")
                    showInvalidCredentialError()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The step returns to 2 with the password field still visible, so the next click
            // retries the request directly.
            loginStep = 2
            dismissProgress()
        })
    }


    fun sendCellPhone(cellNo: String) {
        navigateToPasswordReset.visibility = View.GONE
        var phone = cellNo
        // Only one leading zero is removed: "09121234567" becomes "9121234567", and that stripped
        // form is what `cellPhone` keeps.
        if (phone.startsWith("0"))
            phone = cellNo.removeRange(0, 1).toString()
        cellPhone = phone
        val loginReq = NewLoginRequestBean(phone)
        bindObservable(
                baseRestApi.loginWithCell(loginReq)
        ).doOnComplete { setUser() }.subscribe({
            loginTitle.text = getString(R.string.send_code_vavbook)
            passwordTV.hint = "کد تایید"
            passwordTV.visibility = View.VISIBLE
            passwordTV.text.clear()
            emailTV.visibility = View.GONE
            changePhoneNumber.visibility = View.VISIBLE
            timerTV.visibility = View.VISIBLE
            resendCode.visibility = View.GONE
            navigateToRegister.visibility = View.GONE

            // Any earlier timer is cancelled first so that two timers never write to `timerTV` at
            // once.
            if (this:: counterTimer.isInitialized)
            {
                counterTimer.cancel()
            }
            countDown()
            // Changing the number goes back to step 0 and shows the phone field with its old text,
            // so the next click classifies the input again.
            changePhoneNumber.setOnClickListener {
                passwordTV.visibility = View.GONE
                changePhoneNumber.visibility = View.GONE
                resendCode.visibility = View.GONE
                emailTV.visibility = View.VISIBLE
                setCode(false)
                loginStep = 0
                if (this:: counterTimer.isInitialized)
                {
                    counterTimer.cancel()
                }
                timerTV.visibility = View.GONE
                loginTitle.text = getString(R.string.login_with_vavbook)
            }

            navigateToRegister.visibility = View.GONE
            setCode(true)
            setOldUser(false)
            // Step 5 makes the next click submit the `passwordTV` text as the confirmation code.
            loginStep = 5
            dismissProgress()
        }, {
            isNetworkConnected()
            println("exception in base activity")
            it.printStackTrace()
            try {

                val error: HttpException = (it as HttpException)
                println()
                if (error.code() == 401) {
                    showInvalidCredentialError()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // On any failure, HTTP or not, the step goes back to 0 and the not-registered toast is
            // shown.
            loginStep = 0
            Toast.makeText(this, "شماره شما در سیستم موجود نمیباشد", Toast.LENGTH_LONG).show()
            dismissProgress()
        })
    }

    fun sendCodeAgain(cellNo: String) {
        // `cellPhone` is usually already stripped by the send methods, in which case this leaves
        // it unchanged.
        val phone = if (cellNo.startsWith("0")) cellNo.removeRange(0, 1).toString() else cellNo
        val resendRequest = NewLoginRequestBean(phone)
        bindObservable(
                baseRestApi.sendCodeAgain(resendRequest)
        ).doOnComplete { if (RegistrationUtils.userIsConfirmed()) setUser() }.subscribe({
            loginTitle.text = getString(R.string.send_code_vavbook)
            passwordTV.hint = "کد تایید"
            passwordTV.visibility = View.VISIBLE
            passwordTV.text.clear()
            emailTV.visibility = View.GONE
            timerTV.visibility = View.VISIBLE
            resendCode.visibility = View.GONE
            navigateToRegister.visibility = View.GONE

            if (this:: counterTimer.isInitialized)
            {
                counterTimer.cancel()
            }
            countDown()

            setCode(true)

            // The screen stays in code entry, so the next click verifies the newly sent code.
            loginStep = 5
            dismissProgress()
        }, {
            isNetworkConnected()
            println("exception in base activity")
            it.printStackTrace()
            try {

                val error: HttpException = (it as HttpException)
                println()
                if (error.code() == 401) {
                    showInvalidCredentialError()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // This toast is shown for every failure of the resend request, whatever its cause.
            Toast.makeText(this, "کد اشتباه وارد شده است.", Toast.LENGTH_LONG).show()
            dismissProgress()
        })


    }


    /**
     * This follows the same flow as `sendCellPhone`, but calls the endpoint for unconfirmed users.
     * Its change-number link returns to step 4 instead of 0, so the user stays in this flow.
     */
    fun sendOldCellPhone(cellNo: String) {
        var phone = cellNo
        if (phone.startsWith("0"))
            phone = cellNo.removeRange(0, 1).toString()
        cellPhone = phone
        val loginReq = NewLoginRequestBean(phone)
        bindObservable(
                baseRestApi.loginWithCellOldUser(loginReq)
        ).doOnComplete { if (RegistrationUtils.userIsConfirmed()) setUser() }.subscribe({
            loginTitle.text = getString(R.string.send_code_vavbook)
            passwordTV.hint = "کد تایید"
            passwordTV.visibility = View.VISIBLE
            changePhoneNumber.visibility = View.VISIBLE
            timerTV.visibility = View.VISIBLE
            resendCode.visibility = View.GONE
            if (this:: counterTimer.isInitialized)
            {
                counterTimer.cancel()
            }
            countDown()

            navigateToRegister.visibility = View.GONE
            changePhoneNumber.setOnClickListener {
                passwordTV.visibility = View.GONE
                changePhoneNumber.visibility = View.GONE
                resendCode.visibility = View.GONE
                emailTV.visibility = View.VISIBLE
                if (this:: counterTimer.isInitialized)
                {
                    counterTimer.cancel()
                }
                timerTV.visibility = View.GONE
                setCode(false)
                // Going back to step 4 means the next click re-validates the field and calls this
                // method again.
                loginStep = 4
                loginTitle.text = getString(R.string.login_with_vavbook)
            }
            passwordTV.text.clear()
            emailTV.visibility = View.GONE
            setCode(true)
            setOldUser(true)
            loginStep = 5
            dismissProgress()
        }, {
            isNetworkConnected()
            println("exception in base activity")
            it.printStackTrace()
            try {

                val error: HttpException = (it as HttpException)
                println()
                if (error.code() == 401) {
                    showInvalidCredentialError()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A failure leaves `loginStep` at 4, so the user can correct the number and click
            // again.
            dismissProgress()
        })
    }

    /**
     * This needs `cellPhone` from an earlier send. On success it saves the token, marks the phone
     * as confirmed and ends the login. On failure the step stays 5 so the code can be typed again.
     */
    fun sendConfirmCode(code: String) {
        val loginReq = VerifyCellPhoneReqBean(cellPhone, code)
        bindObservable(
                baseRestApi.verifyCellPhone(loginReq)
        ).doOnComplete { setUser() }.subscribe({
            RegistrationUtils.saveToken(it)
            RegistrationUtils.saveConfirmedPhone()
            sendFireBase()
            onEndOfRequestingAccessToken()
        }, {
            isNetworkConnected()
            println("exception in base activity")
            it.printStackTrace()
            try {

                val error: HttpException = (it as HttpException)
                println()
                if (error.code() == 401) {
                    showInvalidCredentialError()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            dismissProgress()
        })

    }

    /**
     * On top of the base handling, this adds a long toast with the invalid-credentials text.
     */
    override fun showInvalidCredentialError() {
        super.showInvalidCredentialError()
        val message = getString(R.string.invalid_credentials)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }


    override fun onBackPressed() {
        // If `dismissProgress` reports that it closed something, back only does that; otherwise it
        // opens the main screen and closes this one.
        if (dismissProgress()) return
        navigator.showMain(this)
        finish()
    }

    private fun classifyInput() {
        // Blank input keeps step 0, so the click does nothing. Text that parses as a Long gives
        // step 1, and anything else gives step 2: "12a" goes to the email path and then fails
        // email validation.
        if (emailTV.text.isNullOrEmpty() || emailTV.text.isBlank()) {
            loginStep = 0
        } else {
            loginStep = try {
                emailTV.text.toString().toLong()
                1
            } catch (ex: Exception) {
                2
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled so its callbacks no longer touch this screen's views after it is
        // destroyed.
        if (this::counterTimer.isInitialized)
            counterTimer.cancel()
    }

    fun setCode(show:Boolean){

    }

    fun setOldUser(show:Boolean){

    }
}
