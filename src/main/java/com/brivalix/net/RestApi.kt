/*
 * Declares the backend HTTP endpoints as a Retrofit interface. Each method maps to one path
 * relative to API_BASE_URL, and Retrofit generates the implementation: @Body beans go through the
 * configured converter, and responses are decoded into entity types or generic maps. Every call
 * returns an RxJava Observable, so no request is sent until something subscribes. The endpoints
 * cover accounts (cellphone and email login, token refresh, profile), the book catalogue with
 * limit/offset paging, purchases, gifts, coupons, wish lists and comments.
 */
package com.brivalix.net

import com.google.gson.internal.LinkedHashTreeMap
import com.brivalix.entity.BookItem
import com.brivalix.entity.ChargeRequestBean
import com.brivalix.entity.CheckEmailBean
import com.brivalix.entity.CheckOrderRequestBean
import com.brivalix.entity.CommentItem
import com.brivalix.entity.CommentPaginationBean
import com.brivalix.entity.CommentRequestBean
import com.brivalix.entity.CouponRequestBean
import com.brivalix.entity.FBTokenBean
import com.brivalix.entity.Gift
import com.brivalix.entity.LoginRequestBean
import com.brivalix.entity.NewLoginRequestBean
import com.brivalix.entity.NewRegisterBean
import com.brivalix.entity.OldLoginBean
import com.brivalix.entity.RefreshTokenRequestBean
import com.brivalix.entity.RegisterRequestBean
import com.brivalix.entity.ReviewPaginationBean
import com.brivalix.entity.SlidePaginationBean
import com.brivalix.entity.Slider
import com.brivalix.entity.TokenBean
import com.brivalix.entity.UpdateRateRequestBean
import com.brivalix.entity.UserBean
import com.brivalix.entity.VerifyCellPhoneReqBean

