/*
 * Holds one page of BookSlide results, with nullable next and previous links.
 */
package com.brivalix.entity

data class SlidePaginationBean(
    var count: Int,
    var next: String?,
    var previous: String?,
    var results: List<BookSlide>
)
