/*
 * Builds image URLs by appending uuid and size path segments to a base URL, which the system
 * property brivalix.image.url can override. A null or empty uuid gives an empty string.
 */
package com.brivalix.utils

import java.util.Locale

object ImageUrlFactory {

    private var baseUrl = System.getProperty("brivalix.image.url", "https://www.bookstore.example/image/")

    fun getUrl(uuid: String?, preferredSize: Int, type: String): String {
        uuid?.let {
            if (it.isNotEmpty()) {
                // Locale.US keeps the numbers in ASCII digits; uuid "abc", size 200 and type
                // "cover" give baseUrl + "abc/200/cover".
                val dir = String.format(Locale.US, "%s/%d/%s", it, preferredSize, type)
                return baseUrl + dir
            }
        }

        return ""
    }

    fun getUrl(uuid: String?, preferredSize: Int): String {
        uuid?.let {
            if (it.isNotEmpty()) {
                val dir = String.format(Locale.US, "%s/%d/%s", it, preferredSize, "contain")
                return baseUrl + dir
            }
        }

        return ""
    }

    fun getUrl(uuid: String?, width: Int, height: Int): String {
        uuid?.let {
            if (it.isNotEmpty()) {
                val dir = String.format(Locale.US, "%s/%d/%d/%s", it, width, height, "contain")
                return baseUrl + dir
            }
        }

        return ""
    }

}
