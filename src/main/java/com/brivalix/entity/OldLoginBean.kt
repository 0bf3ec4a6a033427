/*
 * Username and password login body; the grant and client fields are fixed from Constants and,
 * declared in the body, sit outside equals and copy.
 */
package com.brivalix.entity

import com.brivalix.utils.Constants

data class OldLoginBean(
    var username: String,
    var password: String
) {
    val grant_type: String = Constants.GRANT_TYPE_LOGIN
    val client_id: String = Constants.CLIENT_ID
    val client_secret: String = Constants.CLIENT_SECRET
}
