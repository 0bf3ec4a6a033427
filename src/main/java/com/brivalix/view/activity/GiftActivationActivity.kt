/*
 * Activates a gift code that unlocks a book, then opens that book. handleActivate has the
 * View-parameter signature used by layout click handlers; it checks the input, shows progress and
 * posts the code through the injected RestApi. Success reads the book id from the response, shows
 * a toast, navigates to the book and closes the screen. Errors map four HTTP statuses to specific
 * messages and send any other status to the connectivity check.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.gson.internal.LinkedHashTreeMap
import com.google.gson.internal.LinkedTreeMap
import com.mikelau.magictoast.MagicToast
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.entity.CouponRequestBean
import com.brivalix.net.RestApi
import com.brivalix.utils.FontUtils
import kotlinx.android.synthetic.main.activity_gift_activation.*
import retrofit2.HttpException
import javax.inject.Inject

class GiftActivationActivity : BaseActivity() {

    @Inject
    lateinit var restApi : RestApi

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_gift_activation)
        (application as AndroidApplication).netComponent.inject(this)
        FontUtils.setEnglishFont(giftCodeET)
        // The code is sent as typed, apart from trimming, and the field displays it without an
        // all-caps transform.
        giftCodeET.setAllCaps(false)
    }

    fun handleActivate(v : View){
        val giftCode = giftCodeET.text.toString().trim()
        if(giftCode.isEmpty()){
            giftCodeET.error = getString(R.string.field_required_error)
            return
        }
        showProgress()
        // The gift endpoint takes the same single-code request body as the coupon endpoint.
        val observable = restApi.giftCode(CouponRequestBean(giftCode)).bindObservable()
        observable.subscribe({onSuccess(it)},{onError(it)})
    }

    private fun onSuccess(giftResponse : LinkedHashTreeMap<*,*>){
        try{
            val data = giftResponse["data"] as LinkedTreeMap<String, Double>
            // book_id arrives as a Double, for example 42.0 becomes 42; if it is absent the value
            // is null and the cast on the navigation line throws into the catch.
            val bookId = data["book_id"]?.toInt()
            Toast.makeText(this, "کتاب شما فعال شد", Toast.LENGTH_LONG).show()
            navigator.showBook(this,bookId as Int)
            finish()
        }
        catch(e : Exception){
            e.printStackTrace()
        }finally {
            dismissProgress()
        }
    }


    private fun onError(e : Throwable){
        dismissProgress()
        if(e is HttpException){
            // HTTP errors other than these four codes fall through to the connectivity check;
            // non-HTTP errors only dismiss the progress.
            when(e.code()){
                404 -> MagicToast.showError(this, getString(R.string.invalid_coupon))
                409 -> MagicToast.showError(this, getString(R.string.gift_exists))
                429 -> MagicToast.showError(this, getString(R.string.too_many_requests))
                400 -> MagicToast.showError(this, getString(R.string.cant_use_your_gift))
                else -> isNetworkConnected()
            }
        }

    }

}
