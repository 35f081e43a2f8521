/*
 * Checks that full-screen ads fall back to StartApp only once an interstitial load has failed,
 * counting StartAppAd log lines to see whether showAd was called.
 */
package com.dormelio.sym.utils

import com.dormelio.sym.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class UtilsTest : AppTest() {

    @Test
    fun fullScreenAdFallsBackToStartAppOnceTheInterstitialFails() {
        val utils = Utils.Instance()!!
        // With no failed load yet, clickCount must go from 3 to 1 without a StartApp call.
        Const.Instance()!!.clickCount = 3
        utils.showFullScreenAds()
        assertEquals(1, Const.Instance()!!.clickCount)
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").isEmpty())

        utils.LoadFullScreenAds(app)
        assertTrue(utils.isLoadAds)
        idleUntil { !utils.isLoadAds }
        utils.showFullScreenAds()
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size)
        assertFalse(utils.isLoadAds)
    }
}
