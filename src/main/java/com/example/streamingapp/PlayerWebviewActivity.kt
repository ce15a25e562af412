/*
 * Shows a web page named by the intent's "url" extra in a WebView, under a toolbar titled by the
 * "title" extra whose up button acts as back. When the page asks for fullscreen video, the nested
 * chrome client lays the supplied view over the window's decor view. It saves and then hides the
 * system bars, and restores the saved flags and orientation when fullscreen ends. The web client
 * cancels each link navigation it is asked about. Settings and clients are installed only when a
 * url is present, and always before loadUrl.
 */
package com.example.streamingapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar

class PlayerWebviewActivity : AppCompatActivity() {

    private lateinit var mToolbar  : MaterialToolbar
    private lateinit var mWebView  : WebView

    private class ChromeClient(private val activity: Activity) : WebChromeClient() {

        /**
         * Non-null only while a fullscreen view is attached; the other three fields keep what
         * onShowCustomView saved so onHideCustomView can put it back.
         */
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        private var mOriginalOrientation: Int? = null
        private var mOriginalSystemUiVisibility: Int? = null


        override fun getDefaultVideoPoster(): Bitmap? {
            // A poster bitmap is decoded only while a custom view is showing; otherwise this
            // returns null.
            return if (mCustomView == null) null else BitmapFactory.decodeResource(activity.applicationContext.resources,
                R.drawable.picture)
        }

        override fun onHideCustomView() {
            // The cast assumes the decor view is a FrameLayout and throws ClassCastException if it
            // is not.
            val decorView: FrameLayout = activity.window.decorView as FrameLayout
            decorView.removeView(mCustomView)
            mCustomView = null
            // Null means nothing was ever saved, so the current flags are left as they are.
            mOriginalSystemUiVisibility.also {
                if (it != null) {
                    activity.window.decorView.systemUiVisibility = it
                }
            }
            mOriginalOrientation.also {
                if (it != null) {
                    activity.requestedOrientation = it
                }
            }
            // WebView is told the view is gone only after the UI is restored; clearing the
            // callback keeps it from being invoked twice.
            mCustomViewCallback?.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second show request while one is up tears down the current view and returns, so
            // the new view is never attached.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = view
            // State is saved before the flags change below, so hiding can undo exactly this
            // change.
            this.mOriginalSystemUiVisibility = activity.window.decorView.systemUiVisibility
            this.mOriginalOrientation = activity.requestedOrientation
            this.mCustomViewCallback = callback

            val decorView: FrameLayout = activity.window.decorView as FrameLayout
            decorView.addView(mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Immersive fullscreen: hide status and navigation bars
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    private class StreamWebClient : WebViewClient() {

        // Keeps the page from navigating anywhere else
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning true cancels the request; the initial loadUrl call does not pass through
            // here.
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_webview)

        val title = intent.getStringExtra("title")
        // A missing url extra gives null, and then no page is loaded.
        val url = intent.getStringExtra("url")

        mWebView = findViewById(R.id.wv_player_alternative)
        mToolbar = findViewById(R.id.player_webview_toolbar)

        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = title

        requestWebviewContent(url)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up button is routed through the back dispatcher, so it behaves like a back press.
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun requestWebviewContent(url: String?) {

        if(url != null) {
            mWebView.settings.javaScriptEnabled = true
            // With these two off, the page cannot open popups or new windows.
            mWebView.settings.javaScriptCanOpenWindowsAutomatically = false
            mWebView.settings.setSupportMultipleWindows(false)
            mWebView.settings.useWideViewPort = true
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            mWebView.settings.builtInZoomControls = true
            mWebView.settings.displayZoomControls = false
            mWebView.webChromeClient =  ChromeClient(this)
            mWebView.webViewClient  =  StreamWebClient()
            mWebView.loadUrl(url)
        }
    }
}
