/*
 * Saves the email status from a CheckEmailBean through RegistrationUtils, then runs the optional
 * onSuccess callback, which may be null.
 */
package com.brivalix.view.activity

import com.brivalix.entity.CheckEmailBean
import com.brivalix.utils.RegistrationUtils
import io.reactivex.functions.Consumer

internal class GetEmailStatusConsumer(private val onSuccess: (() -> Unit)?) : Consumer<CheckEmailBean> {
override fun accept(checkEmailBean: CheckEmailBean) {
        run {
            if (checkEmailBean.status) {
                RegistrationUtils.saveEmailStatus(true)
            } else {
                // A false status does not save false; it saves the stored login-with-email flag
                // instead.
                RegistrationUtils.saveEmailStatus(RegistrationUtils.getLoginWithEmail())
            }
        }
        onSuccess?.invoke()
    }
}
