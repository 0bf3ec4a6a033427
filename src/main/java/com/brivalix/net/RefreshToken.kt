package com.brivalix.net

import com.brivalix.entity.RefreshTokenRequestBean
import com.brivalix.utils.RegistrationUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RefreshToken {

    /**
     * Blocks the calling thread: posts the stored refresh token to o/token/ through a client
     * without an authenticator, and stores the new tokens before returning. On failure the stored
     * tokens stay as they were.
     */
    fun refreshToken() {
        try {
            val restApi = Retrofit.Builder()
                    .baseUrl(RestApi.API_BASE_URL)
                    .client(OkHttpClient())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RestApi::class.java)
            val request = RefreshTokenRequestBean(RegistrationUtils.getRefreshToken())
            val token = restApi.refreshToken(request).blockingFirst()
            RegistrationUtils.saveToken(token)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
