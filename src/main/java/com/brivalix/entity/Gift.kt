/*
 * Gift record that Gson builds from JSON; @SerializedName maps each snake_case key onto its
 * property, and only bookCover may be null.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

data class Gift (
    val id: Int,
    @SerializedName("gift_code")
    val giftCode: String,
    @SerializedName("recieved")
    val received: Boolean,
    @SerializedName("book_name")
    val bookName: String,
    @SerializedName("book_id")
    val bookId: String,
    @SerializedName("book_cover")
    val bookCover: String?
) {
    /**
     * Column name constants; order_id and used match no property of this class.
     */
    companion object {
        @Transient
        val COLUMN_GIFT_CODE = "gift_code"
        @Transient
        val COLUMN_ORDER_ID = "order_id"
        @Transient
        val COLUMN_USED = "used"
        @Transient
        val COLUMN_BOOK_NAME = "book_name"
        @Transient
        val COLUMN_BOOK_ID = "book_id"
    }
}
