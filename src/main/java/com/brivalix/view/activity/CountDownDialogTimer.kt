/*
 * Drives a countdown shown in the activity's mesdialog. Each tick writes the remaining whole
 * seconds into timerDG. When time runs out, timerDG is hidden and resendCodeDG is shown with a
 * click handler that resends the code to cellPhoneDG and shows progress.
 */
package com.brivalix.view.activity

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.brivalix.R

class CountDownDialogTimer(private val activity: BaseActivity, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        var secondsText = (millisUntilFinished / 1000).toString()
        // Pads the seconds to two digits, e.g. 5400 ms left gives 5, which becomes "05".
        if (secondsText.length == 1)
            secondsText = "0" + secondsText
        // Skips the update when the dialog no longer holds a timerDG view.
        if (activity.mesdialog.findViewById<View>(R.id.timerDG) != null)
            activity.mesdialog.findViewById<TextView>(R.id.timerDG).text = secondsText + " ثانیه "
    }

    override fun onFinish() {
        activity.mesdialog.findViewById<TextView>(R.id.resendCodeDG).visibility = View.VISIBLE
        activity.mesdialog.findViewById<TextView>(R.id.timerDG).visibility = View.GONE
        activity.mesdialog.findViewById<TextView>(R.id.resendCodeDG).text = activity.getString(R.string.resend_code)
        activity.mesdialog.findViewById<TextView>(R.id.resendCodeDG).setOnClickListener {
            activity.sendCodeAgainDG(activity.cellPhoneDG)
            activity.showProgress()
        }
    }
}
