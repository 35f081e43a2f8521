/*
 * Shows saved media items from the launching intent as a horizontal, one-page-at-a-time list,
 * plays the page that comes to rest, and lets the user share or delete the item on screen.
 * onCreate fills arrSavedMedia, notifies the adapter, jumps to jumpToPos, then hooks scroll-state
 * changes and a delayed first check to checkAndProcessCurrantItem. That method records the visible
 * page in lastPosition, which sharing and deletion then read. A native banner ad is requested
 * last, with a screen-wide banner in clAds as the fallback when it fails.
 */
package com.dormelio.sym

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import cn.jzvd.Jzvd

import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.adapter.SavedDetailAdapter
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.ads.banner.BannerListener

import java.io.File
import java.util.ArrayList

/**
 * The activity is its own touch listener, so the four share cards use one press-animation handler,
 * attached in init.
 */
class SavedDetailActivity : AppCompatActivity(),View.OnTouchListener {

    /**
     * Built in init from arrSavedMedia and notified after each change to that list, so init must
     * run before the list is filled.
     */
    lateinit var adapter: SavedDetailAdapter
    var arrSavedMedia: ArrayList<MediaModel> = ArrayList()
    /**
     * -1 means no page handled yet; because checkAndProcessCurrantItem acts only on a change,
     * setting this back to -1 forces the next check to replay the shown page.
     */
    var lastPosition = -1
    /**
     * Page index to open at, read from the intent in onCreate; it stays 0 when the extra is
     * absent.
     */
    var jumpToPos: Int = 0
    /**
     * Share target codes for shareMediaWith; code 0 sets no package, so the chooser offers every
     * app that accepts the file type.
     */
    var NORMAL_SHAREING = 0
    val FB_SHAREING = 1
    val INSTA_SHAREING = 2
    val WA_SHAREING = 3
    /**
     * Assigned in loadAd; as a lateinit, reading it before loadAd runs throws.
     */
    lateinit var nativeBannerAd: NativeBannerAd
    /**
     * With PagerSnapHelper one page fills the list, so the first visible position is the page on
     * screen. Acting only on a change stops repeated scroll-state callbacks for the same page from
     * restarting playback. Example: lastPosition is 2, the user swipes to page 3, the first
     * visible position becomes 3, 3 is stored and the adapter plays page 3.
     */
    private fun checkAndProcessCurrantItem() {

        val manager = findViewById<RecyclerView>(R.id.recyclerSavedMedia).layoutManager as LinearLayoutManager
        val currentItemVerticalPosition = manager.findFirstVisibleItemPosition()
        if (lastPosition != currentItemVerticalPosition) {
            lastPosition = currentItemVerticalPosition


            // The RecyclerView is passed so the adapter can reach the view holder at that
            // position.
            adapter.playCurrantVideo(currentItemVerticalPosition, findViewById<RecyclerView>(R.id.recyclerSavedMedia))

        }
    }

