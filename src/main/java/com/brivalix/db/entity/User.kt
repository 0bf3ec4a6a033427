package com.brivalix.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * User entity
 */
@Entity
data class User(
        @PrimaryKey(autoGenerate = true) val id: Long?,
        val userId: String,
        val email: String,
        val credit: Long,
        val firstName: String?,
        val lastName: String?,
        val profilePicture: String? = null
)
