/*
 * Shows saved media items in a RecyclerView, with the model's itemType used as the view type. For
 * saved-media rows it loads the thumbnail with Glide and shows a video marker when the item is a
 * video. The caller drives playback through playCurrantVideo, passing a position and the
 * RecyclerView. That method releases any earlier Jzvd player, then shows and starts the row's own
 * JzvdStd when that row is a video. mainVideoView keeps the last player started.
 */
package com.dormelio.sym.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.bumptech.glide.Glide
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R
import com.dormelio.sym.utils.Const

class SavedDetailAdapter(val context: Context,
                         val arrSavedMedia: ArrayList<MediaModel>
) : RecyclerView.Adapter<SavedDetailAdapter.MyViewHolder>() {


    /**
     * Non-null once any video has started; only then does playCurrantVideo call releaseAllVideos.
     */
    var mainVideoView: JzvdStd? = null

    override fun getItemCount(): Int {
        return arrSavedMedia.size
    }

    /**
     * The itemType reaches onCreateViewHolder as viewType, and the holder uses it to decide which
     * views to look up.
     */
    override fun getItemViewType(position: Int): Int {
        return arrSavedMedia.get(position).itemType
    }

    fun playCurrantVideo(position: Int, recyclerView: RecyclerView) {
        try {
            // If no holder is laid out at this position the cast throws, the outer catch swallows
            // it, and nothing plays.
            val myViewHolder = recyclerView.findViewHolderForAdapterPosition(position) as MyViewHolder
            // Hide the player first so that an item that is not a video only shows its thumbnail.
            // A banner item's holder has no player.
            if (arrSavedMedia.get(position).itemType == Const.Instance()!!.ITEM_SAVED_MEDIA)
                myViewHolder.videoPlayer.visibility = View.GONE
            try {
                if (mainVideoView != null) {
                    Jzvd.releaseAllVideos()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only video saved-media rows get a player; for other rows the release above means
            // nothing keeps playing.
            if (arrSavedMedia.get(position).itemType == Const.Instance()!!.ITEM_SAVED_MEDIA && arrSavedMedia.get(position).isVideo) {
                mainVideoView = myViewHolder.videoPlayer
                myViewHolder.videoPlayer.visibility = View.VISIBLE
                mainVideoView!!.setUp(
                    arrSavedMedia.get(position).videoPath,
                    "Video",
                    0
                )
                // Playback starts only after setUp has given the player this item's videoPath.
                mainVideoView!!.startVideo()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val model = arrSavedMedia.get(position)

        // Rows of any other type are left exactly as inflated.
        if(model.itemType == Const.Instance()!!.ITEM_SAVED_MEDIA){

            Glide.with(context)
                .load(model.imagePath)
                .into(holder.imgSavedThumb)

            // Both branches set visibility because holders are recycled, so a holder reused from a
            // video row would otherwise keep the marker.
            if(model.isVideo){
                holder.imgVideo.visibility = View.VISIBLE
            }else{
                holder.imgVideo.visibility = View.GONE
            }

        }

    }

    /**
     * The same layout is inflated for every view type; only the holder's lookups differ.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.saved_detail_item_list_raw, parent, false)
        return MyViewHolder(
            itemView, viewType
        )
    }

    inner class MyViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {

        lateinit var imgSavedThumb : ImageView
        lateinit var imgVideo : ImageView
        lateinit var videoPlayer : JzvdStd

        /**
         * For other view types these lateinit fields stay unset and reading them throws, which is
         * why callers test itemType first.
         */
        init {
            if (viewType == Const.Instance()!!.ITEM_SAVED_MEDIA) {
                imgSavedThumb = view.findViewById(R.id.imgSavedThumb)
                imgVideo = view.findViewById(R.id.imgVideo)
                videoPlayer = view.findViewById(R.id.videoPlayer)
            }
        }
    }


}
