/*
 * Hands out increasing ids, starting at one, from a shared atomic counter.
 */
package com.brivalix.service

import java.util.concurrent.atomic.AtomicInteger

object NotificationIdGenerator {

    private val counter = AtomicInteger(0)

    val id: Int get() {
        return counter.incrementAndGet()
    }

}