    /**
     * Called only from onAdLoaded, with the ad that finished loading; it rebuilds the ad view in
     * llAds and fills it from that ad's metadata.
     */
    private fun inflateAd(nativeBannerAd: NativeBannerAd) {

        // Drops any earlier registration of this ad, so the registration at the end of this method
        // does not stack on an old view.
        nativeBannerAd.unregisterView()

        // Add the Ad view into the ad container.
        val inflater = LayoutInflater.from(this)
        // Inflate the Ad view.
        findViewById<NativeAdLayout>(R.id.llAds).removeAllViews()
        // attachToRoot is false because the view is added on the next line; removeAllViews just
        // before keeps one ad view in llAds.
        val adView = inflater.inflate(R.layout.native_banner_ad_layout, this@SavedDetailActivity.findViewById<NativeAdLayout>(R.id.llAds), false) as LinearLayout
        this@SavedDetailActivity.findViewById<NativeAdLayout>(R.id.llAds).addView(adView)

        // Add the AdChoices icon
        val adChoicesContainer = adView.findViewById<RelativeLayout>(R.id.ad_choices_container)
        // The choices view is put at index 0 of a container that is emptied first, so reloading
        // the ad never duplicates it.
        val adOptionsView = AdOptionsView(this, nativeBannerAd, this@SavedDetailActivity.findViewById(R.id.llAds))
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdIconView = adView.findViewById<AdIconView>(R.id.native_icon_view)
        val nativeAdCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction())
        // INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
        // when the ad has no call to action.
        nativeAdCallToAction.setVisibility(
                if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        )
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName())
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext())
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation())

        // Create a list of clickable views
        val clickableViews: MutableList<View?> = ArrayList<View?>()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)

        // Register the Title and CTA button to listen for clicks.
        nativeBannerAd.registerViewForInteraction(
                adView,
                nativeAdIconView,
                clickableViews
        )
    }

    /**
     * Called in onCreate after setContentView, because every view here is looked up by id. The
     * snap helper makes each swipe settle on exactly one item, which the position checks depend
     * on.
     */
    private fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        // The up arrow this shows arrives as android.R.id.home in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        adapter = SavedDetailAdapter(this, arrSavedMedia)
        findViewById<RecyclerView>(R.id.recyclerSavedMedia).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerSavedMedia).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recyclerSavedMedia).adapter = adapter
        // onTouch returns false, so these cards still receive the click listeners set in onCreate.
        findViewById<CardView>(R.id.cardWa).setOnTouchListener(this)
        findViewById<CardView>(R.id.cardInsta).setOnTouchListener(this)
        findViewById<CardView>(R.id.cardFb).setOnTouchListener(this)
        findViewById<CardView>(R.id.cardShare).setOnTouchListener(this)
        val snapHelper: SnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerSavedMedia))
    }

 /**
  * The request is asynchronous: the listener gets either onAdLoaded, which inflates the native
  * banner, or onError, which loads the fallback banner.
  */
 private  fun loadAd(){
        nativeBannerAd = NativeBannerAd(this, resources.getString(R.string.saved_detail_native_banner_fb))

        nativeBannerAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
                // Native ad finished downloading all assets
            }

            override fun onError(ad: Ad?, error: AdError?) {
                // Fall back to a StartApp banner sized to the screen width
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val banner = Banner(this@SavedDetailActivity, object : BannerListener {
                    override fun onReceiveAd(p0: View?) {
                        // Clearing clAds first leaves one banner even if an ad is received more
                        // than once.
                        findViewById<ConstraintLayout>(R.id.clAds).removeAllViews()
                        findViewById<ConstraintLayout>(R.id.clAds).addView(p0)
                    }

                    override fun onFailedToReceiveAd(p0: View?) {
                    }

                    override fun onClick(p0: View?) {
                    }
                })
                banner.loadAd(Utils.Instance()!!.pxToDp(displayMetrics.widthPixels), 50)
            }

            override fun onAdLoaded(ad: Ad?) {
                // Racing condition, ad finished loading, you can check which ad finished loading
                // by comparing the ad that is passed to the Ad in memory
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return
                }
                // Inflate Native Banner Ad into Container
                inflateAd(nativeBannerAd)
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

    /**
     * The item's isVideo flag picks both the MIME type and which path becomes the attached file.
     * Codes 1 to 3 pin the intent to one app's package. Any exception thrown here is caught. A
     * toast names the app only for codes 1 to 3, so a failure on the plain share button shows
     * nothing.
     */
    private fun shareMediaWith(identifyer: Int) {
        try {


            val shareIntent = Intent("android.intent.action.SEND")
            // lastPosition is the page last handled by checkAndProcessCurrantItem, so the shared
            // item is the one on screen; until the first check it is still -1, and the page shown
            // is the one opened.
            val tempModel = arrSavedMedia.get(if (lastPosition == -1) jumpToPos else lastPosition)
            var mediaFile: File
            if (tempModel.isVideo()) {
                shareIntent.type = "video/*"
                mediaFile = File(tempModel.videoPath)

            } else {
                shareIntent.type = "image/*"
                mediaFile = File(tempModel.imagePath)
            }
            if (identifyer == INSTA_SHAREING) {
                shareIntent.setPackage("com.instagram.android")
            } else if (identifyer == FB_SHAREING) {
                shareIntent.setPackage("com.facebook.katana")
            } else if (identifyer == WA_SHAREING) {
                shareIntent.setPackage("com.whatsapp")
            }
            // The media file goes into the stream extra as a file URI.
            shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(mediaFile))
            startActivity(Intent.createChooser(shareIntent, "Share happiness"))
        } catch (e: Exception) {
            if (identifyer == INSTA_SHAREING) {
                Utils.Instance()!!.showToast(this, "Instagram is not installed")
            } else if (identifyer == FB_SHAREING) {
                Utils.Instance()!!.showToast(this, "Facebook is not installed")
            } else if (identifyer == WA_SHAREING) {
                Utils.Instance()!!.showToast(this, "Whatsapp is not installed")
            }

        }

    }

    /**
     * Order matters here: layout before init, init before the adapter is notified, and data loaded
     * before the jump to jumpToPos.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_detail)

        init()
        val extras = intent.extras
        if (extras != null) {
            arrSavedMedia.clear()
            // The extra is cast unchecked and must be an ArrayList of MediaModel; the list is
            // cleared first, so it holds only the passed items.
            arrSavedMedia.addAll(extras[Const.Instance()!!.EXTRA_SAVED_LIST] as ArrayList<MediaModel>)
            adapter.notifyDataSetChanged()
            jumpToPos = extras.getInt(Const.Instance()!!.EXTRA_POSTION, 0)
        }

        // Make the share buttons round once their size is known
        findViewById<CardView>(R.id.cardShare).getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // The listener removes itself on its first call, so the radii are set once. Half
                // the measured height rounds each card's ends fully, giving a circle when the card
                // is square.
                findViewById<CardView>(R.id.cardShare).getViewTreeObserver().removeOnGlobalLayoutListener(this)
                findViewById<CardView>(R.id.cardShare).setRadius((findViewById<CardView>(R.id.cardShare).getMeasuredHeight() / 2).toFloat())
                findViewById<CardView>(R.id.cardWa).setRadius((findViewById<CardView>(R.id.cardWa).getMeasuredHeight() / 2).toFloat())
                findViewById<CardView>(R.id.cardInsta).setRadius((findViewById<CardView>(R.id.cardInsta).getMeasuredHeight() / 2).toFloat())
                findViewById<CardView>(R.id.cardFb).setRadius((findViewById<CardView>(R.id.cardFb).getMeasuredHeight() / 2).toFloat())
            }
        })
        // This runs on every state change (dragging, settling, idle); the lastPosition comparison
        // filters out repeats for the same page.
        findViewById<RecyclerView>(R.id.recyclerSavedMedia).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                checkAndProcessCurrantItem()


            }
        })
        findViewById<CardView>(R.id.cardFb).setOnClickListener(View.OnClickListener {
            shareMediaWith(FB_SHAREING)
        })
        findViewById<CardView>(R.id.cardWa).setOnClickListener(View.OnClickListener {
            shareMediaWith(WA_SHAREING)
        })
        findViewById<CardView>(R.id.cardInsta).setOnClickListener(View.OnClickListener {
            shareMediaWith(INSTA_SHAREING)
        })
        findViewById<CardView>(R.id.cardShare).setOnClickListener(View.OnClickListener {
            shareMediaWith(NORMAL_SHAREING)
        })
        // Position 0 is skipped because the list already starts there.
        if (jumpToPos > 0) {
            findViewById<RecyclerView>(R.id.recyclerSavedMedia).scrollToPosition(jumpToPos)
        }

        // The first check runs 500 ms later, after the list has had a chance to lay out and apply
        // the jump. Before layout, findFirstVisibleItemPosition can return
        // RecyclerView.NO_POSITION (-1). Without this check, the opened page would not play until
        // the user scrolled.
        Handler().postDelayed(Runnable {
            checkAndProcessCurrantItem()
        }, 500)
        loadAd()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every branch falls through to the superclass result. Delete re-reads the visible page, asks
     * for confirmation, then removes the file and the list entry.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_Delete -> {

                var recyclerView = findViewById<RecyclerView>(R.id.recyclerSavedMedia)
                val manager = recyclerView.layoutManager as LinearLayoutManager
                // Refreshed from the layout manager, because a swipe can change the page without a
                // settled scroll-state callback having updated the field yet.
                lastPosition = manager.findFirstVisibleItemPosition()
                if (arrSavedMedia.size > lastPosition) {

                    val picture_dialog = AlertDialog.Builder(this)
                    picture_dialog.setTitle("Delete")
                    picture_dialog.setMessage("Are you sure you want to delete this media?")
                    picture_dialog.setPositiveButton("YES") { di, i ->

                        val tempModel = arrSavedMedia[lastPosition]
                        var mediaFile: File
                        if (tempModel.isVideo()) {
                            // Every player is released before a video's file is deleted.
                            Jzvd.releaseAllVideos()
                            mediaFile = File(arrSavedMedia[lastPosition].videoPath)

                        } else {
                            mediaFile = File(arrSavedMedia[lastPosition].imagePath)
                        }
                        // If the file no longer exists, nothing changes: the item stays listed and
                        // no broadcast is sent.
                        if (mediaFile.exists()) {
                            mediaFile.delete()
                            // A scan is requested after deletion so the media store can drop the
                            // entry; the completion callback does nothing.
                            MediaScannerConnection.scanFile(this, arrayOf(mediaFile.absolutePath), null) { path, uri -> }
                            // indexOf returns the first equal entry, which is lastPosition unless
                            // an earlier item compares equal.
                            val index = arrSavedMedia.indexOf(tempModel)
                            arrSavedMedia.removeAt(index)
                            // Tells local listeners for this action that the saved list changed.
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST))
                            if (arrSavedMedia.size > 0) {
                                adapter.notifyItemRemoved(index)
                                // Rebinds the items after the removed one so their positions are
                                // current. Example: with 5 items, deleting index 1 leaves 4;
                                // removal is reported at 1 and items from 1 are rebound.
                                adapter.notifyItemRangeChanged(index, arrSavedMedia.size)
                                // The reset makes the next check treat the page now at this index
                                // as new, so it starts playing.
                                lastPosition = -1
                                checkAndProcessCurrantItem()
                            } else {
                                // Deleting the last item closes the screen.
                                finish()
                            }
                        }

                    }

                    picture_dialog.setNegativeButton(
                            "No"
                    ) { dialog, which ->
                        dialog.dismiss()
                    }
                    val alertDialog = picture_dialog.create()
                    alertDialog.show()

                }
            }
            R.id.action_policy -> {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            }
            R.id.action_rate -> {
                try {
                    // Opens the store app through the market scheme; if no activity handles it,
                    // the same listing is opened as a web URL.
                    startActivity(Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + "com.quickdownloaderforigtvsym.appsio")))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + "com.quickdownloaderforigtvsym.appsio")))
                }
            }
            R.id.action_share -> {
                // The shared text ends with the link held in Const.
                val shareBody: String = "Download Instagram and IGTV media from this easy to use app\n" + Const.Instance()!!.BitlyLink
                val sharingIntent = Intent("android.intent.action.SEND")
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra("android.intent.extra.SUBJECT", "Quick Downloader")
                sharingIntent.putExtra("android.intent.extra.TEXT", shareBody)
                startActivity(Intent.createChooser(sharingIntent, "Share"))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * All players are released whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()
    }

    /**
     * ACTION_DOWN shrinks the view to 80% over 80 ms; any action other than MOVE, such as UP or
     * CANCEL, restores full size over 50 ms, so the card stays shrunk while the finger moves. It
     * always returns false, so the click listeners still fire.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            v?.animate()?.scaleX(0.8f)?.scaleY(0.8f)?.setDuration(80)?.start()
            return false
        } else if ((event == null || event.getAction() != MotionEvent.ACTION_MOVE) && v != null) v.animate()
                .scaleX(1f)
                .scaleY(1f).setDuration(50)?.start()
        return false
    }

}
