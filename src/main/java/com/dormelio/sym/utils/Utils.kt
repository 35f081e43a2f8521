/*
 * Groups UI and ad helpers behind one shared instance from Instance(): a toast that replaces the
 * previous one, px/dp conversion with the system density, MIME lookup from a URL's extension, and
 * a Facebook interstitial with a StartAppAd fallback. LoadFullScreenAds must run before
 * showFullScreenAds for the Facebook ad to appear, and a load error is what creates the StartAppAd
 * that showFullScreenAds falls back to.
 */
package com.dormelio.sym.utils

import android.content.Context
import android.content.res.Resources
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.dormelio.sym.R
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.startapp.android.publish.adsCommon.StartAppAd

class Utils {

    var toast: Toast? = null
    fun showToast(context: Context, message: String) {
        if (message.isNotEmpty()) {
            // Cancelling the held toast first stops rapid calls from queuing; an empty message is
            // ignored and leaves the old toast showing.
            toast?.cancel()
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    companion object{

        fun Instance() : Utils? {
            if(null == _instance) {
                synchronized(Utils::class.java) {
                    _instance = Utils()
                }
            }
            return _instance
        }

        @Volatile private var _instance: Utils? = null
    }


    fun pxToDp(px: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Divides and then truncates: at density 2.75, 100 px is 100 / 2.75 = 36.36, which gives
        // 36 dp.
        return (px / (displayMetrics.density)).toInt()
    }

    fun dpToPx(dp: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Truncates as well: 10 dp at density 2.75 is 27.5, which gives 27 px.
        return (dp * (displayMetrics.density)).toInt()
    }

    fun getMimeType(url: String): String? {
        var type: String? = null
        try {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
        }catch(ed:Exception){}
        return type
    }

    /**
     * startAppAd is set only in the Facebook onError callback, so until an error occurs the
     * fallback calls below do nothing.
     */
    private var startAppAd: StartAppAd? = null
    private var interstitialAd : InterstitialAd? = null
    var isLoadAds = false
    /**
     * Destroys and replaces any earlier interstitial. isLoadAds stays true until the ad is
     * displayed, dismissed or fails.
     */
    fun LoadFullScreenAds(context : Context) {
        interstitialAd?.destroy()
        interstitialAd = InterstitialAd(context, context.resources.getString(R.string.facebook_fullscreen_detail_click))
        // Set listeners for the Interstitial Ad
        interstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                // Interstitial displayed callback
                isLoadAds = false
                Const.Instance()!!.clickCount = 1
            }

            override fun onInterstitialDismissed(ad: Ad) {
                // Interstitial dismissed callback
                isLoadAds = false
                Const.Instance()!!.clickCount = 1
            }

            override fun onError(ad: Ad, adError: AdError) {
                // Ad error callback
                isLoadAds = false
                startAppAd = StartAppAd(context)
            }

            override fun onAdLoaded(ad: Ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            override fun onAdClicked(ad: Ad) {
                // Ad clicked callback
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
            }
        })
        isLoadAds = true
        interstitialAd!!.loadAd()
    }

    /**
     * Resets clickCount before either path. The Facebook ad is shown only when it is loaded and
     * not invalidated; otherwise startAppAd is shown if one exists.
     */
    fun showFullScreenAds() {
        Const.Instance()!!.clickCount = 1
        if(null != interstitialAd && interstitialAd!!.isAdLoaded) {
            if(interstitialAd!!.isAdInvalidated) {
                startAppAd?.showAd()
            }else{
                interstitialAd!!.show()
            }
        }else{
            startAppAd?.showAd()
        }

    }

}
