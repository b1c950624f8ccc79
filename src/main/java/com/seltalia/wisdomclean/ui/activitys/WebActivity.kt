/*
 * Reads the title and URL in readIntentExtras, which BaseActivity runs before setContentView, then
 * loads the URL in initViews once the WebView exists.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

/**
 * Shows a web page: the extra "web_title" is the title, "web_url" the page loaded.
 */
class WebActivity : BaseActivity() {

    private var webTitle: String? = null
    private var webUrl: String? = null

    override fun getLayoutId(): Int = R.layout.activity_web

    override fun readIntentExtras(extras: Bundle?) {
        webTitle = extras?.getString("web_title")
        webUrl = extras?.getString("web_url")
    }

    override fun initViews() {
        // A missing title leaves the title view empty.
        tv_title.text = webTitle
        iv_left_icon.visibility = View.VISIBLE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back)
        iv_left_icon.setOnClickListener { finish() }
        // Links open inside this page rather than in a browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // webUrl must be present; without the "web_url" extra, the !! throws a
        // NullPointerException before anything loads.
        webView.loadUrl(webUrl!!)
    }
}
