/*
 * Cancels any running download and hides the auto-save notification through the shared
 * DownloaderHelper when the app's task is removed, then stops itself; it offers no binding.
 */
package com.dormelio.sym.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dormelio.sym.serviceHelper.DownloaderHelper

class KillNotificationsService : Service() {
    override fun onTaskRemoved(rootIntent: Intent) {
        DownloaderHelper.Instance()!!.cancelDownload()
        DownloaderHelper.Instance()!!.hideAutoSaveNotification()
        Thread.sleep(100)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY
    }
}
