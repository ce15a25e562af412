/*
 * Shows download options for one episode, described by the launching intent's extras, and starts
 * downloads through the system DownloadManager while showing banner and interstitial ads from the
 * provider named in session config. The SD and HD buttons ask ApiClient for a media URL, keep it
 * in downloadUrl, then go through requestDownloadFile's storage-permission check into
 * downloadFileData's confirmation dialog. The multi-resolution button opens external links, but
 * with ads enabled it first offers an interstitial that has loaded and not yet been shown; the ad
 * listeners set isInterstitialShown, so the next click goes straight to the link. Banner views are
 * made in initAds and onResume and released in onPause and onDestroy.
 */
package com.example.streamingapp

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.EpisodeMediaResponse
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

import java.net.MalformedURLException
import java.net.URL

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads the intent extras title, fb_video_id, fb_page_id, video_alt and movie_name; nothing here
 * writes them back.
 */
class DownloadActivity : AppCompatActivity() {
    private lateinit var downloadLoading: LinearLayout
    private lateinit var btnMultiResolution: MaterialButton
    /**
     * Replaced on each loadIronSourceBannerAd call and passed to IronSource.destroyBanner in
     * onPause and onDestroy.
     */
    private var ironSourceBanner: IronSourceBannerLayout? = null
    private lateinit var sessionManager: SessionManager
    private var unityBanner: BannerView? = null
    private var maxBannerAd: MaxAdView? = null
    /**
     * Any value other than "ironsource_mediation" picks Unity for both the interstitial and the
     * banner, in initAds and in showDialogWatchAds.
     */
    private var adProvider = ""
    /**
     * Set only by requestFbVideo's successful response and read by downloadFileData; while it is
     * empty, downloadFileData does nothing.
     */
    private var downloadUrl = ""
    /**
     * Set by either provider's load listener; the multi-resolution button offers the ad only while
     * this is true.
     */
    private var isInterstitialLoaded = false
    /**
     * Once true, the multi-resolution button skips the ad offer for the rest of this activity's
     * life.
     */
    private var isInterstitialShown = false


    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires. On denial only a toast is shown; downloadUrl is kept, so a
     * later grant through another SD or HD click reuses the flow.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            downloadFileData()
        } else {
            Toast.makeText(this, R.string.desc_permission_download, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        val toolbar = findViewById<MaterialToolbar>(R.id.download_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        downloadLoading = findViewById(R.id.download_generate_loading)
        btnMultiResolution = findViewById(R.id.btn_download_multi_reso)
        sessionManager = SessionManager(this)
        // With no stored ad_provider, IronSource is used.
        adProvider = sessionManager.getConfigString("ad_provider") ?: "ironsource_mediation"
        toolbar.subtitle = intent.getStringExtra("title")
        // sessionManager must be set before this point, since downloadAltLink and initAds read
        // config through it.
        downloadLimitedLink()
        setDownloadAbout()
        downloadAltLink()
        initAds()
    }

    /**
     * Hands the up button to the back dispatcher, which finishes the activity unless a registered
     * callback takes it.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the SDK banners. Each may be null if ads were disabled or their ids were
        // missing.
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
        unityBanner?.destroy()
        maxBannerAd?.destroy()
    }

    override fun onPause() {
        super.onPause()
        // The banner is destroyed on every pause, and onResume makes a fresh one when ads are
        // enabled.
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
    }

    override fun onResume() {
        super.onResume()
        val isAdEnabled = sessionManager.getConfigBoolean("ad_status_enable")
        // adProvider carries onCreate's default, so with no ad_provider key the banner that
        // initAds made is reloaded here too.
        if (isAdEnabled && adProvider == "ironsource_mediation") {
            loadIronSourceBannerAd()
        }
    }

    /**
     * The help text is a fixed HTML list rendered in compact mode; it is built here rather than
     * read from string resources.
     */
    private fun setDownloadAbout() {
        val downloadAbout = findViewById<TextView>(R.id.tv_download_about)
        downloadAbout.text = HtmlCompat.fromHtml(
            "<ul><li>Kualitas SD adalah kualias Standard Definition, memiliki ukuran video lebih kecil tetapi kualitas standar saja</li>" +
                    "<li>Kualitas HD adalah kualitas High-Definition, memiliki ukuran video lebih besar tetapi kualitas bagus dan jerih.</li>" +
                    "<li>Multi-Reso adalah Link luar yang akan mengarahkan kamu ke web browser dan bisa memilih resolusi custom, link ini juga support download manager seperti ADM</li>" +
                    "<li>Limited artinya kecepatan download dibatasi oleh Server, mengakibatkan kecepatan tidak optimal</li></ul>",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
    }

    /**
     * fb_video_id is a comma list: "111,222" gives SD 111 and HD 222, and any ids after the second
     * are ignored. A single id "111" keeps the whole string for SD and hides HD, and a missing
     * extra hides both buttons. A missing fb_page_id is sent as the text "null", since Kotlin's
     * toString on null returns that.
     */
    private fun downloadLimitedLink() {
        val btnDownloadSd = findViewById<MaterialButton>(R.id.btn_download_limited_sd)
        val btnDownloadHd = findViewById<MaterialButton>(R.id.btn_download_limited_hd)
        val listFbVideoId = intent.getStringExtra("fb_video_id")
        val pageId = intent.getStringExtra("fb_page_id")
        val fbVideoId = listFbVideoId?.split(",")
        var videoIdSd = listFbVideoId
        var videoIdHd = ""
        if (fbVideoId != null) {
            if (fbVideoId.size > 1) {
                videoIdSd = fbVideoId[0]
                videoIdHd = fbVideoId[1]
            } else {
                btnDownloadHd.visibility = View.GONE
            }
            btnDownloadSd.setOnClickListener { requestFbVideo(videoIdSd, pageId.toString()) }
            btnDownloadHd.setOnClickListener { requestFbVideo(videoIdHd, pageId.toString()) }
        } else {
            btnDownloadSd.visibility = View.GONE
            btnDownloadHd.visibility = View.GONE
        }
    }

    /**
     * isAdEnabled is read once, when the listener is set, so a later config change does not reach
     * this button until the activity is recreated. With ads disabled, or with the ad already shown
     * or never loaded, the click goes straight to the links.
     */
    private fun downloadAltLink() {
        val altLink = intent.getStringExtra("video_alt")
        val isAdEnabled = sessionManager.getConfigBoolean("ad_status_enable")
        if (altLink.isNullOrEmpty()) {
            btnMultiResolution.visibility = View.GONE
        } else {
            btnMultiResolution.setOnClickListener {
                if (isAdEnabled){
                    if (!isInterstitialShown && isInterstitialLoaded) {
                        showDialogWatchAds()
                    } else {
                        doDownloadAltLink(altLink)
                    }
                } else {
                    doDownloadAltLink(altLink)
                }
            }
        }
    }

    /**
     * The provider choice repeats initAds, so the ad shown is the one that was loaded.
     */
    private fun showDialogWatchAds(){
        val materialAlert = MaterialAlertDialogBuilder(this)
        materialAlert.setTitle(R.string.download_multi_resolution)
        materialAlert.setMessage(R.string.desc_watch_ads_to_download)
        materialAlert.setPositiveButton(R.string.watch_ads) { _, _ ->
            if (adProvider == "ironsource_mediation") {
                showIronSourceInterAd()
            } else {
                showUnityInterstitialAd()
            }
        }
        materialAlert.setNegativeButton(R.string.cancel, null)
        materialAlert.show()
    }

    private fun doDownloadAltLink(videoAlt: String) {
        val listVideoAlt = videoAlt.split(",")
        if (listVideoAlt.size > 1) {
            val serverNames = Array(listVideoAlt.size) { "" }
            listVideoAlt.forEachIndexed { index, url ->
                var serverName = ""
                try {
                    val videoUrl = URL(url)
                    serverName = videoUrl.host
                } catch (e: MalformedURLException) {
                    serverName = "Server ${index + 1}"
                }
                serverNames[index] = serverName
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Choose Servers")
            // which indexes listVideoAlt directly, because serverNames was filled in the same
            // order.
            builder.setItems(serverNames) { dialog, which ->
                launchExternalLink(listVideoAlt[which])
                dialog.dismiss() // Dismiss the dialog after clicking an item
            }
            builder.setNegativeButton("Cancel", null)
            val dialog = builder.create()
            dialog.show()
        } else {
            launchExternalLink(videoAlt)
        }
    }

    /**
     * Shows the loading bar, then calls the media endpoint with the "fb" source asynchronously;
     * Retrofit on Android delivers these callbacks on the main thread, so views can be touched
     * here.
     */
    private fun requestFbVideo(videoId: String?, pageId: String?) {
        setLoading(true)
        ApiClient(this).apiService().getEpisodeMedia("fb", videoId, pageId)
            .enqueue(object : Callback<EpisodeMediaResponse> {
                override fun onResponse(
                    call: Call<EpisodeMediaResponse>,
                    response: Response<EpisodeMediaResponse>
                ) {
                    // A non-success code or an empty body only hides the loader; the user gets no
                    // message, and only the response message is logged.
                    if (response.isSuccessful) {
                        response.body()?.let { data ->
                            downloadUrl = data.url
                            requestDownloadFile()
                        }
                    }
                    setLoading(false)
                    Log.d("Episode Response", response.message())
                }

                override fun onFailure(call: Call<EpisodeMediaResponse>, t: Throwable) {
                    setLoading(false)
                    Log.e("Error", t.message.toString())
                }
            })
    }

    /**
     * Trims the URL before parsing. Only a missing handler app is caught and shown as a toast.
     */
    private fun launchExternalLink(url: String) {
        try {
            val uri = Uri.parse(url.trim())
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Sorry, link not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * From Android Q, DownloadManager may write to the public Downloads folder without this
     * permission. On older versions WRITE_EXTERNAL_STORAGE is checked first, and a grant continues
     * into downloadFileData through requestPermissionLauncher.
     */
    private fun requestDownloadFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadFileData()
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                downloadFileData()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

    }

    /**
     * The file name is the title plus the URL's extension: title "Ep 1" with ".../video.mp4" gives
     * "Ep 1.mp4". getFileExtensionFromUrl returns an empty string when it finds no extension,
     * giving "Ep 1.", and a missing title extra is rendered as "null" by the template.
     */
    private fun downloadFileData() {
        if (downloadUrl.isNotEmpty()) {
            val movieName = intent.getStringExtra("movie_name")
            val title = intent.getStringExtra("title")
            val extension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
            val fileName = "$title.$extension"
            val materialAlert = MaterialAlertDialogBuilder(this)
            materialAlert.setTitle(R.string.download_with_limit)
            materialAlert.setMessage(getString(R.string.value_download_movie, title))
            materialAlert.setPositiveButton(R.string.download) { _, _ ->
                val downloadManager =
                    getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val uri = Uri.parse(downloadUrl)
                val request = DownloadManager.Request(uri)
                request.setTitle(title)
                request.setDescription("Downloading")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // From Q the file goes straight into Downloads; older versions nest it in a fixed
                // folder with a subfolder named after movie_name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName
                    )
                } else {
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "/DrakorID/${movieName}/$fileName"
                    )
                }
                // Only URLs containing this substring get a Basic Authorization header, built from
                // the video_auth_token config value as stored, with no encoding here.
                if (downloadUrl.contains("whatbox")) {
                    val authToken = sessionManager.getConfigString("video_auth_token")
                    request.addRequestHeader("Authorization", "Basic $authToken")
                }
                // The returned download id is not kept; progress and completion appear only in the
                // system notification that VISIBILITY_VISIBLE_NOTIFY_COMPLETED requests.
                downloadManager.enqueue(request)
                showDownloadStartedDialog()
                Toast.makeText(this, "Sedang Mengunduh...", Toast.LENGTH_LONG).show()
            }
            materialAlert.setNegativeButton(R.string.cancel, null)
            materialAlert.show()
        }
    }

    /**
     * The buttons are looked up on the dialog returned by show(), because the custom layout is
     * inflated only when the dialog is shown. If donation_url is not set, the support button does
     * nothing.
     */
    private fun showDownloadStartedDialog() {
        val donationUrl = sessionManager.getConfigString("donation_url")
        val materialAlert = MaterialAlertDialogBuilder(this)
        materialAlert.setView(R.layout.dialog_download_notification)
        val dialog = materialAlert.show()
        val btnDismiss = dialog.findViewById<MaterialButton>(R.id.btn_dialog_download_notification)
        val btnSupportUs =
            dialog.findViewById<MaterialButton>(R.id.btn_dialog_download_support_us)
        btnDismiss?.setOnClickListener { dialog.dismiss() }
        btnSupportUs?.setOnClickListener {
            donationUrl?.let {
                try {
                    val uri = Uri.parse(donationUrl.trim())
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Sorry, link not available", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Only toggles the loading row; it does not disable the buttons, so repeated clicks start
     * parallel requests.
     */
    private fun setLoading(isLoading: Boolean) {
        downloadLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }


    /**
     * When ads are enabled, a MAX banner is loaded in addition to the chosen provider's
     * interstitial and banner.
     */
    private fun initAds() {
        val isAdEnabled = sessionManager.getConfigBoolean("ad_status_enable")
        if (isAdEnabled) {
            if (adProvider == "ironsource_mediation") {
                loadIronSourceInterAd()
                loadIronSourceBannerAd()
            } else {
                loadUnityInterstitialAd()
                loadUnityBannerAd()
            }
            loadMaxBannerAd()
        }
    }

    /**
     * loadInterstitial is called before the listener is attached. The listener only updates the
     * two flags and the button label.
     */
    private fun loadIronSourceInterAd() {
        IronSource.loadInterstitial()
        IronSource.setLevelPlayInterstitialListener(object : LevelPlayInterstitialListener {
            override fun onAdReady(ad: AdInfo?) {
                isInterstitialLoaded = true
                Log.d("IS_INTER_AD", "Loaded")
            }

            override fun onAdLoadFailed(error: IronSourceError?) {
                isInterstitialLoaded = false
                Log.d("IS_INTER_AD", "Failed")
            }

            // Shown is set when the ad opens, not when it closes, and the relabelled button tells
            // the user that the next click downloads.
            override fun onAdOpened(ad: AdInfo?) {
                isInterstitialShown = true
                btnMultiResolution.setText(R.string.click_again_to_download)
            }

            override fun onAdShowSucceeded(ad: AdInfo?) {

            }

            // Resets shown so the next click offers the ad again while isInterstitialLoaded stays
            // true.
            override fun onAdShowFailed(error: IronSourceError?, ad: AdInfo?) {
                isInterstitialShown = false
            }

            override fun onAdClicked(ad: AdInfo?) {

            }

            override fun onAdClosed(ad: AdInfo?) {

            }
        })

    }

    /**
     * Does nothing when ironsource_interstitial_id is missing, and the dialog gives no feedback
     * then.
     */
    private fun showIronSourceInterAd() {
        val interAdUnitKey = sessionManager.getConfigString("ironsource_interstitial_id")
        interAdUnitKey?.let {
            IronSource.showInterstitial(interAdUnitKey)
        }
    }

    /**
     * Needs ironsource_banner_id. The new banner goes in at index 0 of its container, filling the
     * width and wrapping the height.
     */
    private fun loadIronSourceBannerAd() {
        val bannerAdUnitKey = sessionManager.getConfigString("ironsource_banner_id")
        bannerAdUnitKey?.let {
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val bannerLayout = findViewById<FrameLayout>(R.id.view_ironsource_ad_banner)
            // Replaces the banner that onCreate's initAds made
            ironSourceBanner?.let { IronSource.destroyBanner(it) }
            ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER)
            ironSourceBanner?.let {
                bannerLayout.addView(it, 0, layoutParams)
                IronSource.loadBanner(it)
                it.setLevelPlayBannerListener(IronSourceBannerListener("IS_AD_BANNER"))
            }
        }
    }

    /**
     * Initializes the SDK and requests the interstitial at once, without waiting for
     * onInitializationComplete; the false argument turns off test mode. Both the app id and the
     * interstitial id are required.
     */
    private fun loadUnityInterstitialAd() {
        val initListener = object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
            }

            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError?,
                message: String?
            ) {
            }
        }
        val loadListener = object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String?) {
                isInterstitialLoaded = true
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String?,
                error: UnityAds.UnityAdsLoadError?,
                message: String?
            ) {
                isInterstitialLoaded = false
            }
        }

        val gameId = sessionManager.getConfigString("unity_app_id")
        val interAdUnitId = sessionManager.getConfigString("unity_interstitial_id")
        if (gameId != null && interAdUnitId != null) {
            UnityAds.initialize(this, gameId, false, initListener)
            UnityAds.load(interAdUnitId, loadListener)
        }
    }

    /**
     * Shows only if ads are still enabled and the SDK reports it is initialized; otherwise the
     * dialog's button does nothing.
     */
    private fun showUnityInterstitialAd() {
        val isAdEnabled = sessionManager.getConfigBoolean("ad_status_enable")
        if (isAdEnabled && UnityAds.isInitialized()) {
            val showListener = object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    placementId: String?,
                    error: UnityAds.UnityAdsShowError?,
                    message: String?
                ) {
                    isInterstitialShown = false
                }

                override fun onUnityAdsShowStart(placementId: String?) {

                }

                override fun onUnityAdsShowClick(placementId: String?) {

                }

                override fun onUnityAdsShowComplete(
                    placementId: String?,
                    state: UnityAds.UnityAdsShowCompletionState?
                ) {
                    // Unlike the IronSource path, shown is set only when playback completes, so a
                    // show that fails or never finishes leaves the ad offer in place.
                    isInterstitialShown = true
                    btnMultiResolution.setText(R.string.click_again_to_download)
                }

            }
            val interAdUnitId = sessionManager.getConfigString("unity_interstitial_id")
            interAdUnitId?.let { UnityAds.show(this, interAdUnitId, UnityAdsShowOptions(), showListener) }
        }
    }

    /**
     * Builds a 320 by 50 banner when both the app id and the banner id exist. Its container
     * becomes visible only after onBannerLoaded; nothing hides it on failure.
     */
    private fun loadUnityBannerAd(){
        val gameId = sessionManager.getConfigString("unity_app_id")
        val bannerAdUnitId = sessionManager.getConfigString("unity_banner_id")
        val bannerLayout = findViewById<RelativeLayout>(R.id.view_unity_ad_banner)
        val initListener = object  : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {

            }

            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError?,
                message: String?
            ) {

            }

        }
        val unityBannerListener = object : BannerView.Listener() {
            override fun onBannerLoaded(bannerAdView: BannerView?) {
                bannerLayout.visibility = View.VISIBLE
            }
        }
        if (gameId != null && bannerAdUnitId != null) {
            UnityAds.initialize(this, gameId, false, initListener)
            unityBanner = BannerView(this, bannerAdUnitId, UnityBannerSize(320, 50))
            unityBanner?.let {
                it.setListener(unityBannerListener)
                it.load()
                bannerLayout.addView(it)
            }
        }

    }

    /**
     * Runs with either provider when ads are enabled and max_banner_id exists. The container is
     * shown on load and hidden on load failure, and maxBannerAd keeps the view so onDestroy can
     * release it.
     */
    private fun loadMaxBannerAd() {
        val bannerAdUnitId = sessionManager.getConfigString("max_banner_id")
        bannerAdUnitId?.let {
            val bannerLayout = findViewById<FrameLayout>(R.id.view_max_ad_banner)
            val bannerView = MaxAdView(it, this)
            maxBannerAd = bannerView
            bannerView.setListener(object : MaxAdViewAdListener {
                override fun onAdExpanded(ad: MaxAd) {

                }

                override fun onAdCollapsed(ad: MaxAd) {

                }

                override fun onAdLoaded(ad: MaxAd) {
                    bannerLayout.visibility = View.VISIBLE
                }

                override fun onAdDisplayed(ad: MaxAd) {

                }

                override fun onAdHidden(ad: MaxAd) {

                }

                override fun onAdClicked(ad: MaxAd) {

                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    bannerLayout.visibility = View.GONE
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

                }

            })
            bannerLayout.addView(bannerView)
            bannerView.loadAd()
        }
    }

}
