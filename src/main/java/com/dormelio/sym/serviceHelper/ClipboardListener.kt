/*
 * Watches the clipboard while auto-download is switched on and sends text from the first clip item
 * that contains "instagram" to GetMediaList. The media it returns is queued in DownloaderHelper,
 * and when all of it finishes, a local broadcast is sent with the refresh-image-list action and a
 * completion toast is shown. Any other text, or a failed lookup, only shows a toast.
 * ApplicationClass.context must already be set when a clip change arrives, because the forced
 * unwraps below throw otherwise.
 */
package com.dormelio.sym.serviceHelper

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dormelio.sym.ApplicationClass
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.ModelList.GetMediaList
import com.dormelio.sym.utils.Const
import com.dormelio.sym.utils.Utils
import java.io.File

class ClipboardListener : ClipboardManager.OnPrimaryClipChangedListener {
    override fun onPrimaryClipChanged() {

      if (Const.Instance()!!.IS_AUTO_DOWNLOAD) {
            val mClipboardManager: ClipboardManager? =
                ApplicationClass.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            if (mClipboardManager?.primaryClip != null) {
                // Only the first item is read; if it has no text, toString on the null value gives
                // "null", which fails the check below and shows "Invalid link".
                val str = mClipboardManager.primaryClip!!.getItemAt(0)?.text.toString()
                // Case-sensitive substring match anywhere in the text, so any string containing
                // the word passes.
                if (str.contains("instagram")) {
                    getMediaLinkFromServer(str)
                } else {
                    Utils.Instance()!!.showToast(ApplicationClass.context!!, "Invalid link")
                }
            }

        }


    }



    private fun getMediaLinkFromServer(pasteText: String) {



        GetMediaList.Instance()!!.getMediaList(pasteText, object : DelegateHelper.ApiDelegate {
            override fun onSuccess(arrMedia: ArrayList<MediaModel>) {
             addOrStartDownloading(arrMedia)
            }

            override fun onFailer() {
                Utils.Instance()!!.showToast(ApplicationClass.context!!, Const.Instance()!!.TRY_AGAIN)
            }

        })
    }
    private fun addOrStartDownloading(arrMedia: ArrayList<MediaModel>) {

        DownloaderHelper.Instance()!!
            .AddMediaToDownloadingQueaue(arrMedia, ApplicationClass.context!!, object : DelegateHelper.DownloadeDelegate {
                override fun onSingleMediaDownloaded(downloadedFile: File) {
                }

                override fun onAllMediaDownloaded() {

                    var intent: Intent = Intent(Const.Instance()!!.BRODCAST_REFRASH_IMAGE_LIST)
                    LocalBroadcastManager.getInstance(ApplicationClass.context!!).sendBroadcast(intent)
                    Utils.Instance()!!.showToast(ApplicationClass.context!!,"Download complete")


                }

                override fun onFailed() {

                }
            }
            )
    }
}