import io.reactivex.Observable

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface RestApi {

    @GET("users/me/")
    fun getCurrentUser() : Observable<UserBean>

    @POST("users/register_with_cellphone/")
    fun newRegister(@Body registerRequestBean: NewRegisterBean): Observable<UserBean>

    @POST("users/send_code_again/")
    fun sendCodeAgain(@Body loginRequestBean: NewLoginRequestBean): Observable<Any>

    @POST("users/login_with_cellphone/")
    fun loginWithCell(@Body loginRequestBean: NewLoginRequestBean): Observable<Any>

    @POST("users/set_cellphone/")
    fun loginWithCellOldUser(@Body loginRequestBean: NewLoginRequestBean): Observable<Any>

    @POST("users/verify_cellphone/")
    fun verifyCellPhone(@Body item: VerifyCellPhoneReqBean): Observable<TokenBean>

    @POST("users/update_firebase_token/")
    fun sendFireBaseToken(@Body item: FBTokenBean): Observable<Any>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment of the base URL; updateProfilePicture does the same. The response body is decoded as
     * a map from names to boolean flags.
     */
    @GET("/check_version/")
    fun getVersionAccess(@Query("android_version") version: String): Observable<HashMap<String, Boolean>>

    /**
     * Untyped JSON objects from the coupon, gift, order, purchase, rate and reset calls are
     * decoded into Gson's ordered map, so callers read values by key rather than through a bean.
     */
    @POST("coupon/")
    fun coupon(@Body couponRequestBean: CouponRequestBean): Observable<LinkedHashTreeMap<Any, Any>>

    @POST("gift_code/")
    fun giftCode(@Body couponRequestBean: CouponRequestBean): Observable<LinkedHashTreeMap<Any, Any>>

    @POST("check_order/")
    fun checkOrder(@Body checkOrderRequestBean: CheckOrderRequestBean): Observable<LinkedHashTreeMap<Any, Any>>

    @POST("users/charge_credit/")
    fun chargeCredit(@Body chargeRequestBean: ChargeRequestBean): Observable<LinkedHashTreeMap<String, String>>

    @GET("book/library/")
    fun library(): Observable<List<BookItem>>

    /**
     * Query parameters are appended after the fixed completed=True, and Retrofit leaves a null
     * genres or search out of the URL. For example, limit 20 with offset 40 asks for the third
     * page of twenty.
     */
    @GET("book/?completed=True")
    fun getBooks(@Query("limit") limit: Int,
                 @Query("offset") offset: Int,
                 @Query("genres") genres: String?,
                 @Query("wished") wished: Boolean,
                 @Query("owned") owned: Boolean,
                 @Query("search") search: String?): Observable<SlidePaginationBean>

    @GET("book/genres/")
    fun getGenres(): Observable<List<String>>

    @GET("book/promotions/")
    fun getSliders(): Observable<List<Slider>>

    @GET("users/my_gifts/")
    fun myGifts(): Observable<List<Gift>>

    @POST("book/{bookId}/send_gift/")
    fun gift(@Path("bookId") book: Int): Observable<LinkedHashTreeMap<Any, Any>>

    @POST("book/{bookId}/purchase/")
    fun purchase(@Path("bookId") book: Int): Observable<LinkedHashTreeMap<Any, Any>>

    @PUT("book/{bookId}/rate/")
    fun rate(@Path("bookId") book: Int, @Body updateRateRequestBean: UpdateRateRequestBean): Observable<LinkedHashTreeMap<Any, Any>>

    @GET("book/{bookId}/")
    fun getBook(@Path("bookId") book: Int): Observable<BookItem>

    @POST("book/{bookId}/add_to_wish_list/")
    fun addToWishList(@Path("bookId") bookId: Int): Observable<Any>

    @DELETE("book/{bookId}/remove_from_wish_list/")
    fun removeFromWishList(@Path("bookId") bookId: Int): Observable<Any>

    @POST("users/login_with_email/")
    fun login(@Body loginRequestBean: LoginRequestBean): Observable<TokenBean>

    /**
     * Shares o/token/ with refreshToken. The two differ only in the body bean they send, and both
     * yield a TokenBean.
     */
    @POST("o/token/")
    fun oldLogin(@Body loginRequestBean: OldLoginBean): Observable<TokenBean>

    @POST("o/token/")
    fun refreshToken(@Body refreshTokenRequestBean: RefreshTokenRequestBean): Observable<TokenBean>

    @POST("users/")
    fun register(@Body registerRequestBean: RegisterRequestBean): Observable<UserBean>

    @GET("users/reset_password/{email}/")
    fun resetPassword(@Path("email") email: String): Observable<LinkedHashTreeMap<Any, Any>>

    @GET("users/{userId}/")
    fun user(@Path("userId") userId: Int): Observable<UserBean>

    /**
     * Sends multipart form data, and Retrofit omits the file part when it is null, so the names
     * can be updated without a new picture. userId is a String here, while the other user calls
     * take an Int.
     */
    @Multipart
    @PATCH("/users/{userId}/")
    fun updateProfilePicture(@Path("userId") userId: String, @Part file: MultipartBody.Part?, @Part("firstname") firstName: RequestBody, @Part("lastname") lastName: RequestBody): Observable<UserBean>

    @POST("comments/")
    fun addComment(@Body commentRequestBean: CommentRequestBean): Observable<CommentItem>

    /**
     * The fixed o=-timestamp is sent with every request, ahead of the target, limit and offset
     * parameters.
     */
    @GET("comments/?o=-timestamp")
    fun comments(@Query("target") bookId: Int, @Query("limit") limit: Int, @Query("offset") offset: Int): Observable<CommentPaginationBean>

    @GET("users/{userId}/reviews/")
    fun reviews(@Path("userId") userId: Int, @Query("limit") limit: Int, @Query("offset") offset: Int): Observable<ReviewPaginationBean>

    @GET("users/check_email/")
    fun getCheckEmail(): Observable<CheckEmailBean>


    companion object {
        // Read once when the companion object is initialised. The brivalix.api.url system property
        // overrides the built-in default, and the value needs a trailing slash for the relative
        // paths above to append to it.
        val API_BASE_URL: String = System.getProperty("brivalix.api.url", "https://api.audiobooks.example/")
    }

}
