/*
 * Holds shared strings, keys and view-type numbers in one lazily created instance reached through
 * Instance(); Utils sets its mutable clickCount back to 1 whenever a full-screen ad is shown,
 * dismissed or requested.
 */
package com.dormelio.sym.utils

class Const {
    var clickCount=1
    val APP_DIR = "QuickDownloader"
    val TRY_AGAIN = "Something went wrong please try again later"
    val IS_FROM_NOTIFICATION = "is_from_notification"
    val EXTRA_SAVED_LIST = "extra_saved_list"
    val EXTRA_POSTION = "extra_postion"
    /**
     * Only Const can set this, and it never does, so it stays 0.
     */
    var ITEM_SAVED_MEDIA=0
        private set
    val BitlyLink="https://play.google.com/store/apps/details?id=com.example.app"

    val ITEM_BANNER_ADS = 1
    val ITEM_PROMO_BANNER = 2
    val BRODCAST_REFRASH_IMAGE_LIST = "brodcast_refrash_image_list"

    companion object {
        @Volatile
        private var _instance: Const? = null

        fun Instance(): Const? {
            if (null == _instance) {
                synchronized(Const::class.java) {
                    _instance = Const()
                }
            }
            return _instance
        }
    }


    var IS_AUTO_DOWNLOAD:Boolean = false

}
