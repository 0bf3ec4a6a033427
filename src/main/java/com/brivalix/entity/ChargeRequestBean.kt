/*
 * Carries a single integer price for a charge request.
 */
package com.brivalix.entity

data class ChargeRequestBean(var price: Int)
