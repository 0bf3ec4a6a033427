package com.brivalix.service

import java.util.concurrent.atomic.AtomicInteger

object NotificationIdGenerator {

    private val id = AtomicInteger(0)

    /**
     * Process-wide counter starting at 1. It is atomic, so concurrent callers get distinct ids.
     */
    fun getId(): Int {
        return id.incrementAndGet()
    }

}
