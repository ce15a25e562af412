/*
 * Shows either a web page or HTML text from the server in a WebView under a toolbar, driven by the
 * "title", "url" and "data_setting" intent extras. A "url" extra is loaded directly and takes
 * precedence. Otherwise a "data_setting" extra is fetched through ApiClient's getSettingData and
 * the returned body is rendered as HTML. With neither extra, nothing is loaded. Links that leave
 * blogspot.com are opened in another app, and the toolbar's up arrow acts like the back button.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.streamingapp.networks.ApiClient
import com.google.android.material.appbar.MaterialToolbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebviewActivity : AppCompatActivity() {

    private lateinit var webviewToolbar: MaterialToolbar
    private lateinit var webviewLayout: WebView

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        webviewToolbar = findViewById(R.id.webview_toolbar)
        webviewLayout = findViewById(R.id.wv_webview_layout)

        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")
        val dataSetting = intent.getStringExtra("data_setting")

        // The toolbar has to be installed as the action bar first, because the supportActionBar
        // calls below configure whatever action bar is installed.
        setSupportActionBar(webviewToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = title

        val webViewClient = object: WebViewClient() {
            // Links outside blogspot.com are handed to an external app
            override
            fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val newUrl = request?.url

                // A request with no URL returns false, so the WebView handles the load itself.
                return if (newUrl != null) {
                    val host = newUrl.host?.lowercase()
                    // The host is lowercased first, so "Blog.BlogSpot.com" stays in the WebView,
                    // as do "blogspot.com" and any subdomain of it. A name like "notblogspot.com"
                    // matches neither test and is sent out, as is a URL with no host.
                    if (host != null && (host == "blogspot.com" || host.endsWith(".blogspot.com"))) false
                    else {
                        startActivity(Intent(Intent.ACTION_VIEW, newUrl))
                        // Returning true tells the WebView not to load this URL itself, since
                        // another app now handles it.
                        true
                    }
                } else false
            }
        }

        webviewLayout.webViewClient = webViewClient
        webviewLayout.settings.javaScriptEnabled = true

        // When both extras are present, only the URL is used.
        when {
            url != null -> {
                webviewLayout.loadUrl(url)
            }
            dataSetting != null -> {
                ApiClient(this)
                    .apiService()
                    .getSettingData(dataSetting)
                    .enqueue(object: Callback<String> {
                        override
                        fun onResponse(call: Call<String>, response: Response<String>) {
                            // A non-success HTTP status or a null body loads nothing and shows no
                            // toast. Only a call failure reaches onFailure.
                            if (response.isSuccessful) {
                                val data = response.body()
                                // As text, not as a URL-encoded data: URL, so '#' and '%' stay.
                                if (data != null) webviewLayout.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
                            }
                        }

                        override
                        fun onFailure(call: Call<String>, t: Throwable) {
                            Toast.makeText(
                                this@WebviewActivity,
                                "Failed load resources",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    })
            }
        }
    }

    override
    fun onSupportNavigateUp(): Boolean {
        // Dispatching back closes the activity, or runs any back callback registered with the
        // dispatcher.
        onBackPressedDispatcher.onBackPressed()

        return super.onSupportNavigateUp()
    }
}
