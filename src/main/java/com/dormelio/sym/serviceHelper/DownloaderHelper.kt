/*
 * Queues media items and downloads them one at a time with PRDownloader, keeping one ongoing
 * progress notification and telling a delegate about each saved file and about the end of the
 * queue. A caller adds items through AddMediaToDownloadingQueaue. If the queue was empty,
 * initDownloading builds the notification and calls downloadMainMediaFile. That method takes the
 * head of the shared arrMediaList, downloads it into a hidden temp folder, moves it into the app
 * folder, removes it and recurses on the rest. Items added during a run are appended to the same
 * list, so the recursion picks them up. A separate auto-save notification has its own channel and
 * id.
 */
package com.dormelio.sym.serviceHelper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.dormelio.sym.ApplicationClass
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils

import java.io.File

class DownloaderHelper {
    private val CHANNEL_ID = "DownloadingMedia"
    private val NOTIFICATION_ID = 1
    /**
     * The queue for the current run. The head is the item in progress, and this same list object
     * is passed down the recursion, so later appends reach it.
     */
    private var arrMediaList = ArrayList<MediaModel>()
    private var mBuilder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManagerCompat? = null

    /**
     * Gate that lets through about one progress update per second: each update clears it and a
     * delayed handler sets it back.
     */
    private var isUpdate = true
    /**
     * Holds the id PRDownloader returns for the item being downloaded.
     */
    private var downloadId = -1


    companion object {
        @Volatile
        private var _instance: DownloaderHelper? = null

        /**
         * Returns the shared helper, creating it when none exists yet.
         */
        fun Instance(): DownloaderHelper? {
            if (_instance == null)
                synchronized(DownloaderHelper::class.java) {
                    _instance = DownloaderHelper()
                }
            return _instance
        }


    }


