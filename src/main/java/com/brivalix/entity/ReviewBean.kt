/*
 * Holds one review as parsed by Gson, with snake_case JSON keys such as book_id mapped onto
 * camelCase properties.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName

/**
 * Title and comments have no annotation, so their JSON keys match the property names.
 */
data class ReviewBean(
    val title: String,
    val comments: List<String>,
    @SerializedName("book_id")
    val bookId: Int,
    @SerializedName("cover_image")
    val coverImage: String,
    @SerializedName("book_rate")
    val bookRate: Float,
    @SerializedName("voice_rate")
    val voiceRate: Float
)
