/*
 * Holds a token response, with each snake_case JSON key mapped onto a camelCase property.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

/**
 * The expiry value is a Long, and the confirmed flag is a Boolean.
 */
data class TokenBean(
    @SerializedName("access_token")
    var accessToken: String,
    @SerializedName("expires_in")
    var expiresIn: Long,
    @SerializedName("refresh_token")
    var refreshToken: String,
    @SerializedName("token_type")
    var tokenType: String,
    @SerializedName("scope")
    var scope: String,
    @SerializedName("confirmed")
    var confirmed: Boolean
)
