/*
 * Keeps the signed-in account's state in private SharedPreferences, reached through the
 * application context on every call, so nothing is cached in memory. saveToken writes the whole
 * token set and its save time, and accessTokenGranted later checks only whether an access token is
 * present. accessTokenRemove and removeAccessToken clear the tokens and confirmation flags but
 * keep the Firebase token, expiry, token type, scope, update time and login mode. Writes that end
 * in apply return before the disk write, while those ending in commit write synchronously on the
 * calling thread. The full-access flag lives in a separate preferences file from the rest.
 */
package com.brivalix.utils

import android.content.Context

import com.brivalix.AndroidApplication
import com.brivalix.entity.TokenBean

import java.util.Date

/**
 * Stateless singleton, so every caller reads and writes the same shared preference files.
 */
object RegistrationUtils {

    /**
     * Resolved on each access, which requires AndroidApplication.application to be set before any
     * method here runs.
     */
    val context: Context
        get() = AndroidApplication.application

    /**
     * Only the presence of the access token counts, so an empty string stored by saveToken still
     * reports true, and expiry is never checked.
     */
    fun accessTokenGranted(): Boolean {
        return context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
            .getString(Constants.ACCESS_TOKEN, null) != null
    }
    /**
     * Removes the same five keys as removeAccessToken; apply makes the removal visible to later
     * reads in this process at once, even before it reaches disk.
     */
    fun accessTokenRemove() {
        context
            .getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
            .edit()
            .remove(Constants.ACCESS_TOKEN)
            .remove(Constants.REFRESH_TOKEN)
            .remove(Constants.USER_CONFIRMED)
            .remove(Constants.USER_PHONE_CONFIRMED)
            .remove(Constants.USER_EMAIL_CONFIRMED)
            .apply()
    }

    /**
     * Yields an empty string rather than null when no token is stored.
     */
    val accessToken: String get() = context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
        .getString(Constants.ACCESS_TOKEN, "")

    fun getFireBaseToken(): String = context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
        .getString(Constants.FIREBASE_TOKEN, "")

    /**
     * Replaces the stored token but leaves the sent flag alone, so callers must reset it with
     * setFireBaseTokenSent(false) if the new token still has to be sent.
     */
    fun setFireBaseToken(fbToken: String) {
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
            .putString(Constants.FIREBASE_TOKEN, fbToken)
            .apply()
    }

    /**
     * Defaults to false, so a fresh install counts the token as not yet sent.
     */
    fun isFireBaseTokenSent() = context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
        .getBoolean(Constants.SEND_FIREBASE_TOKEN, false)

    fun setFireBaseTokenSent(sent: Boolean) {
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
            .putBoolean(Constants.SEND_FIREBASE_TOKEN, sent)
            .apply()
    }

    fun getRefreshToken(): String = context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
        .getString(Constants.REFRESH_TOKEN, "")

    /**
     * commit blocks until the value is written, unlike the apply-based setters above.
     */
    fun savePhoneStatus(confirmed: Boolean) {
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
            .putBoolean(Constants.USER_PHONE_CONFIRMED, confirmed)
            .commit()
    }

    fun saveEmailStatus(confirmed: Boolean) {
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
            .putBoolean(Constants.USER_EMAIL_CONFIRMED, confirmed)
            .commit()
    }

     /**
      * False is also what getLoginWithEmail returns before anything is stored.
      */
     fun setLoginWithEmail(withEmail: Boolean) {
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
        .putBoolean(Constants.USER_LOGIN_WITH_EMAIL, withEmail)
            .commit()
     }
     fun getLoginWithEmail(): Boolean {
    return context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
        .getBoolean(Constants.USER_LOGIN_WITH_EMAIL, false)
}


    /**
     * Reads the flag set by saveEmailStatus and false after a token removal.
     */
    val emailStatus: Boolean get() {
        return context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
            .getBoolean(Constants.USER_EMAIL_CONFIRMED, false)
    }
     /**
      * Records the current time in milliseconds beside the token data, so TOKEN_UPDATE_DATE plus
      * EXPIRES_IN can be compared with the clock later; all seven values are written in one
      * commit.
      */
     fun saveToken(data: TokenBean) {
         context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
             .putString(Constants.ACCESS_TOKEN, data.accessToken)
             .putLong(Constants.EXPIRES_IN, data.expiresIn)
             .putString(Constants.REFRESH_TOKEN, data.refreshToken)
             .putString(Constants.TOKEN_TYPE, data.tokenType)
             .putLong(Constants.TOKEN_UPDATE_DATE, Date().time)
             .putString(Constants.SCOPE, data.scope)
             .putBoolean(Constants.USER_CONFIRMED, data.confirmed)
             .commit()
     }
    /**
     * Sets the general USER_CONFIRMED flag, not USER_PHONE_CONFIRMED, so savePhoneStatus is
     * untouched.
     */
    fun saveConfirmedPhone() {
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE).edit()
            .putBoolean(Constants.USER_CONFIRMED, true)
            .commit()
    }

    fun removeAccessToken() {
        context
            .getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
            .edit()
            .remove(Constants.ACCESS_TOKEN)
            .remove(Constants.REFRESH_TOKEN)
            .remove(Constants.USER_CONFIRMED)
            .remove(Constants.USER_PHONE_CONFIRMED)
            .remove(Constants.USER_EMAIL_CONFIRMED)
            .apply()
    }

    /**
     * Uses the ACCESS_CONTROL file, so token removal never clears this flag.
     */
    fun setAccessControl(granted: Boolean) {
        val sp = context.getSharedPreferences(Constants.ACCESS_CONTROL, Context.MODE_PRIVATE)
        sp.edit()
            .putBoolean(Constants.FULL_ACCESS, granted)
            .apply()
    }

    /**
     * Returns true when nothing has been stored, so access counts as granted until
     * setAccessControl(false) is called.
     */
    fun buyAccessGranted(): Boolean {
        val sp = context.getSharedPreferences(Constants.ACCESS_CONTROL, Context.MODE_PRIVATE)
        return sp.getBoolean(Constants.FULL_ACCESS, true)
    }

    /**
     * Reads the flag saved by saveToken or saveConfirmedPhone, and false after a token removal.
     */
    fun userIsConfirmed(): Boolean =
        context.getSharedPreferences(Constants.ACCOUNT, Context.MODE_PRIVATE)
            .getBoolean(Constants.USER_CONFIRMED, false)
}
