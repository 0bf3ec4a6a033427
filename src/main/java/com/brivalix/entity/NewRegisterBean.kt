/*
 * Registration data of a cellphone number plus first and last name, with no password.
 */
package com.brivalix.entity

data class NewRegisterBean(
    var cellphone: String,
    var firstname: String,
    var lastname: String
)
