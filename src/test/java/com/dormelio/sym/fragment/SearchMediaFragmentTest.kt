/*
 * Tests the search page: pasting a copied link, the server lookup and downloads, failure toasts,
 * and answers that arrive after the screen was recreated. It also covers the auto-download switch,
 * which reacts to clipboard changes, and the cards that open the Instagram and IGTV apps. The
 * clipboard is set through the system service, and the page's views are reached through the
 * extension properties on the fragment's view.
 */
package com.dormelio.sym.fragment

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dormelio.sym.AppTest
import com.dormelio.sym.MainActivity
import com.dormelio.sym.utils.Const
import kotlinx.android.synthetic.main.fragment_search_media.view.cardIGTV
import kotlinx.android.synthetic.main.fragment_search_media.view.cardInsta
import kotlinx.android.synthetic.main.fragment_search_media.view.cardPast
import kotlinx.android.synthetic.main.fragment_search_media.view.clAutoDownload
import kotlinx.android.synthetic.main.fragment_search_media.view.edtPastLink
import kotlinx.android.synthetic.main.fragment_search_media.view.progressGetData
import kotlinx.android.synthetic.main.fragment_search_media.view.switchAutoDownload
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class SearchMediaFragmentTest : AppTest() {
    /**
     * A link the page accepts; a link on another host is refused as invalid below.
     */
    private val link = "https://www.instagram.com/p/XYZ/"

    /**
     * The primary clip is what the paste card reads and what auto-download reacts to.
     */
    private fun MainActivity.copy(text: String) =
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))

    /**
     * A getter, so each read looks up the current fragment and its view again.
     */
    private val MainActivity.view get() = page<SearchMediaFragment>().requireView()

    @Test
    fun pastedLinkIsLookedUpAndItsMediaDownloaded() {
        // Two files: a 3-byte image and a 20,000-byte video, both served under /m/.
        serveMedia("p1.jpg" to byteArrayOf(1, 2, 3), "p2.mp4" to ByteArray(20_000) { it.toByte() })
        val activity = launchMain()
        var refreshes = 0
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshes++ }
        }, IntentFilter(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST))
        activity.copy(link)
        // Tapping the paste card copies the clipboard into the field, shows the progress bar and
        // starts the lookup.
        activity.view.cardPast!!.performClick()
        assertEquals(link, activity.view.edtPastLink!!.text.toString())
        assertEquals(View.VISIBLE, activity.view.progressGetData!!.visibility)
        var notified = false
        // The download notification (id 1) may appear and go away within the wait, so every round
        // records whether it was seen. The loop ends when the single refresh broadcast arrives.
        idleUntil { notified = notified || notifications.getNotification(1) != null; refreshes == 1 }
        assertTrue(notified)
        assertEquals("Download complete", toast)
        assertEquals(listOf(3L, 20_000L), listOf(File(appDir, "p1.jpg").length(), File(appDir, "p2.mp4").length()))
        // The request body holds the link with each slash escaped as \/ by JSONObject.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"url\":\"https:\\/\\/www.instagram.com\\/p\\/XYZ\\/\""))
        // After 200 ms more of looper time the download notification must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun invalidLinksAndServerFailuresAreToldToTheUser() {
        // Every request fails with 500, so a valid link ends in the TRY_AGAIN toast.
        serve { MockResponse().setResponseCode(500) }
        val main = startMain()
        val activity = main.get().also { idleUntil { true } }
        activity.copy("https://example.com/p/XYZ/")
        activity.view.cardPast!!.performClick()
        assertEquals("Invalid link", toast)
        // An invalid link is refused before any request is sent.
        assertEquals(0, server.requestCount)
        activity.copy(link)
        activity.view.cardPast!!.performClick()
        idleUntil { toast == Const.Instance()!!.TRY_AGAIN }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After the failure the paste card shows again and the progress bar is hidden.
        assertEquals(View.VISIBLE, activity.view.cardPast!!.visibility)
        assertEquals(View.GONE, activity.view.progressGetData!!.visibility)

        // Told as well when the screen was recreated before the lookup failed
        ShadowToast.reset()
        activity.view.cardPast!!.performClick()
        // The lookup is still running when the activity is recreated, and its failure must still
        // reach the user.
        main.recreate()
        idleUntil { toast == Const.Instance()!!.TRY_AGAIN }
    }

    @Test
    fun answersArrivingAfterTheScreenIsGoneAreStillHandled() {
        serveMedia("late.jpg" to byteArrayOf(5))
        val main = startMain()
        main.get().copy(link)
        main.get().view.cardPast!!.performClick()
        // The lookup answers once the screen is recreated: the media are still downloaded
        main.recreate()
        idleUntil { File(appDir, "late.jpg").exists() && toast == "Download complete" }
        // A screen restored and closed before its ad answers closes cleanly
        val state = Bundle().also { main.saveInstanceState(it) }
        Robolectric.buildActivity(MainActivity::class.java).create(state).start().stop().destroy()
        idleUntil { true }
    }

    @Test
    fun autoDownloadFetchesCopiedLinksOnlyWhileOn() {
        serveMedia("auto.jpg" to byteArrayOf(7))
        val activity = launchMain()
        // Switching on sets the global flag and posts notification 2 with the On title.
        activity.view.switchAutoDownload!!.performClick()
        assertTrue(Const.Instance()!!.IS_AUTO_DOWNLOAD)
        assertEquals("IGTV AutoSaver - On", notifications.getNotification(2).extras.getString("android.title"))
        // Copied text that is not a link only brings the Invalid link toast.
        activity.copy("copied text")
        assertEquals("Invalid link", toast)
        activity.copy(link)
        idleUntil { File(appDir, "auto.jpg").exists() && toast == "Download complete" }

        // Tapping the row switches auto-download back off and removes notification 2.
        activity.view.clAutoDownload!!.performClick()
        assertFalse(activity.view.switchAutoDownload!!.isChecked)
        assertNull(notifications.getNotification(2))
        val asked = server.requestCount
        // A new link copied while off must not reach the server, so the request count stays the
        // same.
        activity.copy(link + "?again")
        idleUntil { true }
        assertEquals(asked, server.requestCount)
    }

    @Test
    fun instagramAndIgtvCardsOpenTheAppsOrSayTheyAreMissing() {
        // With no app installed for either package, each card shows a toast instead.
        val activity = launchMain()
        activity.view.cardInsta!!.performClick()
        assertEquals("Instagram not installed", toast)
        activity.view.cardIGTV!!.performClick()
        assertEquals("IGTV not installed", toast)

        // Registers a launcher activity for each package, so the cards find a launch intent for
        // them.
        val pm = shadowOf(activity.packageManager)
        for (pkg in listOf("com.instagram.android", "com.instagram.igtv")) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        activity.view.cardInsta!!.performClick()
        assertEquals("com.instagram.android", shadowOf(activity).nextStartedActivity.component!!.packageName)
        activity.view.cardIGTV!!.performClick()
        assertEquals("com.instagram.igtv", shadowOf(activity).nextStartedActivity.component!!.packageName)
    }
}
