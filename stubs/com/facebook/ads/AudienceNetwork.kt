/*
 * Stand-in for the Audience Network SDK (com.facebook.ads): just the members this app calls.
 * There is no ad network here, so every load answers onError on the main thread after loadAd
 * returns, and the screens' StartApp fallback runs.
 */
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

private val NO_NETWORK = AdError(1000, "No ad network")

private fun failLater(fail: () -> Unit) {
    Handler(Looper.getMainLooper()).post(fail)
}

interface NativeAdListener {
    fun onMediaDownloaded(ad: Ad?)
    fun onError(ad: Ad?, adError: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class NativeBannerAd(context: Context, placementId: String) : Ad {
    private var listener: NativeAdListener? = null

    fun setAdListener(listener: NativeAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        failLater { listener?.onError(this, NO_NETWORK) }
    }

    fun unregisterView() {}

    fun destroy() {}

    fun registerViewForInteraction(view: View, iconView: AdIconView, clickableViews: List<View?>) {}

    fun getAdCallToAction(): String? = null
    fun hasCallToAction(): Boolean = false
    fun getAdvertiserName(): String? = null
    fun getAdSocialContext(): String? = null
    fun getSponsoredTranslation(): String? = null
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    /**
     * Both flags stay false and show always returns false; in the Audience Network SDK, isAdLoaded
     * turns true after onAdLoaded and show displays a loaded ad.
     */
    val isAdLoaded: Boolean get() = false
    val isAdInvalidated: Boolean get() = false

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        failLater { listener?.onError(this, NO_NETWORK) }
    }

    fun show(): Boolean = false

    fun destroy() {}
}

class AdOptionsView(context: Context, ad: NativeBannerAd, layout: NativeAdLayout?) : LinearLayout(context)

class AdIconView(context: Context, attrs: AttributeSet?) : View(context, attrs)

class NativeAdLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
