/*
 * Single-screen activity that loads ServiceHelper's policyUrl into its WebView and does nothing
 * else.
 */
package com.dormelio.sym

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.dormelio.sym.serviceHelper.ServiceHelper

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        findViewById<WebView>(R.id.webView).loadUrl(ServiceHelper.Instance()!!.policyUrl)
    }
}
