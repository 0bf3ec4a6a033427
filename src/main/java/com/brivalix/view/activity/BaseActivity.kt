/*
 * Supplies the shared base for the app's screens: it inflates a common frame with toolbar, side
 * drawer and a stub for each subclass's layout, keeps an audio player control bar attached, and
 * gates the app behind a login flow of full-screen dialogs. When no access token is stored,
 * onResume opens a phone dialog that sends the number, switches to code entry, verifies the code
 * and stores the token. Email login and email registration dialogs branch off it and lead back to
 * it. Successful logins then run setUser and getEmailStatus, which outside the splash screen jump
 * to the splash screen and finish the activity. Requests go through bindObservable, and the
 * dialogs, countdown timer and flags such as isCodeDG and cellPhoneDG are shared state that the
 * dialog methods expect in the order the flow creates them.
 */
package com.brivalix.view.activity

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.hbb20.CountryCodePicker
import com.mikelau.magictoast.MagicToast
import com.shobhitpuri.custombuttons.GoogleSignInButton
import com.tonyodev.fetch.Fetch
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.db.dao.GiftDao
import com.brivalix.entity.FBTokenBean
import com.brivalix.entity.NewLoginRequestBean
import com.brivalix.entity.OldLoginBean
import com.brivalix.entity.RegisterRequestBean
import com.brivalix.entity.VerifyCellPhoneReqBean
import com.brivalix.hawk.Hawk
import com.brivalix.net.RestApi
import com.brivalix.utils.Constants
import com.brivalix.utils.GlobalHelpers
import com.brivalix.utils.Navigator
import com.brivalix.utils.RegistrationUtils
import com.brivalix.utils.UserRepository
import com.brivalix.view.fragment.DrawerFragment
import com.brivalix.view.fragment.PlaybackControlFragment

import io.fabric.sdk.android.Fabric
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.toast

import retrofit2.HttpException

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Registers itself as the connection-failure listener that onCreate hands to the auto-managed
 * Google API client, so failures land in onConnectionFailed.
 */
