/*
 * Reacts to a successful send of the phone number by switching the activity's mesdialog from phone
 * entry to code entry. It hides the phone, email, social and login controls, reuses passwordDG as
 * the code field, and starts a fresh countdown. It also sets a handler on changePhoneNumberDG that
 * reverses these changes, cancels the countdown and clears isCodeDG. isCodeDG is state shared with
 * the activity and tells a later call whether a countdown from an earlier code step may still be
 * running.
 */
package com.brivalix.view.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brivalix.R
import com.brivalix.utils.Constants
import io.reactivex.functions.Consumer

internal class SendOldCellPhoneDGConsumer(private val activity: BaseActivity) : Consumer<Any> {
    override fun accept(response: Any) {
        activity.dismissProgress()
        activity.mesdialog.findViewById<TextView>(R.id.tvPrivacyPolicy).visibility = View.INVISIBLE
        activity.mesdialog.findViewById<TextView>(R.id.dialogTitle).text = activity.getString(R.string.send_code_vavbook)
        activity.mesdialog.findViewById<EditText>(R.id.passwordDG).hint = "کد تایید"
        activity.mesdialog.findViewById<EditText>(R.id.passwordDG).visibility = View.VISIBLE
        activity.mesdialog.findViewById<TextView>(R.id.changePhoneNumberDG).visibility = View.VISIBLE
        activity.mesdialog.findViewById<TextView>(R.id.timerDG).visibility = View.VISIBLE
        activity.mesdialog.findViewById<TextView>(R.id.resendCodeDG).visibility = View.GONE
        activity.mesdialog.findViewById<LinearLayout>(R.id.llPhoneNumberPlaceHolder).visibility = View.GONE
        activity.mesdialog.findViewById<LinearLayout>(R.id.socialLoginBox).visibility = View.GONE
        activity.mesdialog.findViewById<Button>(R.id.loginBtnDG).visibility = View.GONE
        // When the dialog is already in code mode, the earlier timer is cancelled before
        // countDownDialog starts a new one, so the old timer does not keep writing to timerDG
        // beside the new one.
        if (activity.isCodeDG)
            activity.counterTimerDialog.cancel()
        activity.countDownDialog()
        activity.mesdialog.findViewById<TextView>(R.id.changePhoneNumberDG).setOnClickListener {
            activity.mesdialog.findViewById<EditText>(R.id.passwordDG).visibility = View.GONE
            activity.mesdialog.findViewById<TextView>(R.id.changePhoneNumberDG).visibility = View.GONE
            activity.mesdialog.findViewById<TextView>(R.id.resendCodeDG).visibility = View.GONE
            activity.mesdialog.findViewById<EditText>(R.id.emailDG).visibility = View.VISIBLE
            activity.mesdialog.findViewById<Button>(R.id.loginBtnDG).visibility = View.VISIBLE
            // The social login box comes back only when Google sign-in is enabled in Constants.
            if (Constants.GOOGLE_SIGN_IN_ENABLED)
                activity.mesdialog.findViewById<LinearLayout>(R.id.socialLoginBox).visibility = View.VISIBLE
            activity.mesdialog.findViewById<LinearLayout>(R.id.llPhoneNumberPlaceHolder).visibility = View.VISIBLE

            if (activity.counterTimerDialog != null)
                activity.counterTimerDialog.cancel()
            activity.mesdialog.findViewById<TextView>(R.id.timerDG).visibility = View.GONE
            activity.mesdialog.findViewById<TextView>(R.id.dialogTitle).text = activity.getString(R.string.mobile_input_vavbook)
            if (activity.mesdialog.findViewById<TextView>(R.id.tvPrivacyPolicy) != null)
                activity.mesdialog.findViewById<TextView>(R.id.tvPrivacyPolicy).visibility = View.VISIBLE
            activity.isCodeDG = false
        }
        // Clears any code typed earlier, so the field starts empty on each send or resend.
        activity.mesdialog.findViewById<EditText>(R.id.passwordDG).text.clear()
        activity.mesdialog.findViewById<EditText>(R.id.emailDG).visibility = View.GONE
        // Set near the end, so the next accept sees code mode and cancels this countdown first.
        activity.isCodeDG = true
        activity.dismissProgress()
    }


}
