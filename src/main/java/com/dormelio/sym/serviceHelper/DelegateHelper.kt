/*
 * Holds only callback interfaces: ApiDelegate for a server lookup's answer and DownloadeDelegate
 * for download progress. The class itself has no members.
 */
package com.dormelio.sym.serviceHelper

import com.dormelio.sym.Model.MediaModel
import java.io.File

class DelegateHelper {

    /**
     * Answer of a server lookup: the media found for a link, or a failure.
     */
    interface ApiDelegate {
        fun onSuccess(arrMedia: ArrayList<MediaModel>)
        fun onFailer()
    }

    /**
     * Progress of the download queue.
     */
    interface DownloadeDelegate {
        fun onSingleMediaDownloaded(downloadedFile: File)
        fun onAllMediaDownloaded()
        fun onFailed()
    }
}
