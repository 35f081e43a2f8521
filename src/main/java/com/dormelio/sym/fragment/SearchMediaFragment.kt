/*
 * Shows a screen where a copied link is pasted, sent for a media lookup, and the result queued for
 * download, with an auto-download switch, shortcuts that open two other apps, and a native banner
 * ad. onCreateView inflates the layout into the field v and wires every listener; all other
 * methods read v, so none of them may run before it. A paste tap goes through
 * getMediaLinkFromServer, which swaps the paste card for a progress view and back around the async
 * lookup, then hands the media list to addOrStartDownloading. loadAds runs last in onCreateView
 * and creates the ad that onDestroyView destroys.
 */
package com.dormelio.sym.fragment

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dormelio.sym.ApplicationClass
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.ModelList.GetMediaList
import com.dormelio.sym.R
import com.dormelio.sym.serviceHelper.ClipboardListener
import com.dormelio.sym.serviceHelper.DelegateHelper
import com.dormelio.sym.serviceHelper.DownloaderHelper
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.ads.banner.BannerListener

import kotlinx.android.synthetic.main.fragment_search_media.view.*

import java.io.File
import java.util.ArrayList

/**
 * Acts as its own touch listener so the three cards share one press animation.
 */
class SearchMediaFragment : Fragment(), View.OnTouchListener {
    /**
     * Assigned only in loadAds, so it is set once onCreateView has run; each new view replaces it
     * with a fresh ad.
     */
    private lateinit var nativeBannerAd: NativeBannerAd
    /**
     * Root view of the current layout, reassigned on every onCreateView.
     */
    private lateinit var v: View
    /**
     * Queues the fetched media for download and reports completion through a toast and a local
     * broadcast. The application context is used, as the fragment may have left its activity by
     * the time the lookup answers.
     */
    private fun addOrStartDownloading(arrMedia: ArrayList<MediaModel>) {
        Utils.Instance()!!.showToast(ApplicationClass.context!!, "Downloading...")
        // The completion callback is the only one that does anything, and it needs an attached
        // activity for both the broadcast and the toast.
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrMedia, ApplicationClass.context!!, object :
            DelegateHelper.DownloadeDelegate {
            override fun onAllMediaDownloaded() {
                try {
                    if (activity != null) {
                        // Any exception while notifying is swallowed, so a late completion after
                        // the fragment detaches cannot crash.
                        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(Intent(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST))
                        Utils.Instance()!!.showToast(activity!!, "Download complete")
                    }
                } catch (e: Exception) {
                }

            }

            override fun onSingleMediaDownloaded(downloadedFile: File) {
            }

            override fun onFailed() {

            }

        })
    }

    /**
     * Success and failure both restore the paste card before doing anything else, so the progress
     * view never stays on screen after the lookup answers.
     */
    private fun getMediaLinkFromServer(pasteText: String) {
        showProgress()
        GetMediaList.Instance()!!.getMediaList(pasteText, object : DelegateHelper.ApiDelegate {
            override fun onFailer() {
                hideProgress()
                Utils.Instance()!!.showToast(ApplicationClass.context!!, Const.Instance()!!.TRY_AGAIN)
            }

            override fun onSuccess(arrMedia: ArrayList<MediaModel>) {
                hideProgress()
                addOrStartDownloading(arrMedia)
            }
        })
    }

    private fun hideProgress() {
        // The reverse of showProgress: the spinner shrinks to zero in 100 ms, then the end action
        // hides it and grows the paste card from zero to full size in 150 ms.
        v.progressGetData!!.animate().scaleY(0f).scaleX(0f).setDuration(100)
            .withEndAction(object : Runnable {
                override fun run() {
                    v.progressGetData!!.visibility = View.GONE
                    v.cardPast!!.scaleY = 0f
                    v.cardPast!!.scaleX = 0f
                    v.cardPast!!.visibility = View.VISIBLE
                    v.cardPast!!.animate().scaleY(1f).scaleX(1f).setDuration(150).start()
                }

            }).start()
    }

    /**
     * Rebuilds the ad container from scratch on each call, so a second load replaces the earlier
     * ad view instead of stacking beside it.
     */
    private fun inflateAd(nativeBannerAd: NativeBannerAd?) {
        if (nativeBannerAd == null || activity==null) return
        // Detaches the ad from any views bound on an earlier inflate before it is registered with
        // new ones.
        nativeBannerAd.unregisterView()
        val inflater: LayoutInflater = LayoutInflater.from(activity!!)
        /* Add the Ad view into the ad container. */
        v.llAds!!.removeAllViews()
        // Inflated without attaching to the parent so it can be cast to LinearLayout and added
        // explicitly on the next step.
        val adView = inflater.inflate(
            R.layout.native_banner_ad_layout,
            v.llAds!!, false
        ) as LinearLayout
        v.llAds!!.addView(adView)

        // Add the AdOptionsView
        val adChoicesContainer: RelativeLayout = adView.findViewById(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(activity!!, nativeBannerAd, v.llAds)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdTitle: TextView = adView.findViewById(R.id.native_ad_title)
        val nativeAdSocialContext: TextView = adView.findViewById(R.id.native_ad_social_context)
        val sponsoredLabel: TextView = adView.findViewById(R.id.native_ad_sponsored_label)
        val nativeAdIconView: AdIconView = adView.findViewById(R.id.native_icon_view)
        val nativeAdCallToAction: Button = adView.findViewById(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction())
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // when the ad has no call to action.
        nativeAdCallToAction.setVisibility(if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE)
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName())
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext())
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation())

        // You can use the following to specify the clickable areas.
        val clickableViews: MutableList<View> =
            ArrayList<View>()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)

        // Register the Title and CTA button to listen for clicks.
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews)


    }


    private fun loadAds() {
        // The placement id comes from a string resource; activity must be attached here, as the
        // constructor is given activity!!.
        nativeBannerAd = NativeBannerAd(activity!!, resources.getString(R.string.native_banner_search_fragment))

        // Set a listener to get notified on changes or when the user interact with the ad.
        nativeBannerAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
                // Native ad finished downloading all assets
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                // Native ad failed to load, fall back to a StartApp banner, unless the fragment has
                // already left its activity
                if (activity == null) return
                val displaymetrics = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(displaymetrics)
                // The fallback banner gets the screen width, converted by pxToDp, and a fixed
                // height of 50.
                val banner = Banner(activity!!, object : BannerListener {
                    override fun onReceiveAd(banner: View?) {
                        // Replaces whatever the container holds with the fallback banner.
                        v.llAds!!.removeAllViews()
                        v.llAds!!.addView(banner)
                    }

                    override fun onFailedToReceiveAd(p0: View?) {
                    }

                    override fun onClick(p0: View?) {
                    }
                })
                banner.loadAd(Utils.Instance()!!.pxToDp(displaymetrics.widthPixels), 50)
            }

            override fun onAdLoaded(ad: Ad?) {
                // Only inflate the ad this fragment requested
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return
                }
                try {
                    // Errors while building the ad view are printed and dropped so a bad ad cannot
                    // break the screen.
                    inflateAd(nativeBannerAd)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Inflate Native Banner Ad into Container
            }

            override fun onAdClicked(ad: Ad?) {
                // Native ad clicked
            }

            override fun onLoggingImpression(ad: Ad?) {
                // Native ad impression
            }
        })

        // Request an ad
        nativeBannerAd.loadAd()
    }

    private fun showProgress() {
        // INVISIBLE keeps the card's space in the layout, so the progress view appears without the
        // rest of the screen moving.
        v.cardPast!!.visibility = View.INVISIBLE
        v.progressGetData!!.scaleX = 0f
        v.progressGetData!!.scaleY = 0f
        v.progressGetData!!.visibility = View.VISIBLE
        v.progressGetData!!.animate().scaleY(1f).scaleX(1f).setDuration(150).start()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_search_media, container, false)
        v.progressGetData!!.visibility = View.GONE
        // The card has no measured height until the first layout pass, so the radius is set from a
        // one-shot listener that removes itself on its first call.
        v.cardPast!!.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                v.cardPast!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Half the height gives fully rounded ends; for example, a height of 121 gives 121
                // / 2 = 60 by integer division, then 60.0f.
                v.cardPast!!.radius = (v.cardPast!!.measuredHeight / 2).toFloat()
            }
        })
        v.clAutoDownload!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Flipping the switch here fires its checked-change listener, so the whole row and
                // the switch itself take the same path.
                v.switchAutoDownload!!.isChecked = !v.switchAutoDownload!!.isChecked
            }
        })
        val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // One listener instance per view, captured by the closure below, so the remove call gets
        // the same object that the add call registered.
        val listener = ClipboardListener()
        v.switchAutoDownload!!.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Stores the switch state in the shared Const instance before the clipboard
                // listener and notification are changed.
                Const.Instance()!!.IS_AUTO_DOWNLOAD = isChecked
                if (isChecked) {
                    // Checked pops the switch up to 1.5x and back; unchecked shrinks it to 0.5x
                    // and back.
                    buttonView!!.animate().scaleY(1.5f).scaleX(1.5f).setDuration(80)
                        .withEndAction(object : Runnable {
                            override fun run() {
                                buttonView!!.animate().scaleY(1f).scaleX(1f).setDuration(90).start()
                            }

                        }).start()
                    clipboard.addPrimaryClipChangedListener(listener)
                    DownloaderHelper.Instance()!!.showAutoSaveOnNotification(activity!!)
                } else {

                    buttonView!!.animate().scaleY(0.5f).scaleX(0.5f).setDuration(50)
                        .withEndAction(object : Runnable {
                            override fun run() {
                                buttonView!!.animate().scaleY(1f).scaleX(1f).setDuration(50).start()
                            }

                        }).start()
                    clipboard.removePrimaryClipChangedListener(listener)
                    DownloaderHelper.Instance()!!.hideAutoSaveNotification()
                }
            }

        })
        val cardPasteOnClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                val clipBoard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // With nothing on the clipboard the tap does nothing at all.
                if (clipBoard?.primaryClip != null) {
                    val obj = clipBoard?.primaryClip!!.getItemAt(0)
                    // Only the first clip item is read; if its text is null, toString on the null
                    // gives the literal "null", which then fails the check below.
                    val pasteText = obj?.text.toString()

                    // A plain case-sensitive substring test; any text containing "instagram" is
                    // accepted and shown in the edit field before the lookup starts.
                    if (pasteText.contains("instagram")) {
                        v.edtPastLink!!.setText(Editable.Factory.getInstance().newEditable(pasteText))
                        getMediaLinkFromServer(pasteText)
                    } else {
                        Utils.Instance()!!.showToast(activity!!, "Invalid link")
                        return
                    }
                }
            }
        }

        val instagramOnClickListner = object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val pkg = "com.instagram.android"
                    val app = activity
                    val packageManager = app?.packageManager
                    val intent: Intent?
                    if (app != null && packageManager != null)
                        // getLaunchIntentForPackage returns null when the package is not
                        // installed.
                        intent = packageManager.getLaunchIntentForPackage(pkg)
                    else
                        intent = null

                    // Starting a null intent throws, and the catch turns that into the
                    // not-installed toast.
                    startActivity(intent)

                } catch (e: Exception) {
                    Utils.Instance()!!.showToast(activity!!, "Instagram not installed")
                }
            }
        }

        // Same flow as the listener above, for a different package and message.
        val IGTVOnClickListner = object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val pkg = "com.instagram.igtv"
                    val app = activity
                    val packageManager = app?.packageManager
                    val intent: Intent?
                    if (app != null && packageManager != null)
                        intent = packageManager.getLaunchIntentForPackage(pkg)
                    else
                        intent = null

                    startActivity(intent)

                } catch (e: Exception) {
                    Utils.Instance()!!.showToast(activity!!, "IGTV not installed")
                }
            }
        }
        // Touch and click listeners are both set; onTouch returns false, so the click still
        // reaches the click listener after the press animation.
        v.cardPast!!.setOnTouchListener(this)
        v.cardInsta!!.setOnTouchListener(this)
        v.cardIGTV!!.setOnTouchListener(this)
        v.cardPast!!.setOnClickListener(cardPasteOnClickListener)
        v.cardInsta!!.setOnClickListener(instagramOnClickListner)
        v.cardIGTV!!.setOnClickListener(IGTVOnClickListner)
        // The ad is requested last, after all views and listeners are in place.
        loadAds()
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each view gets its own ad from loadAds, so this view's ad goes with it.
        nativeBannerAd.destroy()
    }



    /**
     * Shrinks a card to 0.8x on press and restores it on any event other than a move, such as up
     * or cancel, so it stays pressed while the finger drags.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            v?.animate()?.scaleX(0.8f)?.scaleY(0.8f)?.setDuration(80)?.start()
        } else if (event != null && event.action == MotionEvent.ACTION_MOVE) {


        } else {
            v?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(50)?.start()
        }

        // Not consuming the event lets the view go on to its click handling.
        return false
    }


}
