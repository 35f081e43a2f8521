/*
 * The main screen. It fills the pager with the search and saved pages and starts the service that
 * watches for the task being removed. It also asks the Utils singleton to load the full-screen ad
 * with this activity.
 */
package com.dormelio.sym

import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.dormelio.sym.adapter.ViewPagerAdapter
import com.dormelio.sym.service.KillNotificationsService
import com.dormelio.sym.utils.Utils

class MainActivity : BaseActitivy() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Page 0 searches, page 1 lists what was saved; the user swipes between them.
        findViewById<ViewPager>(R.id.viewPager).adapter = ViewPagerAdapter(supportFragmentManager)
        // Lets the service hear when the task is swiped away, to cancel downloads then.
        startService(Intent(this, KillNotificationsService::class.java))
        Utils.Instance()!!.LoadFullScreenAds(this)
    }
}
