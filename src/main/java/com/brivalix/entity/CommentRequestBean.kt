/*
 * Pairs a target id with comment body text, leaving out the id, timestamp and user that
 * CommentItem has.
 */
package com.brivalix.entity

data class CommentRequestBean(
    var target: Int,
    var body: String
)
