/*
 * Keeps the application context in a companion field once onCreate runs, so code with no activity
 * or fragment at hand can reach it.
 */
package com.dormelio.sym

import android.app.Application
import android.content.Context

class ApplicationClass : Application() {

    companion object {
        /**
         * The application context, for helpers that run without an activity.
         */
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
