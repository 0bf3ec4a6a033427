/*
 * Email-based registration data: email, first and last name, and password, all mutable.
 */
package com.brivalix.entity

data class RegisterRequestBean(
    var email: String,
    var firstname: String,
    var lastname: String,
    var password: String
)
