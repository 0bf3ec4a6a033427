/*
 * Holds a user profile parsed by Gson: @SerializedName maps lowercase keys to camel-case fields,
 * defaults cover absent keys, and the companion names columns.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

data class UserBean(
    val id: String = "",
    val email: String = "",
    val credit: Long = 0,
    @SerializedName("firstname")
    val firstName: String = "",
    @SerializedName("lastname")
    val lastName: String = "",
    @SerializedName("profile_picture")
    val profilePicture: String? = null
) : BrivalixData() {

    /**
     * Joins first and last name with one space, so an empty part leaves a stray space.
     */
    val fullName: String
        get() = "$firstName $lastName"

    companion object {
        @Transient
        val COLUMN_USER_ID = "user_id"
        @Transient
        val COLUMN_FIRST_NAME = "firstname"
        @Transient
        val COLUMN_LAST_NAME = "lastname"
        @Transient
        val COLUMN_PROFILE_PICTURE = "profile_picture"
        @Transient
        val COLUMN_CREDIT = "credit"
        @Transient
        val COLUMN_EMAIL = "email"
    }
}
