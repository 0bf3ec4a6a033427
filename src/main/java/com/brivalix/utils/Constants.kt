/*
 * Holds app-wide names and switches: preference and intent-extra keys, OAuth grant types and
 * client credentials, a user agent, a font asset path, list category names and feature flags. They
 * are plain vals on an object, not const, so they are read through the object at runtime. The init
 * block runs on the first access to Constants.
 */
package com.brivalix.utils

import android.net.Uri

import com.brivalix.db.DataProvider

object Constants {

    val GOOGLE_SIGN_IN_ENABLED = false
    val USER_AGENT = "Android 3.7"

    val DEFAULT_FONT_PATH = "fonts/IRANSansMobile.ttf"

    val TOKEN_UPDATE_DATE = "TOKEN_UPDATE_DATE"
    val ACCOUNT = "ACCOUNT"
    val GRANT_TYPE_LOGIN = "password"
    val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"

    val CLIENT_ID = "YOUR_CLIENT_ID"
    val CLIENT_SECRET = "YOUR_CLIENT_SECRET"

    val ACCESS_TOKEN = "ACCESS_TOKEN"
    val USER_CONFIRMED = "USER_CONFIRMED"
    val EXPIRES_IN = "EXPIRES_IN"
    val REFRESH_TOKEN = "REFRESH_TOKEN"
    val FIREBASE_TOKEN = "FIREBASE_TOKEN"
    val SEND_FIREBASE_TOKEN = "SEND_FIREBASE_TOKEN"
    val TOKEN_TYPE = "TOKEN_TYPE"
    val SCOPE = "SCOPE"

    val GENRES = "genres"
    val WISHED = "wished"
    val OWNED = "owned"
    val SEARCH = "search"

    val ACCESS_CONTROL = "ACCESS_CONTROL"
    val FULL_ACCESS = "FULL_ACCESS"

    val EXTRA_BOOK_ID = "EXTRA_BOOK_ID"
    val EXTRA_BOOK_TITLE = "EXTRA_BOOK_TITLE"
    val EXTRA_BOOK_PRICE = "EXTRA_BOOK_PRICE"
    val EXTRA_PURCHASE_TYPE = "EXTRA_PURCHASE_TYPE"

    val EXTRA_PURCHASE = "EXTRA_PURCHASE"
    val EXTRA_SEND_GIFT = "EXTRA_SEND_GIFT"

    val USER_PHONE_CONFIRMED = "USER_PHONE_CONFIRMED"
    val USER_EMAIL_CONFIRMED = "USER_EMAIL_CONFIRMED"
    val USER_LOGIN_WITH_EMAIL = "USER_EMAIL_LOGIN"

    init {
        // The parsed Uri objects are not assigned to anything.
        Uri.parse(DataProvider.ITEM_URI.toString() + "/TB_USER")
        Uri.parse(DataProvider.ITEM_URI.toString() + "/TB_GIFTS")
    }

    val HIDE_PROFILE_ACTIVITY = true
}
