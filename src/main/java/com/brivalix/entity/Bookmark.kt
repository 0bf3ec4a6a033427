/*
 * Ties a seek position, held as a Long, to a book id and a uuid string.
 */
package com.brivalix.entity

data class Bookmark(var uuid: String, var seekPosition: Long, var bookId: Int)
