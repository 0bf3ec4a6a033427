/*
 * Wraps one token string in a single mutable property.
 */
package com.brivalix.entity

data class FBTokenBean(var token: String)