open class BaseActivity : RxAppCompatActivity(), AnkoLogger, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Network API used by every request here; it is not assigned in this class, and onCreate runs
     * the application's netComponent.inject(this) before sendFireBase, its first use.
     */
    lateinit var baseRestApi: RestApi
    /**
     * Single progress dialog shared by showProgress and dismissProgress; it is null when none has
     * been created or after a dismiss.
     */
    private var progress: ProgressDialog? = null
    val navigator = Navigator()
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var userRepository: UserRepository
    /**
     * Countdown shown in the phone dialog; each place that starts or restarts the flow cancels the
     * old one first, and the isInitialized checks cover the time before the first start.
     */
    internal lateinit var counterTimerDialog: CountDownTimer
    /**
     * Ends up as the number sent to the server: validatePhoneDG sets it to the picker's full
     * number, the login button strips the country prefix, sendOldCellPhoneDG trims a leading zero,
     * and sendConfirmCodeDG reads it, so a code can only be verified after those ran.
     */
    internal lateinit var cellPhoneDG: String
    /**
     * False while the phone dialog asks for a number, true once a code was sent; it decides what
     * the dialog's login button does.
     */
    internal var isCodeDG: Boolean = false
    /**
     * Holds the phone dialog, or the privacy policy dialog while that is open; countDownDialog,
     * sendCodeAgainDG and the phone steps look up views in whichever one it holds.
     */
    internal lateinit var mesdialog: Dialog
    private lateinit var logindialog: Dialog
    private lateinit var emaildialog: Dialog
    var doubleBackToExitPressedOnce = false
    lateinit var giftDao: GiftDao
    /**
     * Set when onResume opens the phone dialog and cleared only in onDestroy, so one activity
     * instance opens it from onResume at most once.
     */
    private var isDialogOpen: Boolean = false
    /**
     * Last Google account found in onCreate; when it is non-null no API client is built and the
     * Google button is hidden.
     */
    private var signedInAccount: GoogleSignInAccount? = null
    lateinit var mGoogleApiClient: GoogleApiClient
    private var fromEmail = false
    lateinit var googleSignInOptions: GoogleSignInOptions

    /**
     * Fragment tags used with the support fragment manager to find the player bar and the drawer.
     */
    companion object {
        val PLAYER_TAG = "player"
        val DRAWER_TAG = "drawer"
    }


    /**
     * Builds the shared frame around the content layout id passed in. Order matters:
     * setContentView must run before the synthetic views (menuButton, drawerLayout, stubFrame,
     * toolbar) are touched, and inject runs before sendFireBase uses baseRestApi. Outside
     * MainActivity the menu button shows an arrow and the drawer is locked closed, matching act(),
     * which finishes instead of toggling there.
     */
    protected fun onCreate(savedInstanceState: Bundle?, layout: Int) {
        super.onCreate(savedInstanceState)

        // The Google client is built only when no account was found, so mGoogleApiClient stays
        // uninitialised otherwise; showConfirmedDialog hides the button that uses it in that case.
        if (Constants.GOOGLE_SIGN_IN_ENABLED) {
            signedInAccount = GoogleSignIn.getLastSignedInAccount(this)
            if (signedInAccount != null) {
                MagicToast.showInfo(this, "Email Logged in:" + signedInAccount?.email)
            } else {
                googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
                mGoogleApiClient = GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build()

            }
        }


        // Crashlytics is set up on every call of this method, with debuggable turned on.
        Fabric.with(Fabric.Builder(this).kits(Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .build())
                .build()).debuggable(true).build())
        // Locks every screen built on this base to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)
        if (this !is MainActivity) {
            menuButton.setImageResource(R.drawable.ic_arrow_forward)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        (application as AndroidApplication).netComponent.inject(this)
        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Inflates the given layout into the stub inside the shared frame.
        stubFrame.setLayoutResource(layout)
        stubFrame.inflate()
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // replaceFragment does nothing when a drawer with this tag already exists, for example one
        // restored by the framework on recreation.
        replaceFragment(R.id.drawerContainer, DrawerFragment(), DRAWER_TAG)

        // Sends the push token only if logged in and not yet sent; see sendFireBase.
        sendFireBase()
    }

    /**
     * Each resume re-checks the player bar and, without an access token, opens the phone login
     * dialog, except in the splash and password reset screens, which are matched by simple class
     * name.
     */
    override fun onResume() {
        super.onResume()
        println("testDebug: onResume $this")
        // Passing false hides the bar unless a playlist with a current item exists; see
        // setControlBarState.
        setControlBarState(false)

        if (!RegistrationUtils.accessTokenGranted() && !isDialogOpen
            && !javaClass.simpleName.equals("SplashActivity")
            && !javaClass.simpleName.equals("PasswordResetActivity")
        ) {
            isDialogOpen = true
            showConfirmedDialog()
        }
    }


    /**
     * Requires mesdialog to hold the phone dialog, since timerDG is looked up there; cancelling
     * first keeps only one timer running.
     */
    internal fun countDownDialog() {

        mesdialog.findViewById<TextView>(R.id.timerDG).visibility = View.VISIBLE
        if (::counterTimerDialog.isInitialized) {
            counterTimerDialog.cancel()
        }
        // The timer runs for 60 s with a 1 s tick and shows the whole seconds left. When it ends,
        // the label is hidden and the resend link appears and is wired (CountDownDialogTimer).
        counterTimerDialog = CountDownDialogTimer(this, 60000, 1000).start()

    }


    /**
     * Asks the server to resend the code for cellNo, first dropping one leading zero:
     * "09121234567" becomes "9121234567", while "9121234567" is sent as is. It never calls
     * showProgress itself, but it dismisses any open progress on both paths.
     */
    fun sendCodeAgainDG(cellNo: String) {
        val actualCellNo: String
        if (cellNo.startsWith("0")) {
            actualCellNo = cellNo.removeRange(0, 1).toString()
        } else {
            actualCellNo = cellNo
        }
        val newLoginRequestBean = NewLoginRequestBean(actualCellNo)
        // doOnComplete sits after bindObservable, so setUser runs on the main thread once the
        // response stream completes, after the success handler.
        baseRestApi.sendCodeAgain(newLoginRequestBean).bindObservable()
                .doOnComplete { setUser() }
                .subscribe({

                    // Success switches the dialog to code entry: the code field is shown and
                    // cleared, the phone field is hidden, the timer restarts and the resend link
                    // stays hidden until the timer ends.
                    mesdialog.findViewById<TextView>(R.id.dialogTitle).text = getString(R.string.send_code_vavbook)

                    mesdialog.findViewById<EditText>(R.id.passwordDG).apply {
                        hint = "کد تایید"
                        visibility = View.VISIBLE
                        text.clear()
                    }

                    mesdialog.findViewById<EditText>(R.id.emailDG).visibility = View.GONE
                    mesdialog.findViewById<TextView>(R.id.timerDG).visibility = View.VISIBLE
                    mesdialog.findViewById<TextView>(R.id.resendCodeDG).visibility = View.GONE

                    if (::counterTimerDialog.isInitialized) {
                        counterTimerDialog.cancel()
                    }

                    countDownDialog()
                    // From here on the login button submits the code instead of the number.
                    isCodeDG = true
                    dismissProgress()
                }, {
                    // Called for its side effect, with true as the alert flag by default.
                    isNetworkConnected()
                    println("exception in base activity")
                    it.printStackTrace()
                    // Only HTTP errors pass this cast; any other error throws ClassCastException,
                    // which the catch prints. A 401 goes to showInvalidCredentialError.
                    try {
                        val exception = it as HttpException
                        println()
                        if (exception.code() == 401) {
                            showInvalidCredentialError()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // This toast appears for every error, 401 or not, after the check above.
                    Toast.makeText(this, "کد اشتباه وارد شده است.", Toast.LENGTH_LONG).show()
                    dismissProgress()
                }
                )
    }

    /**
     * Builds a new full-screen phone dialog into mesdialog on each call. Cancelling it finishes
     * the activity, so backing out of login closes the screen.
     */
    private fun showConfirmedDialog() {

        dismissProgress()
        // A fresh phone dialog asks for the number again, so a code sent from an earlier one and
        // its countdown are dropped.
        isCodeDG = false
        if (::counterTimerDialog.isInitialized) {
            counterTimerDialog.cancel()
        }
        mesdialog = Dialog(this, R.style.AppTheme)
        mesdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mesdialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mesdialog.setContentView(R.layout.dialog_getphone)
        mesdialog.setCancelable(true)
        val cpp = mesdialog.findViewById<CountryCodePicker>(R.id.countryCodePicker)

        cpp.registerCarrierNumberEditText(mesdialog.findViewById<EditText>(R.id.emailDG))
        mesdialog.setOnCancelListener {
            finish()
        }
        mesdialog.findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener {
            mesdialog.dismiss()
            showPrivacyPolicyDialog()
        }

        if (Constants.GOOGLE_SIGN_IN_ENABLED) {

            mesdialog.findViewById<LinearLayout>(R.id.socialLoginBox).visibility = View.VISIBLE
            // With an account already known, the button is hidden, which also keeps clicks away
            // from mGoogleApiClient, built only when no account exists.
            if (signedInAccount == null) {
                mesdialog.findViewById<GoogleSignInButton>(R.id.btnGoogleSignIn).visibility = View.VISIBLE
            } else {
                mesdialog.findViewById<GoogleSignInButton>(R.id.btnGoogleSignIn).visibility = View.GONE
            }

            mesdialog.findViewById<GoogleSignInButton>(R.id.btnGoogleSignIn).setOnClickListener {
                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
                // The result comes back through onActivityResult, which checks for the same
                // request code.
                startActivityForResult(signInIntent, 1362)
            }
        } else {
            mesdialog.findViewById<LinearLayout>(R.id.socialLoginBox).visibility = View.GONE
        }

        mesdialog.findViewById<Button>(R.id.emailBtnDG).setOnClickListener {
            showEmailLoginDialog()
            mesdialog.dismiss()
        }

        mesdialog.findViewById<Button>(R.id.loginBtnDG).setOnClickListener {
            // In number mode, non-98 country codes go to email login. A valid 98 number is used
            // only if its full form starts with 989: "989121234567" becomes "9121234567" and is
            // sent; other 98 numbers also go to email login. In code mode, an empty or blank code
            // gets a field error; otherwise it is verified.
            if (!isCodeDG) {

                if (cpp.selectedCountryCode != "98") {
                    showEmailLoginDialog()
                    mesdialog.dismiss()
                } else {
                    // validatePhoneDG fills cellPhoneDG only when it returns true.
                    if (validatePhoneDG(cpp)) {
                        if (cellPhoneDG.startsWith("989")) {
                            fromEmail = false
                            // drop the "98" country prefix
                            cellPhoneDG = cellPhoneDG.substring(2)
                            sendOldCellPhoneDG(cellPhoneDG)

                        } else {
                            showEmailLoginDialog()
                            mesdialog.dismiss()
                        }
                    }
                }
            } else {
                val editCode = mesdialog.findViewById<EditText>(R.id.passwordDG)
                if (editCode.text.toString().isBlank() || editCode.text.toString().length == 0) editCode.error = "کد وارد شده صحیح نمی باشد"
                else sendConfirmCodeDG(editCode.text.toString())
            }

        }
        mesdialog.findViewById<EditText>(R.id.passwordDG).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Fires each time the length becomes exactly five, so the last digit submits the
                // code without a button press; deleting back to five characters submits again.
                if (s.length == 5) {
                    sendConfirmCodeDG(mesdialog.findViewById<EditText>(R.id.passwordDG).text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Window params are copied, widened to fill the screen and applied after show(); an
        // exception from show() is swallowed, and the params are still applied.
        val wlmp = WindowManager.LayoutParams()
        wlmp.copyFrom(mesdialog.window!!.getAttributes())
        wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlmp.height = ViewGroup.LayoutParams.MATCH_PARENT
        try {
            mesdialog.show()
        } catch (e: Exception) {
        }
        mesdialog.getWindow()!!.setAttributes(wlmp)
    }

    /**
     * Only the Google sign-in request code is handled; other results just reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1362) {
            if (Constants.GOOGLE_SIGN_IN_ENABLED) {
                // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                handleGoogleSignInResult(result)
            }
        }
    }

    // Handle sign in result
    private fun handleGoogleSignInResult(result: GoogleSignInResult) {
        // Only shows messages: the account is neither stored nor sent to the server, and
        // signedInAccount keeps its value from onCreate.
        Log.d("BaseActivity", "handleSignInResult:" + result.isSuccess)
        if (result.isSuccess) {
            val acct = result.signInAccount
            if (acct != null && acct.displayName != null) {
                toast("Account Name: ${acct.displayName}")
                MagicToast.showSuccess(this, "Account Email: ${acct.email}")
            }
        } else {
            MagicToast.showError(this, "Failed to login")
        }
    }

    /**
     * Replaces the phone dialog in mesdialog with the policy text, which scrolls inside its
     * TextView. It cannot be cancelled. Its button is the only way back and builds a fresh phone
     * dialog, which resets isCodeDG and the timer.
     */
    fun showPrivacyPolicyDialog() {
        mesdialog.dismiss()
        mesdialog = Dialog(this, R.style.AppTheme)
        mesdialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mesdialog.setContentView(R.layout.dialog_show_privacy_policy)

        mesdialog.findViewById<TextView>(R.id.tvPrivacyPolicyStatment).apply {
            movementMethod = ScrollingMovementMethod()

        }
        mesdialog.setCancelable(false)

        mesdialog.findViewById<Button>(R.id.btnIUnderstand).setOnClickListener {
            mesdialog.dismiss()
            showConfirmedDialog()
        }

        val wlmp = WindowManager.LayoutParams()
        wlmp.copyFrom(mesdialog.window!!.getAttributes())
        wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlmp.height = ViewGroup.LayoutParams.MATCH_PARENT
        try {
            mesdialog.show()
        } catch (e: Exception) {
        }
        mesdialog.getWindow()!!.setAttributes(wlmp)

    }

    /**
     * Returns true only with network and a number the picker accepts as a valid full number. As a
     * side effect it clears or sets the field error and, on success, stores the full number in
     * cellPhoneDG.
     */
    fun validatePhoneDG(countryCodePicker: CountryCodePicker): Boolean {

        if (!isNetworkConnected()) {
            return false
        }
        var error = false
        mesdialog.findViewById<EditText>(R.id.emailDG).error = null
        if (countryCodePicker.isValidFullNumber) {
            cellPhoneDG = countryCodePicker.fullNumber
        } else {
            mesdialog.findViewById<EditText>(R.id.emailDG).error = getString(R.string.invalid_phone_error)
            error = true
        }

        return !error
    }

    /**
     * Starts phone login. The number, with one leading zero removed, is stored in cellPhoneDG so
     * the later verify sends the same value, and the server is asked to send a code. Success goes
     * to SendOldCellPhoneDGConsumer. On error the progress closes, a 401 goes to
     * showInvalidCredentialError and a retry message is shown.
     */
    fun sendOldCellPhoneDG(cellNo: String) {
        val actualCellNo: String
        if (cellNo.startsWith("0")) {
            actualCellNo = cellNo.removeRange(0, 1).toString()
        } else {
            actualCellNo = cellNo
        }
        cellPhoneDG = actualCellNo

        val newLoginRequestBean = NewLoginRequestBean(actualCellNo)
        showProgress()
        baseRestApi.loginWithCell(newLoginRequestBean).bindObservable()
            .doOnComplete { setUser() }
            .subscribe(SendOldCellPhoneDGConsumer(this), Consumer {
                dismissProgress()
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
                toast("لطفا بعدا دوباره سعی کنید.")
            })

    }

    /**
     * Verifies code against cellPhoneDG, which must already be set. On success the email-login
     * flag is cleared, the response is marked confirmed and saved as the token, the phone is
     * marked confirmed, code mode is reset and the dialog closes. An exception while saving is
     * printed and leaves the dialog open. Completion then runs setUser, as in the other logins.
     */
    fun sendConfirmCodeDG(code: String) {
        val verifyCellPhoneReqBean = VerifyCellPhoneReqBean(cellPhoneDG, code)
        showProgress()
        baseRestApi.verifyCellPhone(verifyCellPhoneReqBean).bindObservable()
            .doOnComplete { setUser() }

            .subscribe({
                dismissProgress()


                try {

                    RegistrationUtils.setLoginWithEmail(false)
                    it.confirmed = true
                    RegistrationUtils.saveToken(it)
                    RegistrationUtils.saveConfirmedPhone()
                    RegistrationUtils.savePhoneStatus(true)

                    dismissProgress()
                    isCodeDG = false
                    mesdialog.dismiss()

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }, {
                // The error path shows no toast; only a 401 leads anywhere.
                dismissProgress()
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
            })
    }

    /**
     * Puts up or takes down the player control fragment under PLAYER_TAG. If one already exists,
     * it is left alone unless the playlist id is -1, in which case it is removed. With no fragment
     * and show false, nothing is added when the id is -1 or there is no current item. Example:
     * show false, id 5 with a current item and no fragment gives a new control fragment, sliding
     * in only in BookActivity. show true adds one even with id -1.
     */
    fun setControlBarState(show: Boolean) {
        val fragment = supportFragmentManager.findFragmentByTag(PLAYER_TAG)
        val playlistManager = AndroidApplication.playlistManager
        val isPlaybackControlFragment = fragment is PlaybackControlFragment
        // an id of -1 means no playlist is set
        if ((!show && (playlistManager.id == -1L || playlistManager.currentItem == null)) || isPlaybackControlFragment) {
            if (isPlaybackControlFragment && playlistManager.id == -1L) removeFragment(PLAYER_TAG)
        } else {
            // Layouts without an audio_player_controls_container skip the player bar entirely.
            findViewById<View>(R.id.audio_player_controls_container) ?: return
            // commitAllowingStateLoss lets this run from onResume paths even after state was
            // saved, at the cost of losing the change if the state is restored.
            supportFragmentManager.beginTransaction().apply {
                if (this@BaseActivity is BookActivity) setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                replace(R.id.audio_player_controls_container, PlaybackControlFragment(), PLAYER_TAG)
            }.commitAllowingStateLoss()
        }
    }

    fun toggleDrawer() {
        drawerLayout.apply {
            if (isDrawerOpen(drawerContainer)) closeDrawer(drawerContainer)
            else openDrawer(drawerContainer)
        }
    }

    /**
     * Does nothing when the drawer is already closed.
     */
    fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(drawerContainer)) drawerLayout.closeDrawer(drawerContainer)
    }

    /**
     * Loads the current user into userRepository, then calls getEmailStatus, then onSuccess. On an
     * error, SetUserErrorConsumer runs and neither of the others does.
     */
    fun setUser(onSuccess: (() -> Unit)? = null) {
        baseRestApi.getCurrentUser().bindObservable()
            .subscribe(Consumer {
                userRepository.setUser(it)
                getEmailStatus()
                onSuccess?.invoke()
            }, SetUserErrorConsumer())
    }

    /**
     * Checks email status, passing function on to GetEmailStatusConsumer. When the request
     * completes, any activity other than SplashActivity resets the drawer, opens the splash screen
     * and finishes, so logins followed by a successful setUser return to the splash screen.
     */
    fun getEmailStatus(function: (() -> Unit)? = null) {
        baseRestApi.getCheckEmail().bindObservable()
            .doOnComplete {
                if (!javaClass.simpleName.equals("SplashActivity")) {
                    replaceFragment(R.id.drawerContainer, DrawerFragment(), DRAWER_TAG)
                    navigator.showSplash(this)
                    finish()
                }
            }
            .subscribe(GetEmailStatusConsumer(function), EmailStatusErrorConsumer())
    }

    /**
     * Logs in with email and password after registration. It shows no progress itself, since
     * sendEmailPassword already did. Success stores the token, marks email and phone as confirmed
     * and email login as used, then opens the splash screen, sends the push token and finishes.
     * emaildialog must exist, as it does when reached from the registration dialog.
     */
    fun getAccessToken(email: String, password: String) {
        val oldLoginBean = OldLoginBean(email, password)
        baseRestApi.oldLogin(oldLoginBean).bindObservable()
            .doOnComplete { setUser() }
            .subscribe({
                RegistrationUtils.saveToken(it)
                RegistrationUtils.saveEmailStatus(true)
                RegistrationUtils.saveConfirmedPhone()
                RegistrationUtils.savePhoneStatus(true)
                RegistrationUtils.setLoginWithEmail(true)
                emaildialog.findViewById<TextView>(R.id.navigateToPasswordResetSD).visibility = View.GONE
                dismissProgress()
                emaildialog.dismiss()
                navigator.showSplash(this)
                sendFireBase()
                finish()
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

                dismissProgress()
            })
    }

    /**
     * Same login as getAccessToken, started from the login dialog instead: it shows its own
     * progress and closes logindialog.
     */
    fun getAccessTokenLogin(email: String, password: String) {
        val oldLoginBean = OldLoginBean(email, password)
        showProgress()
        baseRestApi.oldLogin(oldLoginBean).bindObservable()
            .doOnComplete { setUser() }
            .subscribe({
                RegistrationUtils.saveToken(it)
                RegistrationUtils.saveEmailStatus(true)
                RegistrationUtils.saveConfirmedPhone()
                RegistrationUtils.savePhoneStatus(true)
                RegistrationUtils.setLoginWithEmail(true)
                logindialog.findViewById<TextView>(R.id.navigateToPasswordResetSF).visibility = View.GONE
                logindialog.findViewById<TextView>(R.id.go_login_SF).visibility = View.GONE
                dismissProgress()
                logindialog.dismiss()
                navigator.showSplash(this)
                sendFireBase()
                finish()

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

                dismissProgress()
            })
    }

    /**
     * Read from the application on every access, not cached here.
     */
    val fetch: Fetch get() = (application as AndroidApplication).fetch

    /**
     * Back first closes an open progress dialog; only when none was showing does normal back
     * handling run.
     */
    override fun onBackPressed() {
        if (!dismissProgress()) super.onBackPressed()
    }

    /**
     * Open so subclasses can handle a 401 their own way. By default it reloads the user, ending on
     * the main screen, and retries the push token.
     */
    open fun showInvalidCredentialError() {
        onEndOfRequestingAccessToken()
        sendFireBase()
    }

    /**
     * Reloads the user. On completion the progress closes, the main screen opens and this activity
     * finishes. Errors go to EndOfRequestingAccessTokenErrorConsumer, and the completion action
     * does not run then.
     */
    fun onEndOfRequestingAccessToken() {
        baseRestApi.getCurrentUser().bindObservable().
            subscribe(Consumer {
                userRepository.setUser(it)
            }, EndOfRequestingAccessTokenErrorConsumer(), Action { dismissProgress(); navigator.showMain(this); finish() })
    }

    /**
     * Same reload, but completion only closes the progress, leaving the user on this screen.
     */
    fun onEndOfRequestingAccessTokenOld() {
        baseRestApi.getCurrentUser().bindObservable().
            subscribe(Consumer {
                userRepository.setUser(it)
            }, EndOfRequestingAccessTokenOldErrorConsumer(), Action { dismissProgress() })
    }

    /**
     * Called from onCreate, after email logins and from showInvalidCredentialError; each call
     * checks login state and the sent flag before any request.
     */
    fun sendFireBase() {
        if (RegistrationUtils.accessTokenGranted()) {
            val tokenSent = RegistrationUtils.isFireBaseTokenSent()
            val firebaseToken = RegistrationUtils.getFireBaseToken()
            // The token is sent only with an access token, when isFireBaseTokenSent() is false and the
            // stored token is non-empty. Success sets the flag to true; an error resets it to
            // false so a later call retries.
            if (!tokenSent && firebaseToken.isNotEmpty()) {
                val fbTokenBean = FBTokenBean(firebaseToken)
                baseRestApi.sendFireBaseToken(fbTokenBean)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(RxLifecycleAndroid.bindActivity(lifecycle()))
                    .subscribe(FireBaseTokenConsumer(), Consumer { firebaseError(it) })
            }
        }
    }

    /**
     * Resets the sent flag so the next sendFireBase call tries again.
     */
    fun firebaseError(throwable: Throwable) {
        Log.d("FIREBASE", "LOGIN IS ERROR : " + throwable.message)
        RegistrationUtils.setFireBaseTokenSent(false)
    }

    /**
     * Dispatches clicks by view id; ids not listed are ignored. menuButton toggles the drawer only
     * in MainActivity and otherwise finishes, matching the arrow icon set in onCreate. Navigation
     * items close the drawer first, except the login item, which uses the navigator's
     * stack-clearing variant.
     */
    open fun act(view: View) {
        val context = view.context
        when (view.id) {
            R.id.menuButton -> {
                if (this is MainActivity) toggleDrawer()
                else finish()
            }
            R.id.backPressed -> {
                closeDrawer()
                onBackPressed()
            }
            // Exit asks for confirmation; only the positive button runs exitApp.
            R.id.exitTV -> {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(getString(R.string.exit_warning))
                builder.setPositiveButton(getString(R.string.okay)) { _, _ ->
                    exitApp(context)
                }
                builder.setNegativeButton(getString(R.string.cancel), null)
                builder.show()
            }
            R.id.loginTV -> navigator.showLoginAndClearStack(context)
            R.id.registerTV -> {
                closeDrawer()
                navigator.showRegister(context)
            }
            R.id.couponTV -> {
                closeDrawer()
                navigator.showCoupon(context)
            }
            R.id.chargeTV -> {
                closeDrawer()
                navigator.showCharge(context)
            }
            R.id.myBooksTV -> {
                closeDrawer()
                navigator.showMyBooks(context)
            }
            R.id.supportTV -> {
                closeDrawer()
                navigator.showSupport(context)
            }
            R.id.searchButtonTop -> {
                closeDrawer()
                navigator.showSearchPage(context)
            }
            R.id.genresTV -> {
                closeDrawer()
                navigator.showGenres(context)
            }
            R.id.homeTV -> {
                closeDrawer()
                navigator.showMain(context)
            }
            R.id.giftsTV -> {
                closeDrawer()
                navigator.showGifts(context)
            }
            R.id.activateGiftTV -> {
                closeDrawer()
                navigator.showActivateGifts(context)
            }
            R.id.favoritesTV -> {
                closeDrawer()
                navigator.showWishList(context)
            }
            R.id.telegramChannelTV -> {
                closeDrawer()
                navigator.showInstagramPage(context, "sample_channel")
            }

        }
    }

    /**
     * Builds the email login dialog into logindialog. Cancelling it finishes the activity, as with
     * the phone dialog.
     */
    private fun showEmailLoginDialog() {
        logindialog = Dialog(this, R.style.AppTheme)
        logindialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        logindialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        logindialog.setContentView(R.layout.dialog_email_login)
        logindialog.setCancelable(true)
        logindialog.setOnCancelListener {
            finish()
        }
        // Switches back to phone login; showConfirmedDialog builds a new phone dialog, so an
        // earlier code is dropped.
        logindialog.findViewById<Button>(R.id.mobileLoginBtnSF).setOnClickListener {
            showConfirmedDialog()
            logindialog.dismiss()
        }

        logindialog.findViewById<Button>(R.id.loginBtnSF).setOnClickListener {
            if (validatedLogin()) {
                val email = logindialog.findViewById<EditText>(R.id.emailSF).text.toString()
                val password = logindialog.findViewById<EditText>(R.id.passwordSF).text.toString()
                getAccessTokenLogin(email, password)
            }

        }

        // Opens the password reset screen without closing this dialog; onResume skips the login
        // dialog on that screen.
        logindialog.findViewById<TextView>(R.id.navigateToPasswordResetSF).setOnClickListener {

            navigator.showPasswordReset(this)
        }

        // Opens the registration dialog and closes this one.
        logindialog.findViewById<TextView>(R.id.go_login_SF).setOnClickListener {
            showEmailDialog()
            logindialog.dismiss()
        }

        val wlmp = WindowManager.LayoutParams()
        wlmp.copyFrom(logindialog.window!!.getAttributes())
        wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlmp.height = ViewGroup.LayoutParams.MATCH_PARENT
        logindialog.show()
        logindialog.getWindow()!!.setAttributes(wlmp)
    }

    /**
     * Builds the registration dialog into emaildialog. It cannot be cancelled, so the user leaves
     * it only by registering or through the link back to email login.
     */
    private fun showEmailDialog() {
        emaildialog = Dialog(this, R.style.AppTheme)
        emaildialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        emaildialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        emaildialog.setContentView(R.layout.dialog_email_register)
        emaildialog.setCancelable(false)
        emaildialog.findViewById<Button>(R.id.loginBtnSD).setOnClickListener {
            if (validated()) {
                val email = emaildialog.findViewById<EditText>(R.id.emailSD).text.toString()
                val password = emaildialog.findViewById<EditText>(R.id.passwordSD).text.toString()
                val firstName = emaildialog.findViewById<EditText>(R.id.firstNameSD).text.toString()
                val lastName = emaildialog.findViewById<EditText>(R.id.lastNameSD).text.toString()
                sendEmailPassword(email, password, firstName, lastName)
            }

        }

        // This link returns to the email login dialog.
        emaildialog.findViewById<TextView>(R.id.navigateToPasswordResetSD).setOnClickListener {
            showEmailLoginDialog()
            emaildialog.dismiss()
        }

        val wlmp = WindowManager.LayoutParams()
        wlmp.copyFrom(emaildialog.window!!.getAttributes())
        wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlmp.height = ViewGroup.LayoutParams.MATCH_PARENT
        emaildialog.show()
        emaildialog.getWindow()!!.setAttributes(wlmp)
    }

    /**
     * Registers the account, then on success logs in with the same email and password through
     * getAccessToken, which closes the progress opened here. Errors close the progress, and a 401
     * goes to showInvalidCredentialError.
     */
    private fun sendEmailPassword(email: String, password: String, firstName: String, lastName: String) {
        val registerRequestBean = RegisterRequestBean(email, firstName, lastName, password)
        showProgress()
        baseRestApi.register(registerRequestBean).bindObservable()
            .subscribe({
                fromEmail = true
                RegistrationUtils.setLoginWithEmail(true)
                getAccessToken(email, password)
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

                dismissProgress()
            })
    }

    /**
     * Checks, in order, for a non-blank email, a non-blank password and an email matching
     * Patterns.EMAIL_ADDRESS. The first failure sets an error on its field and stops. Example:
     * with both fields empty, only the email field gets an error.
     */
    private fun validatedLogin(): Boolean {
        val status: Boolean
        if (logindialog.findViewById<EditText>(R.id.emailSF).text.length != 0
            && logindialog.findViewById<EditText>(R.id.emailSF).text.isNotBlank()
        ) {
            if (logindialog.findViewById<EditText>(R.id.passwordSF).text.length != 0
                && logindialog.findViewById<EditText>(R.id.passwordSF).text.isNotBlank()
            ) {
                if (Patterns.EMAIL_ADDRESS.matcher(logindialog.findViewById<EditText>(R.id.emailSF).text).matches()) {
                    status = true
                } else {
                    logindialog.findViewById<EditText>(R.id.emailSF).error = "لطفا ایمیل خود را وارد نمایید"
                    status = false
                }
            } else {
                logindialog.findViewById<EditText>(R.id.passwordSF).error = "لطفا کلمه عبور خود را وارد نمایید."
                status = false
            }
        } else {
            logindialog.findViewById<EditText>(R.id.emailSF).error = "لطفا ایمیل خود را وارد نمایید"
            status = false
        }

        return status
    }


    /**
     * Same order as validatedLogin, then a non-empty first and last name. Names are only checked
     * for emptiness, so a name made of spaces passes.
     */
    private fun validated(): Boolean {
        val status: Boolean
        if (emaildialog.findViewById<EditText>(R.id.emailSD).text.length != 0 && emaildialog.findViewById<EditText>(R.id.emailSD).text.isNotBlank()) {
            if (emaildialog.findViewById<EditText>(R.id.passwordSD).text.length != 0 && emaildialog.findViewById<EditText>(R.id.passwordSD).text.isNotBlank()) {
                if (Patterns.EMAIL_ADDRESS.matcher(emaildialog.findViewById<EditText>(R.id.emailSD).text).matches()) {
                    if (emaildialog.findViewById<EditText>(R.id.firstNameSD).text != null && emaildialog.findViewById<EditText>(R.id.firstNameSD).text.isNotEmpty()) {
                        if (emaildialog.findViewById<EditText>(R.id.lastNameSD).text != null && emaildialog.findViewById<EditText>(R.id.lastNameSD).text.isNotEmpty()) {
                            status = true
                        } else {
                            emaildialog.findViewById<EditText>(R.id.lastNameSD).error = "لطفا نام خانوادگی خود را وارد نمایید."
                            status = false
                        }
                    } else {
                        emaildialog.findViewById<EditText>(R.id.firstNameSD).error = "لطفا نام خود را وارد نمایید."
                        status = false
                    }
                } else {
                    emaildialog.findViewById<EditText>(R.id.emailSD).error = "لطفا ایمیل خود را وارد نمایید"
                    status = false
                }
            } else {
                emaildialog.findViewById<EditText>(R.id.passwordSD).error = "لطفا کلمه عبور خود را وارد نمایید."
                status = false
            }
        } else {
            emaildialog.findViewById<EditText>(R.id.emailSD).error = "لطفا ایمیل خود را وارد نمایید"
            status = false
        }

        return status
    }

    override fun onStart() {
        super.onStart()
        println("testDebug: onStart $this")
    }

    override fun onStop() {
        super.onStop()
        println("testDebug: onStop $this")

    }

    /**
     * Logs out: removes the stored tokens, user and gift data, releases the application's Fetch
     * instance and clears Hawk storage, which is built before deleteAll and destroyed after it.
     * Then it opens the splash screen and finishes.
     */
    private fun exitApp(context: Context) {
        RegistrationUtils.removeAccessToken()
        userRepository.deleteAll()
        giftDao.deleteAll()
        RegistrationUtils.accessTokenRemove()
        AndroidApplication.application.releaseFetch()
        Hawk.init(this).build()
        Hawk.deleteAll()
        Hawk.destroy()
        replaceFragment(R.id.drawerContainer, DrawerFragment(), DRAWER_TAG)
        navigator.showSplash(context)
        finish()
    }

    /**
     * Adds a fragment only when none with the tag exists, so repeated calls keep the first one;
     * commit() is asynchronous and throws if state was already saved.
     */
    fun replaceFragment(container: Int, fragment: Fragment, tag: String) {
        if (supportFragmentManager.findFragmentByTag(tag) != null) return
        supportFragmentManager.beginTransaction().replace(container, fragment, tag).commit()
    }

    fun removeFragment(tag: String) {
        supportFragmentManager.findFragmentByTag(tag)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Wraps the base context for Calligraphy so its font handling applies to this activity's
     * views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Creates the shared dialog on first use, indeterminate and cancelable. Later calls re-show it
     * if hidden and do nothing if it is already up. Any exception is swallowed.
     */
    fun showProgress(title: String = "", text: String = getString(R.string.please_wait)) {
        try {
            when {
                progress == null -> progress = ProgressDialog.show(this, title, text, true, true)
                // progress is non-null here; the expression is true when isShowing is false, so a
                // hidden dialog is shown again.
                progress?.isShowing?.not() != false -> progress?.show()
                else -> {
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Returns true only when it closed a showing dialog and dropped it. A dialog that exists but
     * is hidden is kept, and the next showProgress reuses it.
     */
    fun dismissProgress(): Boolean {
        if (progress != null && progress!!.isShowing) {
            progress?.dismiss()
            progress = null
            return true
        }
        return false
    }

    @JvmOverloads
    fun isNetworkConnected(showAlertDialog: Boolean? = true): Boolean {
        return GlobalHelpers.isNetworkConnected(applicationContext, showAlertDialog!!)
    }

    /**
     * Moves delivery to the main thread and binds the stream to this activity's lifecycle through
     * RxLifecycle, so callbacks stop at the matching lifecycle event.
     */
    protected fun <T> Observable<T>.bindObservable(): Observable<T> {
        return this.observeOn(AndroidSchedulers.mainThread()).compose(RxLifecycleAndroid.bindActivity<T>(lifecycle()))
    }

    /**
     * Same as the extension under a different JVM name, since both would otherwise compile to the
     * same signature.
     */
    @JvmName("bindObservableOf")
    protected fun <T> bindObservable(observable: Observable<T>): Observable<T> = observable.bindObservable()

    /**
     * Stops the timer and closes whichever of the three dialogs were ever created, so none
     * outlives the activity window; the isInitialized checks skip dialogs never built.
     */
    override fun onDestroy() {
        println("testDebug: onDestroy $this")
        if (::counterTimerDialog.isInitialized) {
            counterTimerDialog.cancel()
        }
        if (::mesdialog.isInitialized) {
            mesdialog.dismiss()
        }
        if (::emaildialog.isInitialized) {
            emaildialog.dismiss()
        }
        if (::logindialog.isInitialized) {
            logindialog.dismiss()
        }
        isDialogOpen = false
        super.onDestroy()

    }

    /**
     * True while the drawer container is open.
     */
    val isDrawerOpen get() = drawerLayout.isDrawerOpen(drawerContainer)

    /**
     * Called by the auto-managed Google client built in onCreate when it cannot connect.
     */
    override fun onConnectionFailed(p0: ConnectionResult) {
        MagicToast.showError(this, getString(R.string.failed_to_connect_google_signin))
    }
}
