/*
 * Base class for the Robolectric tests. Each test starts from cleared singletons and an empty
 * QuickDownloader folder, can answer the app's HTTP calls from a MockWebServer, and drives the
 * main looper until a condition holds. A test usually calls serve or serveMedia first, then
 * launchMain or startMain, then idleUntil to let background work land on the main thread.
 */
package com.dormelio.sym

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.fragment.app.Fragment
import com.dormelio.sym.ModelList.GetMediaList
import com.dormelio.sym.serviceHelper.DownloaderHelper
import com.dormelio.sym.serviceHelper.ServiceHelper
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** What the app's tests share: a fresh app state (singletons, saved files), the server at SYM_BASE_URL, the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    val appDir get() = File(Environment.getExternalStorageDirectory(), "QuickDownloader")
    val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun freshSingletons() {
        for (c in listOf(Const::class, Utils::class, DownloaderHelper::class, GetMediaList::class, ServiceHelper::class))
            // Nulls each singleton's private _instance by reflection so the next Instance() builds
            // a new one. Otherwise state such as Const's click count or auto-download flag would
            // carry over from the previous test.
            c.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Clears the video player's static current player, which would otherwise outlive the
        // previous test's activity.
        cn.jzvd.Jzvd.CURRENT_JZVD = null
        appDir.deleteRecursively()
    }

    @After
    fun stopServer() = server.shutdown()

    /** Serves the app's server on the port the tests' SYM_BASE_URL names. */
    fun serve(answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        // The port is fixed and must match the base URL the app is built with for tests, or
        // requests miss this server.
        server.start(18765)
    }

    /** A server answering igtv/V2/ with these files (name to bytes), each served under /m/. */
    fun serveMedia(vararg files: Pair<String, ByteArray>) = serve { r ->
        if (r.path == "/igtv/V2/") MockResponse().setBody(files.joinToString(",", "{\"media\":[", "]}") { (name, _) ->
            val url = server.url("/m/$name")
            "{\"id\":\"${name.substringBefore('.')}\",\"is_video\":${name.endsWith(".mp4")},\"image_url\":\"$url\",\"video_url\":\"$url\"}"
        })
        else files.firstOrNull { r.path == "/m/" + it.first }?.let { MockResponse().setBody(okio.Buffer().write(it.second)) }
            ?: MockResponse().setResponseCode(404)
    }

    /**
     * Each round runs the main looper's due work, then checks. Network callbacks come from real
     * background threads, hence the sleep between rounds; after ten seconds check fails the test.
     */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * idleUntil { true } idles the main looper exactly once after setup.
     */
    fun launchMain(grant: Boolean = true): MainActivity = startMain(grant).get().also { idleUntil { true } }

    /** The main screen set up, for tests that recreate or close it. */
    fun startMain(grant: Boolean = true): ActivityController<MainActivity> {
        // Without this grant, BaseActitivy requests storage permission instead of running its
        // action at once.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * single() fails the test unless exactly one fragment of that type is attached.
     */
    inline fun <reified F : Fragment> MainActivity.page(): F =
        supportFragmentManager.fragments.filterIsInstance<F>().single()

    /**
     * Creates the app folder if needed and writes the file's own name as its content. It then sets
     * the modified time, which the saved list is ordered by.
     */
    fun save(name: String, modified: Long): File =
        File(appDir.apply { mkdirs() }, name).apply { writeText(name); setLastModified(modified) }
}
