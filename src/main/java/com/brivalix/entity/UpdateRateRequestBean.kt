/*
 * Holds a rating update; rate_type keeps its snake_case name as the serialized key.
 */
package com.brivalix.entity

data class UpdateRateRequestBean(
    val rate: Int,
    val rate_type: Int
)
