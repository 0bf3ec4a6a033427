package com.brivalix.view.fragment

import android.app.ProgressDialog

import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import com.trello.rxlifecycle2.components.support.RxFragment
import com.brivalix.R
import com.brivalix.utils.GlobalHelpers

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

// This class is used for RXFragment.
// RXFragment extends default android Fragment class
// In this class we can add some functions and variables which may be needed in all the fragments
open class BaseFragment : RxFragment(){
    private var progress: ProgressDialog? = null

    // This function can be called in any fragment to bind the observer in proper lifecycle
    // If this function is not used then whenever we use Observable in any fragment, it may not unsubscribe from the observable properly.
    protected fun <T> bindObservable(observable: Observable<T>): Observable<T> {
        // Delivers on the main thread and ends the stream at the lifecycle event matching the one
        // where it was subscribed.
        return observable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleAndroid.bindFragment<T>(lifecycle()))
    }

    // To show ProgressDialog
    // Params are optional
    fun showProgress(title: String = "", text: String = getString(R.string.please_wait)) {
        // One dialog is kept and shown again on later calls; it is indeterminate and the user can
        // cancel it.
        if (progress == null) {
            progress = ProgressDialog.show(context, title, text, true, true)
        } else {
            progress?.show()
        }
    }

    // To dismiss ProgressDialog
    fun dismissProgress() {
        // A dialog the user already cancelled is not showing, so its reference stays and the next
        // showProgress shows it again.
        if (progress != null && progress!!.isShowing) {
            progress?.dismiss()
            progress = null
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Function which is used for checking internet connectivity of device
    fun isNetworkConnected(showToast: Boolean): Boolean {
        // Throws if the fragment is not attached to a context.
        return GlobalHelpers.isNetworkConnected(context!!.applicationContext, showToast)
    }

    fun isNetworkConnected(): Boolean {
        return isNetworkConnected(true)
    }
}
