/*
 * Holds one page of reviews, with nullable next and previous links.
 */
package com.brivalix.entity

data class ReviewPaginationBean(
    var count: Int,
    var next: String?,
    var previous: String?,
    var results: List<ReviewBean>
)
