/*
 * Wraps a Kotlin function as an RxJava Consumer that forwards each accepted value to it.
 */
package com.brivalix.view.activity

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<O>(private val function: (O) -> Unit) : Consumer<O> {
    override fun accept(value: O) {
        function.invoke(value)
    }
}