    /**
     * Handles only mediaList[0]. Every path that finishes with that item removes it and calls this
     * method again, so the queue drains one item per call until the empty-list branch ends the
     * run.
     */
    private fun downloadMainMediaFile(context: Context, mediaList: ArrayList<MediaModel>, delegate: DelegateHelper.DownloadeDelegate?) {
        if (mediaList.size > 0) {

            val model = mediaList[0]
            // Video items use videoPath and others use imagePath; the one used must be non-null or
            // the !! throws.
            val downloadPath = if (model.isVideo)
                model.videoPath!!
            else model.imagePath!!
            // The destination folder sits under the external storage root; mkdir creates only this
            // last level.
            val mediaPath = File(Environment.getExternalStorageDirectory().toString() + "/" + Const.Instance()!!.APP_DIR)
            if (!mediaPath.exists()) {
                mediaPath.mkdir()
            }
            // Files are downloaded into a temp folder first and moved once complete
            var mediaTempPath = File(mediaPath, "/" + ".temp")
            if (!mediaTempPath.exists()) {
                mediaTempPath.deleteRecursively()
                mediaTempPath.mkdir()
            }
            // mediaId must be non-null. When it is empty, the current time in milliseconds becomes
            // the id, and the file name is that number plus .mp4 or .jpg.
            if (model.mediaId!!.isEmpty())
                model.mediaId = System.currentTimeMillis().toString() + ""
            val fileName = if (model.isVideo)
                model.mediaId + ".mp4"
            else model.mediaId + ".jpg"

            var mediaFileinActualPath = File(mediaPath, fileName)
            // A file already in the app folder is reported as downloaded and skipped with no
            // network request, and the next item starts.
            if (mediaFileinActualPath.exists()) {
                delegate?.onSingleMediaDownloaded(mediaFileinActualPath)
                mediaList.removeAt(0)
                resetNotificationProgress()
                downloadMainMediaFile(context, mediaList, delegate)
                return
            }

            // The download goes to the temp folder under the final file name, so a partial file
            // never appears in the app folder.
            downloadId = PRDownloader.download(downloadPath, mediaTempPath.absolutePath, fileName)
                    .build()
                    .setOnStartOrResumeListener {
                    }.setOnPauseListener {
                    }.setOnCancelListener {
                    }.setOnProgressListener {
                        // Whole percent done, for example 2,500,000 of 10,000,000 bytes gives 25.
                        val per = (100 * it.currentBytes / it.totalBytes).toInt()
                        // The notification changes only when the percent moves and the gate is
                        // open; the gate reopens 1000 ms later.
                        if (lastValue != per) {
                            if (isUpdate) {
                                isUpdate = false
                                lastValue = per
                                // The count still includes the item being downloaded.
                                val strMsg = "IGTV Downloader Pending : " + mediaList.size
                                if (mBuilder != null)
                                    mBuilder!!.setContentTitle(strMsg)
                                if (mBuilder != null)
                                    mBuilder!!.setProgress(100, per, false)
                                if (notificationManager != null)
                                    notificationManager!!.notify(NOTIFICATION_ID, mBuilder!!.build())

                                Handler().postDelayed({
                                    isUpdate = true
                                }, 1000)
                            }
                        }
                    }
                    .start(object : OnDownloadListener {
                        override fun onDownloadComplete() {

                            // Moves the finished file into the app folder and asks the media
                            // scanner to index it so gallery apps can see it.
                            var mediaFileinTemp = File(mediaTempPath, fileName)

                            if (mediaFileinTemp.exists()) {
                                mediaFileinTemp.renameTo(mediaFileinActualPath)
                                MediaScannerConnection.scanFile(context, arrayOf(mediaFileinActualPath.absolutePath), null) { path, uri -> }
                                // Removes the temp copy if the rename left it in place.
                                if (mediaFileinTemp.exists()) {
                                    mediaFileinTemp.delete()
                                }
                                // The finished item is still at the head here, so the else branch
                                // runs only if the list was emptied while the download ran.
                                if (mediaList.size > 0) {
                                    delegate?.onSingleMediaDownloaded(mediaFileinActualPath)
                                    mediaList.removeAt(0)
                                    resetNotificationProgress()
                                    downloadMainMediaFile(context, mediaList, delegate)
                                } else {

                                    resetNotificationProgress()
                                    mBuilder?.setContentText("Download complete")?.setProgress(0, 0, false)
                                    if (notificationManager != null) {
                                        notificationManager!!.notify(NOTIFICATION_ID, mBuilder!!.build())
                                    }
                                    Handler().postDelayed({
                                        cancelNotification()
                                    }, 100)
                                    delegate?.onAllMediaDownloaded()
                                    Utils.Instance()!!.showToast(context, "Download complete")
                                }
                            }
                            // Reopens the progress gate for the next item.
                            isUpdate = true
                        }

                        // A failed item is dropped without a delegate callback, and the queue
                        // moves on.
                        override fun onError(error: com.downloader.Error?) {
                            isUpdate = true
                            if (mediaList.size > 0) {
                                mediaList.removeAt(0)
                                downloadMainMediaFile(context, mediaList, delegate)
                            } else {
                                resetNotificationProgress()
                                Handler().postDelayed({
                                    cancelNotification()
                                }, 100)
                                delegate?.onAllMediaDownloaded()
                            }
                        }

                    })
        } else {
            // Empty queue: the notification shows its final text, is removed 100 ms later, and
            // then the delegate and a toast report completion.
            resetNotificationProgress()
            mBuilder?.setContentText("Download complete")?.setProgress(0, 0, false)
            if (notificationManager != null) {
                notificationManager!!.notify(NOTIFICATION_ID, mBuilder!!.build())
            }
            Handler().postDelayed({
                cancelNotification()
            }, 100)
            delegate?.onAllMediaDownloaded()
            Utils.Instance()!!.showToast(context, "Download complete")
        }
    }


