/*
 * Turns a link into a list of media. It posts the link as JSON {"url": link} to the media service
 * and parses the reply. Instance() hands out one shared object that keeps no state between
 * lookups. The reply is parsed on Retrofit's callback thread into a local list, which reaches the
 * delegate only through a Handler on the main looper, so delegates may touch views.
 */
package com.dormelio.sym.ModelList

import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.serviceHelper.DelegateHelper
import com.dormelio.sym.serviceHelper.ServiceHelper
import com.dormelio.sym.utils.Const

import android.os.Handler
import android.os.Looper

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetMediaList {

    companion object {
        @Volatile
        private var _instance: GetMediaList? = null

        fun Instance(): GetMediaList? {
            if (_instance == null)
                synchronized(GetMediaList::class.java) {
                    _instance = GetMediaList()
                }
            return _instance
        }
    }

    /**
     * Asks the server for the media of an Instagram link. The answer is read where Retrofit hands
     * it over and reported on the main thread: onSuccess with one item per entry of a non-empty
     * "media" array, onFailer for anything else.
     */
    fun getMediaList(link: String, delegate: DelegateHelper.ApiDelegate) {
        val json = JSONObject()
        json.put("url", link)
        // Bound to the main looper whichever thread calls getMediaList, so the posts below always
        // run on the main thread.
        val main = Handler(Looper.getMainLooper())
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        ServiceHelper.Instance()!!.getMediaService().getMedia(body).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val arrMedia = ArrayList<MediaModel>()
                try {
                    if (response.isSuccessful) {
                        // A null body, invalid JSON or a reply without a "media" array throws here
                        // and ends in onFailer through the catch.
                        val media = JSONObject(response.body()!!.string()).getJSONArray("media")
                        for (i in 0 until media.length()) {
                            val item = media.getJSONObject(i)
                            val model = MediaModel()
                            model.itemType = Const.Instance()!!.ITEM_SAVED_MEDIA
                            model.mediaId = item.optString("id")
                            model.setVideo(item.optBoolean("is_video"))
                            // With a null fallback a missing key gives null, not an empty string;
                            // an image entry usually has no video_url.
                            model.setVideoPath(item.optString("video_url", null))
                            model.imagePath = item.optString("image_url", null)
                            arrMedia.add(model)
                        }
                    }
                } catch (e: Exception) {
                    // Drops the entries parsed before a bad one, so a partial list is never
                    // reported and the delegate gets onFailer instead.
                    arrMedia.clear()
                }
                main.post {
                    // An unsuccessful status or an empty array also lands here with no items. For
                    // example, {"media":[]} gives onFailer.
                    if (arrMedia.isNotEmpty()) {
                        delegate.onSuccess(arrMedia)
                    } else {
                        delegate.onFailer()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                main.post { delegate.onFailer() }
            }
        })
    }
}
