/*
 * Gson fills each property from the JSON key named in its @SerializedName, so a Kotlin property
 * can be renamed freely but the annotation string must match the response. Gson sets fields by
 * reflection, so Kotlin's non-null types are not checked, and a key missing from the JSON leaves
 * that field null or zero. hasComment is the only var, so it alone can change after the item is
 * built.
 */
package com.brivalix.entity

import com.google.gson.annotations.SerializedName
import com.brivalix.net.RestApi

/**
 * A book as GET book/{id}/ returns it. Prices are in rials, duration in seconds, size in bytes.
 */
data class BookItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("compiler")
    val compiler: String?,
    @SerializedName("voice_actor")
    val voiceActor: String?,
    @SerializedName("producer")
    val producer: String?,
    @SerializedName("translator")
    val translator: String?,
    @SerializedName("description")
    val description: String,
    @SerializedName("cover_image")
    val coverImage: String?,
    @SerializedName("price")
    val price: Int,
    @SerializedName("undiscounted_price")
    val undiscountedPrice: Int,
    @SerializedName("size")
    val size: Long,
    @SerializedName("duration")
    val duration: Int,
    @SerializedName("rate_count")
    val rateCount: Int,
    @SerializedName("average_rate")
    val averageRate: Double,
    @SerializedName("coming_soon")
    val comingSoon: Boolean,
    @SerializedName("wished")
    val wished: Boolean,
    @SerializedName("has_sample")
    val hasSample: Boolean,
    @SerializedName("owned")
    val owned: Boolean,
    @SerializedName("is_free")
    val isFree: Boolean,
    @SerializedName("has_comment")
    var hasComment: Boolean,
    @SerializedName("my_rate")
    val myRate: MyRating,
    @SerializedName("similar_books")
    val similarBooks: List<BookSlide>,
    @SerializedName("chapters")
    val chapters: List<BookChapter>
) {
    /**
     * Holds the helper, so it is called on the class without an item.
     */
    companion object {
        /**
         * The sample audio of a book, streamed as is: bookId 3 gives
         * "<API_BASE_URL>book/3/sample/".
         */
        fun buildSampleURI(bookId: Int): String {
            // Plain concatenation: API_BASE_URL is used exactly as given, and the Int is printed
            // as decimal digits.
            return RestApi.API_BASE_URL + "book/" + bookId + "/sample/"
        }
    }
}
