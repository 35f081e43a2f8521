/*
 * Builds one Retrofit client whose base URL comes from a native library, and hands out two service
 * interfaces for fetching media. One service posts a request body to a fixed relative path; the
 * other sends a GET to a path the caller gives, with query parameters. The policy link is also
 * read from native code.
 */
package com.dormelio.sym.serviceHelper

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

class ServiceHelper {

    companion object {
        @Volatile
        private var _instance: ServiceHelper? = null

        fun Instance(): ServiceHelper? {
            if (_instance == null)
                synchronized(ServiceHelper::class.java) {
                    _instance = ServiceHelper()
                }
            return _instance
        }

        const val GET_VIDEO = "{VIDEO_ID}"

    }

    /**
     * Both are implemented in native-lib and can be called only after init loads that library.
     */
    private external fun getBase(): String
    private external fun getPolicyLink(): String

    var retrofit: Retrofit

    init {
        System.loadLibrary("native-lib")
        retrofit = Retrofit.Builder()
                .baseUrl(getBase())
                .build()
    }

    fun getMediaService(): GetMediaFromInstaIgtvService = retrofit.create(GetMediaFromInstaIgtvService::class.java)

    fun getMediaService2(): GetMediaFromInstaIgtvService2 = retrofit.create(GetMediaFromInstaIgtvService2::class.java)

    val policyUrl: String
        get() = getPolicyLink()

    interface GetMediaFromInstaIgtvService {

        @POST("igtv/V2/")
        fun getMedia(@Body jsonObject: RequestBody): Call<ResponseBody>
    }

    interface GetMediaFromInstaIgtvService2 {

        /**
         * The placeholder is the whole relative path, so the link argument sets it. With encoded
         * true, the link and the filter values are sent without escaping.
         */
        @GET(GET_VIDEO)
        fun getMedia(@Path("VIDEO_ID", encoded = true) link: String, @QueryMap(encoded = true) filters: Map<String, String>): Call<ResponseBody>
    }

}
