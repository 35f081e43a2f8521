/*
 * Runs the download queue and the media lookup against a mock web server, with a Recorder in place
 * of the delegates for each run. Queue tests seed responses, add batches through
 * DownloaderHelper.Instance() and wait with idleUntil until a run reports. They then check the
 * files in appDir, the reported names and the paths requested. The lookup test feeds GetMediaList
 * a fixed sequence of answers and counts successes and failures.
 */
package com.dormelio.sym.serviceHelper

import android.content.Intent
import com.dormelio.sym.AppTest
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.ModelList.GetMediaList
import com.dormelio.sym.service.KillNotificationsService
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.TimeUnit

class DownloaderHelperTest : AppTest() {

    /**
     * Acts as both delegates. It keeps the reported file names, completed runs, the last media
     * list and onFailer calls, and ignores per-item onFailed.
     */
    private class Recorder : DelegateHelper.DownloadeDelegate, DelegateHelper.ApiDelegate {
        val files = ArrayList<String>()
        var done = 0
        var media: List<MediaModel>? = null
        var failed = 0
        override fun onSingleMediaDownloaded(downloadedFile: File) { files.add(downloadedFile.name) }
        override fun onAllMediaDownloaded() { done++ }
        override fun onFailed() {}
        override fun onSuccess(arrMedia: ArrayList<MediaModel>) { media = arrMedia }
        override fun onFailer() { failed++ }
    }

    /**
     * Both URLs point at the mock server under /m/; the tests expect a video to be fetched and
     * saved as <id>.mp4 and an image as <id>.jpg.
     */
    private fun media(id: String, video: Boolean = false) = MediaModel().apply {
        mediaId = id
        setVideo(video)
        imagePath = server.url("/m/$id.jpg").toString()
        if (video) setVideoPath(server.url("/m/$id.mp4").toString())
    }

    @Test
    fun savedFilesAreNotFetchedAgainAndLateMediaJoinTheRunningQueue() {
        serveMedia("a.jpg" to byteArrayOf(1), "b.mp4" to byteArrayOf(2, 2), "c.jpg" to byteArrayOf(3))
        // a.jpg is saved beforehand, so it must not be requested yet must still be reported:
        // first.files starts with a.jpg while the server sees only b.mp4 and c.jpg.
        save("a.jpg", 1)
        val first = Recorder()
        val second = Recorder()
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("a"), media("b", video = true)), app, first)
        // Added while the first run is going, c joins that run: it is reported to first, which
        // completes once after three files, and second gets no completion.
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("c")), app, second)
        idleUntil { first.done == 1 }
        assertEquals(listOf("a.jpg", "b.mp4", "c.jpg"), first.files)
        assertEquals(0, second.done)
        assertEquals(listOf(2L, 1L), listOf(File(appDir, "b.mp4").length(), File(appDir, "c.jpg").length()))
        assertEquals(setOf("/m/b.mp4", "/m/c.jpg"), List(server.requestCount) { server.takeRequest().path }.toSet())
    }

    @Test
    fun aFailedItemIsSkippedAndTheQueueGoesOn() {
        serveMedia("ok.jpg" to byteArrayOf(1))
        val run = Recorder()
        // 'gone' is not among the served files, so its download fails and the queue must carry on
        // to ok.
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("gone"), media("ok")), app, run)
        idleUntil { run.done == 1 }
        assertEquals(listOf("ok.jpg"), run.files)
        assertFalse(File(appDir, "gone.jpg").exists())
    }

    @Test
    fun removingTheTaskCancelsDownloadsAndHidesTheAutoSaveNotification() {
        // Every other path gets 100,000 bytes at 1000 bytes a second, about 100 seconds, so the
        // slow download is still open when the task is removed.
        serve { r ->
            if (r.path == "/m/next.jpg") MockResponse().setBody("n")
            else MockResponse().setBody(okio.Buffer().write(ByteArray(100_000))).throttleBody(1000, 1, TimeUnit.SECONDS)
        }
        DownloaderHelper.Instance()!!.showAutoSaveOnNotification(app)
        val run = Recorder()
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("slow")), app, run)
        idleUntil { server.requestCount == 1 && notifications.getNotification(1) != null }
        Robolectric.buildService(KillNotificationsService::class.java).create().get().onTaskRemoved(Intent())
        // Gives the download thread time to notice its cancelled call and post its callback before
        // the looper runs again.
        Thread.sleep(300)
        idleUntil { true }
        assertNull(notifications.getNotification(1))
        assertNull(notifications.getNotification(2))
        assertEquals(0, run.done)
        assertFalse(File(appDir, "slow.jpg").exists())

        // The next media start a new run
        val next = Recorder()
        DownloaderHelper.Instance()!!.AddMediaToDownloadingQueaue(arrayListOf(media("next")), app, next)
        idleUntil { next.done == 1 }
        assertEquals(listOf("next.jpg"), next.files)
    }

    @Test
    fun serverAnswersBecomeMediaOrAFailure() {
        // Answers are taken one per request, in order: a two-item list, an empty list, text that
        // is not JSON, and a 404 with a valid-looking body.
        val answers = ArrayDeque(listOf(
            MockResponse().setBody("""{"media":[{"id":"A_1","is_video":false,"image_url":"http://h/a.jpg"},""" +
                """{"id":"A_2","is_video":true,"image_url":"http://h/b.mp4","video_url":"http://h/b.mp4"}]}"""),
            MockResponse().setBody("""{"media":[]}"""),
            MockResponse().setBody("not json"),
            MockResponse().setResponseCode(404).setBody("""{"media":[{"id":"x"}]}""")))
        serve { answers.removeFirst() }
        val answer = Recorder()
        GetMediaList.Instance()!!.getMediaList("https://www.instagram.com/p/A/", answer)
        idleUntil { answer.media != null }
        val (image, video) = answer.media!!
        assertEquals(listOf("A_1", false, "http://h/a.jpg", null), listOf(image.mediaId, image.isVideo, image.imagePath, image.videoPath))
        assertEquals(listOf("A_2", true, "http://h/b.mp4"), listOf(video.mediaId, video.isVideo, video.videoPath))
        assertTrue(answer.media!!.all { it.itemType == 0 })
        // The empty list, the non-JSON body and the 404 must each end in onFailer, not onSuccess;
        // the request after the server shuts down below must fail too.
        repeat(3) { GetMediaList.Instance()!!.getMediaList("https://www.instagram.com/p/A/", answer) }
        idleUntil { answer.failed == 3 }
        server.shutdown()
        GetMediaList.Instance()!!.getMediaList("https://www.instagram.com/p/A/", answer)
        idleUntil { answer.failed == 4 }
    }
}
