/*
 * Holds one book entry that Gson reads from JSON, with each property bound to its snake_case key
 * through @SerializedName.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

/**
 * The cover_image key lands in image, so that Kotlin name differs from its JSON key.
 */
data class BookSlide(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("compiler")
    val compiler: String,
    @SerializedName("voice_actor")
    val voiceActor: String,
    @SerializedName("cover_image")
    val image: String,
    @SerializedName("coming_soon")
    val comingSoon: Boolean,
    @SerializedName("average_rate")
    val averageRate: Float,
    @SerializedName("rate_count")
    val rateCount: Int)
