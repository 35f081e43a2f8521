/*
 * Stand-in for PRDownloader (com.downloader), which no registry serves: just the members
 * DownloaderHelper calls. It really downloads, with OkHttp on a background thread, into
 * dir/fileName, and reports progress, completion, failure and cancellation on the main thread.
 */
package com.downloader

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object PRDownloader {
    internal val client = OkHttpClient()
    internal val running = CopyOnWriteArraySet<Call>()
    private val lastId = AtomicInteger()

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    /** Stops every download that runs; each reports onCancel. */
    fun cancelAll() {
        running.forEach { it.cancel() }
    }

    internal fun nextId() = lastId.incrementAndGet()
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class Progress(val currentBytes: Long, val totalBytes: Long)

class Error(val message: String?)

fun interface OnStartOrResumeListener {
    fun onStartOrResume()
}

fun interface OnPauseListener {
    fun onPause()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnProgressListener {
    fun onProgress(progress: Progress)
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

class DownloadRequest(private val url: String, private val dirPath: String, private val fileName: String) {
    private var onStartOrResume: OnStartOrResumeListener? = null
    private var onCancel: OnCancelListener? = null
    private var onProgress: OnProgressListener? = null
    private val main = Handler(Looper.getMainLooper())

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { onStartOrResume = listener }
    /** Nothing here pauses a download, so the listener is never called. */
    fun setOnPauseListener(listener: OnPauseListener) = this
    fun setOnCancelListener(listener: OnCancelListener) = apply { onCancel = listener }
    fun setOnProgressListener(listener: OnProgressListener) = apply { onProgress = listener }

    fun start(listener: OnDownloadListener): Int {
        val call = PRDownloader.client.newCall(Request.Builder().url(url).build())
        PRDownloader.running.add(call)
        Thread {
            try {
                main.post { onStartOrResume?.onStartOrResume() }
                fetch(call)
                main.post { listener.onDownloadComplete() }
            } catch (e: Exception) {
                if (call.isCanceled) main.post { onCancel?.onCancel() } else main.post { listener.onError(Error(e.message)) }
            } finally {
                PRDownloader.running.remove(call)
            }
        }.start()
        // The id is a running count across all requests; in PRDownloader the id is derived from
        // url, dirPath and fileName, so the same file gets the same id.
        return PRDownloader.nextId()
    }

    private fun fetch(call: Call) {
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code())
            val body = response.body()!!
            val total = body.contentLength()
            File(dirPath).mkdirs()
            // Bytes go straight into dirPath/fileName, so a cancelled or failed transfer leaves a
            // partial file there; PRDownloader writes to a .temp file and renames it on
            // completion.
            body.byteStream().use { input ->
                File(dirPath, fileName).outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val progress = Progress(done, total)
                        main.post { onProgress?.onProgress(progress) }
                    }
                }
            }
        }
    }
}
