/*
 * A plain class rather than a data class, so it has no generated equals or copy, and bookId
 * defaults to null.
 */
package com.brivalix.entity

class CouponRequestBean(
    var code: String,
    var bookId: Int? = null
)
