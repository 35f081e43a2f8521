/*
 * Shows the files in the app's folder on external storage as a three-column grid, newest first,
 * with a full-width banner ad row after every nine files. onCreateView inflates the layout, and
 * init wires SavedAdapter to arrSavedModelList and sets up the grid. An activity permission
 * callback then triggers the first scan. getSavedMedia scans on an AsyncTask and refills the
 * shared list on the main thread. A local refresh broadcast reruns the same scan; its receiver is
 * registered in onCreateView and removed in onDestroy.
 */
package com.dormelio.sym.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dormelio.sym.BaseActitivy
import com.dormelio.sym.MainActivity
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R
import com.dormelio.sym.adapter.SavedAdapter
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils

import java.io.File
import java.util.Arrays

class SavedFragment : Fragment() {

    lateinit var adapter: SavedAdapter
    lateinit var recyclerSavedList:RecyclerView
     lateinit var txtNoSavedMedia : TextView
    lateinit var v : View
    /**
     * This list is passed to SavedAdapter in init and is only cleared and refilled in place, never
     * reassigned.
     */
    var arrSavedModelList : ArrayList<MediaModel>  = ArrayList()

    /**
     * Any local broadcast with Const's BRODCAST_REFRASH_IMAGE_LIST action reruns the full scan.
     */
    val refrashImageListBrodcast: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getSavedMedia()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun getSavedMedia() {
        @SuppressLint("StaticFieldLeak")
        val task: AsyncTask<Void, Void, Void> = object : AsyncTask<Void, Void, Void>() {
            // The scan fills this list off the main thread; onPostExecute then puts it in place of
            // the grid's list, so every refresh rebuilds the list from nothing, not appending.
            val arrScannedList = ArrayList<MediaModel>()

            override fun doInBackground(vararg voids: Void): Void? {
                // A banner ad item is inserted after every 9 saved media items
                var bannerAdsCount=0
                // The path is the external storage root plus Const's APP_DIR. A missing folder, or
                // a null result from listFiles, leaves the scanned list empty, and onPostExecute
                // then shows the empty-state text.
                val appFolder = File(((Environment.getExternalStorageDirectory().toString() + "/") + Const.Instance()!!.APP_DIR))
                if(appFolder.exists()){
                    var files: Array<File>? = appFolder.listFiles()
                    if (files != null) {
                        if(files.isNotEmpty()){
                            // Newest files first
                            Arrays.sort(files) { lhs, rhs -> if (lhs.lastModified() > rhs.lastModified()) -1 else if (lhs.lastModified() < rhs.lastModified()) 1 else 0 }

                            for(p in files.indices)
                            {
                                // Subdirectories are skipped and do not advance the banner
                                // counter.
                                if(!files[p].isDirectory){
                                    var mediaModel  = MediaModel()
                                    mediaModel.itemType = Const.Instance()!!.ITEM_SAVED_MEDIA
                                    try {
                                        // The result is force-unwrapped, so a null MIME type
                                        // throws inside this try. That file is then dropped
                                        // without being counted.
                                        val mime: String = Utils.Instance()!!.getMimeType(files[p].absolutePath)!!
                                        // Any MIME type containing "video" is treated as a video.
                                        // Both branches store the file path in imagePath, and
                                        // videos also get it as videoPath.
                                        if (mime.contains("video")) {
                                            mediaModel.setVideo(true)
                                            mediaModel.setVideoPath(files[p].absolutePath)
                                            mediaModel.imagePath = files[p].absolutePath
                                        } else {
                                            mediaModel.setVideo(false)
                                            mediaModel.imagePath=files[p].absolutePath
                                        }
                                        arrScannedList.add(mediaModel)

                                        // Only media items that were added advance the counter.
                                        // For example, 20 files give media 1–9, an ad, media
                                        // 10–18, an ad, then media 19–20, for 22 items in all.
                                        bannerAdsCount++
                                        if(bannerAdsCount==9) {
                                            try {
                                                var mediaModel1  = MediaModel()
                                                mediaModel1.itemType = Const.Instance()!!.ITEM_BANNER_ADS
                                                arrScannedList.add(mediaModel1)
                                            }catch (e:Exception) {
                                                e.printStackTrace()
                                            }
                                            bannerAdsCount=0
                                        }
                                    }catch (e:Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                }

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                // This runs on the main thread, so the list handed to the adapter is only changed
                // here and never from doInBackground.
                arrSavedModelList.clear()
                arrSavedModelList.addAll(arrScannedList)
                // The adapter is notified either way, so an empty result also drops the old cells.
                adapter.notifyDataSetChanged()
                // The empty text and the grid swap visibility based on whether anything was found,
                // including banner-only results.
                if(arrSavedModelList.size>0) {
                    txtNoSavedMedia.visibility = View.GONE
                    recyclerSavedList.visibility=View.VISIBLE
                }else{
                    txtNoSavedMedia.visibility = View.VISIBLE
                    // INVISIBLE hides the grid but keeps its space in the layout.
                    recyclerSavedList.visibility=View.INVISIBLE
                }

            }
        }

        task.execute()
    }

    private fun init() {
        recyclerSavedList=v.findViewById(R.id.recyclerSavedList)

        // The screen width in pixels is read here and passed to SavedAdapter's constructor.
        val displayMetrics = DisplayMetrics();
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics);
        adapter= SavedAdapter(activity!!,arrSavedModelList,displayMetrics.widthPixels)

        recyclerSavedList.layoutManager= GridLayoutManager(activity!!,3)
        recyclerSavedList.itemAnimator= DefaultItemAnimator()
        recyclerSavedList.adapter=adapter

        // Banner ads span the full row, media items take one cell
        (recyclerSavedList.layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The span depends on the adapter's view type for each position. A media item
                // takes one of three columns and a banner takes all three. A banner that follows a
                // partial row therefore starts a new row, leaving the rest of that row blank.
                return when (adapter.getItemViewType(position)) {
                    Const.Instance()!!.ITEM_SAVED_MEDIA-> 1
                    Const.Instance()!!.ITEM_BANNER_ADS -> 3
                    else -> 1
                }
            }
        }

        txtNoSavedMedia =v.findViewById(R.id.txtNoSavedMedia)
        // Stays hidden until a scan finishes and onPostExecute decides which view to show.
        txtNoSavedMedia.visibility=View.GONE

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_saved, container, false)

        // Must run before any scan, because onPostExecute uses the lateinit adapter and views that
        // are set here.
        init()


        (activity!! as MainActivity).checkAndAskPermition(object : BaseActitivy.CheckPermissionDelegat {
            // The first scan starts only when the activity's permission check calls onAllow. Until
            // then the grid stays empty and the empty text stays hidden.
            override fun onAllow() {
                getSavedMedia()
            }
        })


        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver.
        val intentFilter = IntentFilter(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST)
        LocalBroadcastManager.getInstance(activity!!)
            .registerReceiver(refrashImageListBrodcast, intentFilter)

        return v
    }


    /**
     * Unregisters the receiver registered in onCreateView. Because of activity!!, the fragment
     * must still be attached when this runs.
     */
    override fun onDestroy() {
        super.onDestroy()

        /*Unregister Receiver*/
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(refrashImageListBrodcast)
    }


}
