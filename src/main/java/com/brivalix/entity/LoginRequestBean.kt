/*
 * Email and password pair, held as mutable properties for a login request.
 */
package com.brivalix.entity

data class LoginRequestBean(
    var email: String,
    var password: String
)
