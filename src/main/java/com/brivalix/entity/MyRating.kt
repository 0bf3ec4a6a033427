/*
 * Pair of float ratings, one for the voice and one for the book.
 */
package com.brivalix.entity

data class MyRating (
    var voice: Float,
    var book: Float
)
