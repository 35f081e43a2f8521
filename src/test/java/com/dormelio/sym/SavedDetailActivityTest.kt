/*
 * Tests the saved-media detail screen, opened directly with an intent that carries a list of
 * MediaModel and a start position, as the saved grid sends it. It covers starting the opened
 * item's video, stopping it when paging onto a banner, deleting with confirmation, the share
 * cards, and the menu's policy, rate and share entries.
 */
package com.dormelio.sym

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.utils.Const
import com.startapp.android.publish.ads.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

class SavedDetailActivityTest : AppTest() {

    /**
     * A .mp4 name marks a video with the same path as image and video; any other file gets only an
     * image path.
     */
    private fun media(file: File) = MediaModel().apply {
        setVideo(file.name.endsWith(".mp4"))
        imagePath = file.path
        if (isVideo) setVideoPath(file.path)
    }

    /**
     * Extra models, such as banner rows, are appended after the files' items, so their positions
     * follow the files.
     */
    private fun open(files: List<File>, position: Int, vararg more: MediaModel): SavedDetailActivity {
        val intent = Intent(app, SavedDetailActivity::class.java)
            .putExtra(Const.Instance()!!.EXTRA_SAVED_LIST, ArrayList(files.map { media(it) } + more))
            .putExtra(Const.Instance()!!.EXTRA_POSTION, position)
        val activity = Robolectric.buildActivity(SavedDetailActivity::class.java, intent).setup().get()
        // Advances 600 ms of main-looper time so work the screen posts with a delay has run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return activity
    }

    @Test
    fun opensAtTheTappedItemAndStartsItsVideo() {
        val files = listOf(save("a.jpg", 1), save("b.mp4", 2))
        val banner = MediaModel().apply { itemType = Const.Instance()!!.ITEM_BANNER_ADS }
        // Items: a.jpg at 0, b.mp4 at 1 (the one opened) and the banner at 2.
        val activity = open(files, 1, banner)
        assertEquals(1, activity.lastPosition)
        val player = activity.adapter.mainVideoView!!
        assertEquals(files[1].path, player.jzDataSource.currentUrl)
        // STATE_PREPARING or any later state means playback was started.
        assertTrue(player.state >= cn.jzvd.Jzvd.STATE_PREPARING)
        // The native ad fails here, so the StartApp banner fills the ad row
        assertTrue(activity.findViewById<ConstraintLayout>(R.id.clAds).getChildAt(0) is Banner)

        // Paging on to a banner item stops the video
        activity.findViewById<RecyclerView>(R.id.recyclerSavedMedia).smoothScrollToPosition(2)
        idleUntil { activity.lastPosition == 2 }
        // With no current player left, the video was stopped when the banner page came up.
        assertNull(cn.jzvd.Jzvd.CURRENT_JZVD)
    }

    @Test
    fun deleteAfterYesRemovesFileAndPageAndClosesAfterTheLast() {
        val files = listOf(save("a.jpg", 1), save("b.jpg", 2))
        val activity = open(files, 0)
        var refreshes = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshes++ }
        }, IntentFilter(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST))
        // Picks Delete from the menu, answers the confirmation dialog with the given button and
        // lets the main looper run the result.
        fun delete(answer: Int) {
            activity.onOptionsItemSelected(RoboMenuItem(R.id.action_Delete))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Answering no keeps the file and sends no refresh.
        delete(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(files[0].exists())
        delete(DialogInterface.BUTTON_POSITIVE)
        assertFalse(files[0].exists())
        // The deleted item also leaves the screen's list, so only b.jpg remains.
        assertEquals(listOf(files[1].path), activity.arrSavedMedia.map { it.imagePath })
        // Each confirmed delete asks the saved grid to reload through the local broadcast.
        assertEquals(1, refreshes)
        assertFalse(activity.isFinishing)
        delete(DialogInterface.BUTTON_POSITIVE)
        assertFalse(files[1].exists())
        assertEquals(2, refreshes)
        // Deleting the last item closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachShareCardSendsTheFileToItsApp() {
        val files = listOf(save("a.jpg", 1), save("b.mp4", 2))
        // Opened at b.mp4, so every share must carry the video type and that file's URI.
        val activity = open(files, 1)
        // A null package stands for the plain share that names no app.
        val cards = mapOf(R.id.cardWa to "com.whatsapp", R.id.cardInsta to "com.instagram.android",
            R.id.cardFb to "com.facebook.katana", R.id.cardShare to null)
        for ((card, pkg) in cards) {
            activity.findViewById<CardView>(card).performClick()
            @Suppress("DEPRECATION")
            val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(pkg, share.`package`)
            assertEquals("video/*", share.type)
            @Suppress("DEPRECATION")
            assertEquals(Uri.fromFile(files[1]), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
    }

    @Test
    fun menuOpensPolicyRatesAndSharesTheApp() {
        val activity = open(listOf(save("a.jpg", 1)), 0)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_policy))
        val policy = shadowOf(activity).nextStartedActivity
        // The policy intent is started here by hand to see which address its WebView loads.
        val page = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, policy).setup().get()
        assertEquals("http://127.0.0.1:18765/policy.html", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_rate))
        assertEquals("market://details?id=com.quickdownloaderforigtvsym.appsio", shadowOf(activity).nextStartedActivity.dataString)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        @Suppress("DEPRECATION")
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Only the end of the share text is checked, against Const's BitlyLink.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Const.Instance()!!.BitlyLink))
    }
}
