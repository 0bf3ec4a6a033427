/*
 * Lets the user redeem a typed coupon code for account credit. Tapping submit runs handleCoupon,
 * which checks the input, shows a progress indicator and sends the code through the injected
 * RestApi. On success the returned credit is saved through userRepository, a toast reports it and
 * the screen closes. On failure the HTTP status picks an error toast. Injection runs last in
 * onCreate, so restApi is ready only after onCreate returns, which is before any click can arrive.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.google.gson.internal.LinkedHashTreeMap
import com.google.gson.internal.LinkedTreeMap
import com.mikelau.magictoast.MagicToast
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.CouponRequestBean
import com.brivalix.net.RestApi
import com.brivalix.utils.FontUtils
import kotlinx.android.synthetic.main.activity_cupon.*
import retrofit2.HttpException
import javax.inject.Inject

class CouponActivity : BaseActivity() {

    @Inject
    lateinit var restApi: RestApi

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The two-argument BaseActivity overload stands in for the plain super call, hence the
        // lint suppression; the layout has to be set before the synthetic view references below
        // are used.
        super.onCreate(savedInstanceState,R.layout.activity_cupon)

        submitBtn.setOnClickListener{
            handleCoupon(it)
        }

        FontUtils.setEnglishFont(couponText)

        (application as AndroidApplication).netComponent.inject(this)
    }


    fun handleCoupon(v : View){
        val couponCode = couponText.text.toString().trim()
        // Input is trimmed first, so a value like "   " counts as empty and shows the field error
        // without a network call.
        if(couponCode.isEmpty()){
            couponText.error = getString(R.string.field_required_error)
            return
        }

        showProgress()
        val observable = restApi.coupon(CouponRequestBean(couponCode)).bindObservable()
        observable.subscribe({onSuccess(it)},{onError(it)})
    }

    private fun onSuccess(couponResponse : LinkedHashTreeMap<Any, Any>){
        try{
            // Gson's untyped maps carry numbers as Double; a missing or differently shaped "data"
            // entry throws here and lands in the catch, leaving the screen open.
            val couponData = couponResponse["data"] as LinkedTreeMap<String, Double>
            val userCredit = couponData["credit"]!!
            userRepository.updateCredit(userCredit.toLong())
            // Example: a credit of 250.0 is stored as 250 and the message shows 25.
            MagicToast.showSuccess(applicationContext, String.format(resources.getString(R.string.update_credit_message),userCredit.toInt() / 10), 5)
            finish()
        }
        catch(e : Exception){
            e.printStackTrace()
        }finally {
            // Runs on both the success and exception paths, so the progress indicator never stays
            // up after a response.
            dismissProgress()
        }
    }



    private fun onError(e : Throwable){
        dismissProgress()
        // Only 404 and 429 get a toast; other HTTP codes just end with the progress dismissed,
        // while non-HTTP errors go to the connectivity check.
        if(e is HttpException){
            when(e.code()){
                404 -> MagicToast.showError(this, getString(R.string.invalid_coupon))
                429 -> MagicToast.showError(this, getString(R.string.too_many_requests))
            }
        }
        else isNetworkConnected()
    }

}
