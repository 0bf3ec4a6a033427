/*
 * Holds one page of comments plus a total count, where next and previous may be null.
 */
package com.brivalix.entity

data class CommentPaginationBean(
    var count: Int,
    var next: String?,
    var previous: String?,
    var results: MutableList<CommentItem>
)
