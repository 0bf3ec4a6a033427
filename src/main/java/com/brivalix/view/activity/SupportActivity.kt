/*
 * Shows three contact buttons and the app's version label. Each button hands off to another app
 * through an intent: a web link, a messaging app's launch intent, and a mailto address that opens
 * mail apps.
 */
package com.brivalix.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brivalix.R

/**
 * Activity for SupportActivity
 */
class SupportActivity : BaseActivity() {
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_support)

        findViewById<TextView>(R.id.telegramBtn).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://telegram.me/example_support")
            startActivity(i)
        }
        findViewById<TextView>(R.id.whatsappBtn).setOnClickListener {
            // Null when that package is not installed; any exception from starting it is
            // swallowed, so the tap then does nothing.
            val whatsappIntent = packageManager.getLaunchIntentForPackage("com.whatsapp")
            try {
                startActivity(whatsappIntent)
            } catch (ex: Exception) {

            }
        }

        findViewById<TextView>(R.id.emailBtn).setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse("mailto:info@support.example")
            startActivity(i)
        }

        // If the package lookup fails, the label is made invisible rather than gone, so it keeps
        // its space in the layout.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            findViewById<TextView>(R.id.tvVersionNumber).text = "نسخه شماره " + version
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            findViewById<TextView>(R.id.tvVersionNumber).visibility = View.INVISIBLE
        }
    }
}
