/*
 * Handles errors from an RxJava stream by printing their stack trace.
 */
package com.brivalix.view.activity

import io.reactivex.functions.Consumer

internal class EmailStatusErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
