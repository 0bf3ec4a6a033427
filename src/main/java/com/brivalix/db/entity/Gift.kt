package com.brivalix.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Gift entity
 */
@Entity
data class Gift(
        @PrimaryKey val giftCode: String,
        val bookId: String,
        val orderId: Long,
        val used: Boolean,
        val bookName: String
)
