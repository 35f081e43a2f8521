/*
 * Stand-in for StartApp's banner (com.startapp.android.publish): there is no ad network here, so
 * loadAd hands the listener a plain placeholder, one solid block of the asked size in dp.
 */
package com.startapp.android.publish.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

interface BannerListener {
    fun onReceiveAd(banner: View?)
    fun onFailedToReceiveAd(banner: View?)
    fun onClick(banner: View?)
}

class Banner(context: Context, private val listener: BannerListener) : View(context) {

    fun loadAd(widthDp: Int, heightDp: Int) {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt())
        setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07))
        // Answers before loadAd returns; StartApp's banner answers after a network request.
        listener.onReceiveAd(this)
    }
}
