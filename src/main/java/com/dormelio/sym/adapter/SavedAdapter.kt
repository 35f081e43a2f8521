/*
 * Grid adapter for the saved list, where each MediaModel's itemType picks one of two row kinds: a
 * square thumbnail cell or a banner ad row. onCreateViewHolder inflates the layout for the type,
 * and MyViewHolder looks up only that layout's views. onBindViewHolder must therefore use only the
 * fields of the matching kind. A tap on a cell opens SavedDetailActivity with the whole list and
 * the tapped position. The click counter in the Const singleton, shared across screens, decides
 * when a full-screen ad shows first.
 */
package com.dormelio.sym.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R
import com.dormelio.sym.SavedDetailActivity
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.ads.banner.BannerListener

class SavedAdapter(val activity: Activity,
                   val arrSavedMedia: ArrayList<MediaModel>,
                   val screenWidthPixels: Int
) : RecyclerView.Adapter<SavedAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return arrSavedMedia.size
    }

    override fun getItemViewType(position: Int): Int {
        // Returning itemType as is means any value other than ITEM_SAVED_MEDIA gets the banner
        // layout in onCreateViewHolder.
        return arrSavedMedia.get(position).itemType
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val model = arrSavedMedia.get(position)

        if (model.itemType == Const.Instance()!!.ITEM_SAVED_MEDIA) {

            Glide.with(activity)
                .load(model.imagePath)
                .into(holder.imgSavedThumb)

            if (model.isVideo) {
                holder.imgVideo.visibility = View.VISIBLE
            } else {
                holder.imgVideo.visibility = View.GONE
            }
            holder.itemView.setOnClickListener {
                // Every third tap first shows the full-screen ad, which resets the count to 1.
                if (Const.Instance()!!.clickCount >= 3) {
                    Utils.Instance()!!.showFullScreenAds()
                } else {
                    Const.Instance()!!.clickCount++
                }
                val intent = Intent(activity, SavedDetailActivity::class.java)
                // The whole list goes as a Serializable extra, banner rows included, so the detail
                // screen counts positions the same way as this grid.
                intent.putExtra(Const.Instance()!!.EXTRA_SAVED_LIST, arrSavedMedia)
                // Read when the tap happens rather than captured at bind time, so it stays right
                // if rows moved after binding.
                intent.putExtra(Const.Instance()!!.EXTRA_POSTION, holder.adapterPosition)
                activity.startActivity(intent)
            }
        } else if (model.itemType == Const.Instance()!!.ITEM_BANNER_ADS) {
            // A new Banner is made and loaded on every bind of this row. When an ad arrives it
            // replaces whatever the frame held, so a recycled row never stacks two banners.
            val banner = Banner(activity, object : BannerListener {
                override fun onReceiveAd(banner: View?) {
                    holder.llBannerAds.removeAllViews()
                    holder.llBannerAds.addView(banner)
                }

                override fun onFailedToReceiveAd(p0: View?) {
                }

                override fun onClick(p0: View?) {
                }
            })
            // Requests a banner as wide as the screen, converting the pixel width with
            // Utils.pxToDp.
            banner.loadAd(Utils.Instance()!!.pxToDp(screenWidthPixels), 50)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // For example, a screen 1080 pixels wide gives rows 360 pixels tall.
        val itemView = if (viewType == Const.Instance()!!.ITEM_SAVED_MEDIA) {
            LayoutInflater.from(parent.context).inflate(R.layout.saved_item_list_raw, parent, false).also {
                // A square cell, a third of the screen's width
                it.layoutParams.height = screenWidthPixels / 3
            }
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.saved_banner_ads_raw, parent, false)
        }
        return MyViewHolder(itemView, viewType)
    }

    inner class MyViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {

        /**
         * lateinit: a holder sets only the fields of its own kind, so reading the other kind's
         * field throws UninitializedPropertyAccessException.
         */
        lateinit var imgSavedThumb: ImageView
        lateinit var imgVideo: ImageView
        lateinit var llBannerAds: FrameLayout

        init {
            if (viewType == Const.Instance()!!.ITEM_SAVED_MEDIA) {
                imgSavedThumb = view.findViewById(R.id.imgSavedThumb)
                imgVideo = view.findViewById(R.id.imgVideo)
            } else {
                llBannerAds = view.findViewById(R.id.llBannerAds)
            }
        }
    }
}
