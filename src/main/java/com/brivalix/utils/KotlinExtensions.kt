/*
 * View extensions: one loads an image whose requested size is the ImageView's measured width, and
 * one inflates a layout with this group as parent.
 */
package com.brivalix.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.brivalix.config.GlideApp

fun ImageView.setImageBeforeDraw(uuid: String?, placeHolder: Int, imageType: String = "cover", circular: Boolean = false) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Running at pre-draw means width is already measured, and it becomes the size segment
            // of the image URL.
            val request = GlideApp.with(context)
                    .load(ImageUrlFactory.getUrl(uuid, width, imageType))
                    .placeholder(placeHolder)
            if (circular) {
                request.circleCrop()
            }
            request.into(this@setImageBeforeDraw)
            viewTreeObserver.removeOnPreDrawListener(this)
            // Removing the listener makes the load run once, and returning false cancels this
            // frame's draw.
            return false
        }
    })
}

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
