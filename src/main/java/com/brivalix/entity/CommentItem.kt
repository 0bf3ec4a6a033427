/*
 * Holds one comment: its id, body text, a target id, a Long timestamp and its UserBean.
 */
package com.brivalix.entity

data class CommentItem(
    var id: Int,
    var body: String,
    var target: Int,
    var timestamp: Long,
    var user: UserBean
)
