/*
 * Holds only a boolean status for an email check.
 */
package com.brivalix.entity

data class CheckEmailBean(var status: Boolean)