    /**
     * Builds the ongoing notification with a 0 to 100 bar, creates its channel on Android 8 and
     * later, posts it, then starts draining arrMediaList.
     */
    private fun initDownloading(context: Context, downloadeDelegate: DelegateHelper.DownloadeDelegate?) {
        mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Downloading...")
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setProgress(100, 0, false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (mBuilder != null)
            mBuilder!!.setOngoing(true)
        notificationManager = NotificationManagerCompat.from(ApplicationClass.context!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ApplicationClass.context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, "IGTV AutoSaver - On", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        // Posted once its channel exists, or Android 8 and later drop it.
        if (notificationManager != null)
            notificationManager!!.notify(NOTIFICATION_ID, mBuilder!!.build())
        downloadMainMediaFile(context, arrMediaList, downloadeDelegate)
    }


    /**
     * Drops both the manager and the builder, so null-guarded notify calls later in the run do
     * nothing.
     */
    private fun cancelNotification() {
        if (notificationManager != null) {
            notificationManager!!.cancel(NOTIFICATION_ID)
            notificationManager = null
            mBuilder = null
        }
    }

    /**
     * Last percent shown, compared on each progress event to skip repeat updates.
     */
    private var lastValue = 0

    /**
     * Prepares the notification for the next item: the title shows the remaining count and the bar
     * returns to 0. The gate opens at once and again after one second.
     */
    private fun resetNotificationProgress() {
        val strMsg = "IGTV Downloader Pending : " + arrMediaList.size
        if (mBuilder != null)
            mBuilder!!.setContentTitle(strMsg)
        if (mBuilder != null)
            mBuilder!!.setProgress(100, 0, false)
        if (notificationManager != null)
            notificationManager!!.notify(NOTIFICATION_ID, mBuilder!!.build())

        Handler().postDelayed({
            isUpdate = true
        }, 1000)

        isUpdate = true
    }


    /**
     * A non-empty queue means a run is active, so new items are only appended; for example, two
     * queued items plus three new ones give five, with no second notification. Otherwise the items
     * are added and a new run starts.
     */
    fun AddMediaToDownloadingQueaue(arrNewMediaList: ArrayList<MediaModel>, context: Context, downloadeDelegate: DelegateHelper.DownloadeDelegate?) {
        if (arrMediaList.size > 0) {
            arrMediaList.addAll(ArrayList(arrNewMediaList))

        } else {
            arrMediaList.addAll(arrNewMediaList)
            initDownloading(context, downloadeDelegate)
        }
    }

    /**
     * Stops every PRDownloader request, empties the queue so the next link starts a new run, and
     * removes the progress notification.
     */
    fun cancelDownload() {
        PRDownloader.cancelAll()
        arrMediaList.clear()
        cancelNotification()
    }

    /**
     * Id 2 and its own channel keep the auto-save notification separate from the download
     * notification, which uses id 1.
     */
    val AUTO_SAVE_NOTI_ID = 2
    val AUTO_SAVE_CHANNEL_ID = "autosave_channel"

    /**
     * Cancels the auto-save notification and forgets its manager and builder; it does nothing when
     * none is shown.
     */
    fun hideAutoSaveNotification() {
        if (autoSavenotiManagerMain != null) {
            autoSavenotiManagerMain!!.cancel(AUTO_SAVE_NOTI_ID)
            autoSavenotiManagerMain = null
            autoSavenotiBuilderMain = null
        }
    }

    internal var autoSavenotiBuilderMain: NotificationCompat.Builder? = null
    internal var autoSavenotiManagerMain: NotificationManagerCompat? = null
    /**
     * Posts an ongoing high-priority notice; a second call replaces the one with the same id.
     */
    fun showAutoSaveOnNotification(context: Context) {
        autoSavenotiBuilderMain = NotificationCompat.Builder(context, AUTO_SAVE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("IGTV AutoSaver - On")
                .setContentText("Copy link and download will start automatically")
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (autoSavenotiBuilderMain != null)
            autoSavenotiBuilderMain!!.setOngoing(true)
        autoSavenotiManagerMain = NotificationManagerCompat.from(ApplicationClass.context!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ApplicationClass.context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(AUTO_SAVE_CHANNEL_ID, "IGTV AutoSaver - On", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        // Posted once its channel exists, or Android 8 and later drop it.
        if (autoSavenotiManagerMain != null)
            autoSavenotiManagerMain!!.notify(AUTO_SAVE_NOTI_ID, autoSavenotiBuilderMain!!.build())


    }


}
