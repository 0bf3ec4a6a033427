/*
 * Handles RxJava errors by printing the stack trace and logging the message under VHB_TAG.
 */
package com.brivalix.view.activity

import android.util.Log
import io.reactivex.functions.Consumer

internal class SetUserErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
        Log.e("VHB_TAG", "Error: ${throwable.message}")
    }
}
