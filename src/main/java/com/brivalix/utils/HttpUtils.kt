/*
 * Turns the error body of a failed Retrofit response into a Gson JSON tree, so callers can read
 * the server's error fields.
 */
package com.brivalix.utils

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import retrofit2.HttpException
import java.io.IOException

object HttpUtils {

    fun httpExceptionToJsonElement(httpException: HttpException): JsonElement? {
        val jsonParser = JsonParser()
        try {
            val errorBody = httpException.response()?.errorBody()
            if (errorBody != null) {
                // The whole body is read as UTF-8; an IOException while reading makes the method
                // return null.
                return jsonParser.parse(errorBody.source().readUtf8())
            } else {
                throw NullPointerException()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

}
