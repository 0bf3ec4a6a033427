/*
 * Token refresh body where only refresh_token varies; the client and grant fields come from
 * Constants and sit outside equals and copy.
 */
package com.brivalix.entity

import com.brivalix.utils.Constants

data class RefreshTokenRequestBean (
    var refresh_token: String
) {
    val client_id: String = Constants.CLIENT_ID
    val client_secret: String = Constants.CLIENT_SECRET
    val grant_type: String = Constants.GRANT_TYPE_REFRESH_TOKEN
}
