/*
 * Pairs a cellphone number with a code; both fields stay mutable.
 */
package com.brivalix.entity

data class VerifyCellPhoneReqBean(var cellphone: String, var code: String)
