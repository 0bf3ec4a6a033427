/*
 * Groups BookSlide items under a title; annotations repeat the property names.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

data class Slider(
    @SerializedName("title")
    var title: String,
    @SerializedName("items")
    var items: List<BookSlide>
)
