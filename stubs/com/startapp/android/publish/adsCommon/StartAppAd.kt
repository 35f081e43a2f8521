/*
 * Stand-in for StartApp's full-screen ad: there is no ad network here, so showAd shows nothing and
 * only logs that it was asked.
 */
package com.startapp.android.publish.adsCommon

import android.content.Context
import android.util.Log

class StartAppAd(context: Context) {

    fun showAd(): Boolean {
        Log.i("StartAppAd", "showAd: no ad network, nothing shown")
        return false
    }
}
