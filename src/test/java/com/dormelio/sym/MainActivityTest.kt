/*
 * Tests the main screen end to end: both pages, the permission request and service start at
 * launch, the saved grid's order, banner rows and refresh, and a cell tap opening the detail
 * screen with the ad counter. Saved files are created with chosen modified times before launch,
 * and each test idles the looper until the background scans have filled the list.
 */
package com.dormelio.sym

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.fragment.SavedFragment
import com.dormelio.sym.fragment.SearchMediaFragment
import com.dormelio.sym.service.KillNotificationsService
import com.dormelio.sym.utils.Const
import com.startapp.android.publish.ads.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask

class MainActivityTest : AppTest() {

    @Test
    fun startShowsBothPagesAsksStorageAndStartsTheService() {
        // Launched without the storage grant, so the request stays pending and is answered by hand
        // further down.
        val activity = launchMain(grant = false)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertTrue(activity.page<SearchMediaFragment>().isVisible)
        // Switching to the second page and idling makes the saved page visible.
        pager.currentItem = 1
        idleUntil { true }
        val saved = activity.page<SavedFragment>()
        assertEquals(2, pager.adapter!!.count)
        assertTrue(saved.isVisible)
        // Checks that the llAds frame found in the activity holds a StartApp Banner as its first
        // child.
        assertTrue(activity.findViewById<View>(R.id.llAds).let { it is android.view.ViewGroup && it.getChildAt(0) is Banner })
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertEquals(KillNotificationsService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        // The saved list is read once the permission is granted
        save("a.jpg", 1000)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Answers the pending request as granted. BaseActitivy then runs the parked action, which
        // reads the one saved file.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUntil { saved.arrSavedModelList.size == 1 }
    }

    @Test
    fun savedGridListsNewestFirstWithABannerRowAfterEveryNine() {
        // Ten images dated 1000 to 10000, a video older than all of them and a file with an
        // unknown extension that is the newest.
        for (i in 1..10) save("m$i.jpg", i * 1000L)
        save("clip.mp4", 500)
        save("notes.zzq", 20_000)
        val activity = launchMain()
        val saved = activity.page<SavedFragment>()
        // 12 rows: the eleven media files plus one banner row; notes.zzq is left out.
        idleUntil { saved.arrSavedModelList.size == 12 }
        val list = saved.arrSavedModelList
        assertEquals(listOf("m10.jpg", "m9.jpg"), list.take(2).map { it.imagePath.substringAfterLast('/') })
        // Traced: the nine newest images fill rows 0 to 8, the banner is row 9, then come m1.jpg
        // and finally the oldest file, clip.mp4.
        assertEquals(List(9) { 0 } + 1 + 0 + 0, list.map { it.itemType })
        assertTrue(list.last().isVideo && list.last().videoPath.endsWith("clip.mp4"))

        // The banner row shows the StartApp banner across the grid
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val grid = saved.v.findViewById<RecyclerView>(R.id.recyclerSavedList)
        // Scrolling to row 9 makes the grid create and bind the banner row's holder.
        grid.scrollToPosition(9)
        idleUntil { grid.findViewHolderForAdapterPosition(9) != null }
        val row = grid.findViewHolderForAdapterPosition(9)!!.itemView as android.view.ViewGroup
        assertTrue(row.getChildAt(0) is Banner)

        // The refresh broadcast reloads; while its scan runs, the grid keeps its items and scrolls
        val scans = ArrayList<Runnable>()
        // Holds the scan tasks instead of running them, so the list can be checked while the
        // reload is pending.
        ShadowPausedAsyncTask.overrideExecutor { scans.add(it) }
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST))
        assertEquals(12, list.size)
        grid.scrollToPosition(0)
        idleUntil { grid.findViewHolderForAdapterPosition(0) != null }
        // With nothing saved the empty text shows and the old cells go
        appDir.deleteRecursively()
        // Runs the held scans now that the folder is gone, so they find nothing.
        scans.forEach { it.run() }
        idleUntil { saved.txtNoSavedMedia.visibility == View.VISIBLE }
        assertTrue(list.isEmpty())
        assertEquals(View.INVISIBLE, grid.visibility)
        // No cell views remain once the adapter has no items.
        assertEquals(0, grid.childCount)
    }

    @Test
    fun tappingACellOpensTheDetailAndEveryThirdTapShowsTheFullScreenAd() {
        // b.jpg is newer, so it is row 0 and a.jpg is row 1, which the taps use.
        save("a.jpg", 1000)
        save("b.jpg", 2000)
        val activity = launchMain()
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val saved = activity.page<SavedFragment>()
        val grid = saved.v.findViewById<RecyclerView>(R.id.recyclerSavedList)
        idleUntil { grid.findViewHolderForAdapterPosition(1) != null }
        // Each of the three taps starts the detail screen with the same extras, so checking the
        // first started intent is enough.
        for (tap in 1..3) grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SavedDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(1, opened.getIntExtra(Const.Instance()!!.EXTRA_POSTION, -1))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val sent = opened.getSerializableExtra(Const.Instance()!!.EXTRA_SAVED_LIST) as ArrayList<MediaModel>
        assertTrue(sent[1].imagePath.endsWith("a.jpg"))
        // Taps 1 and 2 counted up to 3; the third showed the ad (the StartApp fallback) and reset it
        assertEquals(1, Const.Instance()!!.clickCount)
        // The ad having shown is detected through its log lines under this tag.
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").isNotEmpty())
    }
}
