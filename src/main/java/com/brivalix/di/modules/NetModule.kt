/*
 * Builds two OkHttp clients from one shared setup (default headers, bearer token, a
 * token-refreshing authenticator, 10-second timeouts), the cached one adding a 10 MB disk cache
 * and offline rules, and on each a Retrofit instance and RestApi proxy told apart by @Named.
 * Requests pass the header interceptor, the logging interceptor and, on the cached client, the
 * offline interceptor; a 401 reaches the authenticator, which either refreshes the token and
 * retries or gives up.
 */
package com.brivalix.di.modules

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast
import com.brivalix.net.RefreshToken
import com.brivalix.net.RestApi
import com.brivalix.utils.Constants
import com.brivalix.utils.GlobalHelpers
import com.brivalix.utils.RegistrationUtils
import dagger.Module
import dagger.Provides
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.Authenticator
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * For providing RestApi
 * For providing OkHttpClient
 */
@Module
class NetModule {

    @Provides
    @Singleton
    internal fun provideHttpCache(application: Application): Cache {
        // 10 * 1024 * 1024 = 10,485,760 bytes, widened to the Long that Cache takes.
        val cacheSize = (10 * 1024 * 1024).toLong()
        // Kept under filesDir rather than cacheDir, so Android does not delete it when storage
        // runs low.
        return Cache(File(application.filesDir, "responses"), cacheSize)
    }

    private  fun getOkHttpBuilder(application: Application): OkHttpClient.Builder {
        val client = OkHttpClient.Builder()
        client.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                Log.d("Interceptor", "url: " + request.url().toString())
                val requestBuilder = request.newBuilder()
                requestBuilder.header("User-Agent", Constants.USER_AGENT)
                requestBuilder.header("Accept", "application/json")
                // Read on every request, so a token stored after a refresh reaches later calls
                // without rebuilding the client; an empty token sends no authorization header.
                val token = RegistrationUtils.accessToken
                if (token.isNotEmpty()) {
                    requestBuilder.header("authorization", "Bearer $token")
                }
                requestBuilder.method(request.method(), request.body())
                return chain.proceed(requestBuilder.build())
            }
        })
        //for printing API log (currently disabled)
        val loggingInterceptor = HttpLoggingInterceptor()
        // NONE passes traffic through unlogged; since this runs after the header interceptor, a
        // higher level would also print the added authorization header.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        client.addInterceptor(loggingInterceptor)

        client.authenticator(object : Authenticator {
            override fun authenticate(route: Route?, response: Response): Request? {
                // Allows four refreshes (tries 0 to 3) for each request, counted from the 401s
                // that came before this one.
                val tries = generateSequence(response.priorResponse()) { it.priorResponse() }.count()
                // For example, with no redirects the fifth 401 in a chain has four prior
                // responses, so tries is 4 and null hands that 401 to the caller; priorResponse
                // also links redirects, which use up tries too.
                if (tries > 3) {
                    return null
                }

                // A 401 on a request sent without an authorization header, other than users/me/,
                // counts as a failed login: a toast is shown and no retry is made; the full URI
                // string is compared, so a query string makes users/me/ not match.
                if (response.request().url().uri().toString() != RestApi.API_BASE_URL + "users/me/" && response.request().header(
                                "authorization"
                        ) == null) {
                    println("login error")
                    // The authenticator runs on an OkHttp thread, so the toast is posted to the
                    // main looper as message 0, the only code the callback handles.
                    Handler(Looper.getMainLooper(), object : Handler.Callback {
                        override fun handleMessage(msg: Message): Boolean {
                            when (msg.what) {
                                0 -> {
                                    Toast.makeText(
                                            application.applicationContext, "کلمه عبور نادرست است", Toast.LENGTH_SHORT
                                    ).show()
                                    return true
                                }
                            }

                            return false
                        }
                    }).sendEmptyMessage(0)
                    return null
                }

                println("calling refresh token function")
                // Runs synchronously on the OkHttp thread; the retry below reads
                // RegistrationUtils.accessToken only after it returns, so it carries whatever
                // token that call left stored.
                RefreshToken.refreshToken()
                val builder = response.request().newBuilder()
                // Requests returned by an authenticator re-enter the chain below the application
                // interceptors, so the header interceptor does not run again and the token must be
                // set here.
                builder.header("authorization", "Bearer ${RegistrationUtils.accessToken}")
                return builder.build()
            }
        })

        client.connectTimeout(10, TimeUnit.SECONDS)
        client.readTimeout(10, TimeUnit.SECONDS)

        return client
    }

    @Provides
    @Singleton
    @Named("cached")
    internal fun provideCachedOkHttpClient(application: Application, cache: Cache): OkHttpClient {
        // Each call returns a new builder, so the interceptors and cache added below reach only
        // the cached client.
        val client = getOkHttpBuilder(application)

        client.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                var request = chain.request()
                // When offline, a GET accepts a cached response up to 30 days past its expiry;
                // with no usable entry it still goes to the network and fails there.
                if (!GlobalHelpers.isNetworkConnected(application, false) && request.method() == "GET") {
                    val builder = request.newBuilder()
                    val cacheBuilder = CacheControl.Builder()
                    cacheBuilder.maxStale(30, TimeUnit.DAYS)
                    builder.cacheControl(cacheBuilder.build())

                    request = builder.build()
                }
                return chain.proceed(request)
            }
        })

        client.addNetworkInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val response = chain.proceed(chain.request())

                val specifiedCacheControl = response.headers()["Cache-Control"]

                // For example, a POST response without Cache-Control gets "max-age=10"; GET
                // responses and any response with its own header pass through unchanged.
                if (specifiedCacheControl == null && response.request().method() != "GET") {
                    val responseCacheControl = CacheControl.Builder().maxAge(10, TimeUnit.SECONDS).build()

                    return response.newBuilder()
                            .header("Cache-Control", responseCacheControl.toString())
                            .build()
                }

                return response
            }
        })

        client.cache(cache)

        return client.build()
    }

    @Provides
    @Singleton
    @Named("non_cached")
    internal fun provideNonCachedOkHttpClient(application: Application, cache: Cache): OkHttpClient {
        return getOkHttpBuilder(application).build()
    }

    private fun getRetrofitBuilder(): Retrofit.Builder {
        val retrofit = Retrofit.Builder()
        retrofit.baseUrl(RestApi.API_BASE_URL)
        // Each Rx call subscribes on a new thread, so observers run off the main thread unless the
        // caller adds observeOn.
        retrofit.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.newThread()))
        retrofit.addConverterFactory(GsonConverterFactory.create())
        return retrofit
    }

    @Provides
    @Singleton
    @Named("non_cached")
    internal fun provideRetrofit(
            @Named("non_cached") okHttpClient: OkHttpClient
    ): Retrofit {
        val retrofit = getRetrofitBuilder()
        retrofit.client(okHttpClient)
        return retrofit.build()

    }

    @Provides
    @Singleton
    @Named("cached")
    internal fun provideCachedRetrofit(
            @Named("cached") okHttpClient: OkHttpClient
    ): Retrofit {
        val retrofit = getRetrofitBuilder()
        retrofit.client(okHttpClient)
        return retrofit.build()

    }

    @Provides
    @Singleton
    @Named("non_cached")
    internal fun provideRestApi(@Named("non_cached") retrofit: Retrofit): RestApi {
        return retrofit.create(RestApi::class.java)
    }

    @Provides
    @Singleton
    @Named("cached")
    internal fun provideCachedRestApi(@Named("cached") retrofit: Retrofit): RestApi {
        return retrofit.create(RestApi::class.java)
    }
}
