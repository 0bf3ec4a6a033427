/*
 * On a successful response of any type, records in RegistrationUtils that the Firebase token was
 * sent, then writes a debug log line.
 */
package com.brivalix.view.activity

import android.util.Log
import com.brivalix.utils.RegistrationUtils
import io.reactivex.functions.Consumer

internal class FireBaseTokenConsumer : Consumer<Any> {
    override fun accept(response: Any) {
        RegistrationUtils.setFireBaseTokenSent(true)
        Log.d("FIREBASE", "LOGIN IS SUCCESS")
    }
}
