/*
 * Shows the splash layout, then opens the main screen through a delayed timer. With a network and
 * an access token, setUser runs first and main follows after 1 ms; otherwise main opens after 1000
 * ms. The version check runs alongside and does not hold back navigation.
 */
package com.brivalix.view.activity

import android.os.Bundle
import com.brivalix.AndroidApplication
import com.brivalix.R
import com.brivalix.net.RestApi
import com.brivalix.utils.RegistrationUtils
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * start the application.
 * show splash screen to user, wait until token's user retrieved and fed into navigator
 */
class SplashActivity : BaseActivity() {

    @Inject
    lateinit var restApi: RestApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        (application as AndroidApplication).netComponent.inject(this)
        if (isNetworkConnected()) {
            setVersionAccess()
            if (RegistrationUtils.accessTokenGranted()) {
                setUser { showMain(1) }
            } else {
                showMain(1000)
            }
        }else{
            showMain(1000)
        }

    }

    private fun showMain(time: Long) {
        Observable.timer(time, TimeUnit.MILLISECONDS).bindObservable()
                .subscribe {
                    navigator.showMain(this)
                }
    }

    private fun setVersionAccess() {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        // Stores the response's accepted entry through RegistrationUtils; on failure the error is
        // only printed and no access control is set.
        restApi.getVersionAccess(version).bindObservable().subscribe({
            RegistrationUtils.setAccessControl(it["accepted"]!!)
        }, {
            it.printStackTrace()
        })
    }
}
