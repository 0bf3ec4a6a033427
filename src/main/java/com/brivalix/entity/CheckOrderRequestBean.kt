/*
 * Carries one order id, which Gson writes and reads under the order_id key.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

data class CheckOrderRequestBean(
    @SerializedName("order_id")
    var orderId: Int
)
