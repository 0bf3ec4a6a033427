/*
 * Login request carrying only a cellphone number, with no password field.
 */
package com.brivalix.entity

data class NewLoginRequestBean(
    var cellphone: String
)
