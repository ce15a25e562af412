/*
 * Plays one video from a URL passed in the launching intent, full screen, and records how far the
 * viewer got. onCreate reads the title, URL and start position, builds an ExoPlayer whose HTTP
 * data sources can carry a basic-auth header from SessionManager config, and starts playback at
 * the saved position. Whenever playback stops, and again on pause and destroy, saveLastPosition
 * writes the episode's position and time to the Room history table on the activity's coroutine
 * scope. Banner ads from IronSource or Unity, plus AppLovin MAX, are chosen by config flags in
 * initAds, and the IronSource banner is destroyed on pause and rebuilt on resume.
 */
package com.example.streamingapp

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.example.streamingapp.db.AppDatabase
import com.example.streamingapp.db.HistoryEntity
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.setWindowTransparent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    /**
     * onDestroy cancels this scope after launching the last save and before releasing the player.
     */
    private val coroutineScope = PlayerActivityCoroutineScope()

    // Player
    private var exoPlayer: ExoPlayer? = null
    /**
     * Both views are looked up in onCreate right after setContentView, and reading a lateinit
     * property before that throws.
     */
    private lateinit var exoPlayerView: StyledPlayerView
    private lateinit var exoPlayerTitle: TextView

    // Ads
    private var ironSourceBanner: IronSourceBannerLayout? = null
    /**
     * Each banner field stays null until its load method runs, and onDestroy destroys whichever
     * ones are set.
     */
    private var unityBanner: BannerView? = null
    private var maxBannerAd: MaxAdView? = null

    /**
     * Assigned in onCreate before initAds runs, because the ad loaders, onResume and
     * saveLastPosition all read them.
     */
    private lateinit var appDatabase: AppDatabase
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.setWindowTransparent()
        setFullscreen()

        exoPlayerView = findViewById(R.id.exo_player_view)
        exoPlayerTitle = findViewById(R.id.exo_player_title)
        sessionManager = SessionManager(this)
        appDatabase = AppDatabase.getInstance(this)

        // A missing title leaves the title view empty, a missing url skips the player entirely
        // while ads still load, and a missing last_position defaults to 0.
        val videoTitle = intent.getStringExtra("title")
        val videoUrl = intent.getStringExtra("url")
        val fromPosition = intent.getLongExtra("last_position", 0)

        exoPlayerTitle.text = videoTitle

        if (videoUrl != null) {

            val basicAuthToken = sessionManager.getConfigString("video_auth_token")

            // Cross-protocol redirects let an http URL hand off to https or the reverse, which the
            // default factory refuses.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)

            // Adds basic auth only for URLs that contain "whatbox"
            val mediaSourceFactory = DataSource.Factory {
                val dataSource = dataSourceFactory.createDataSource()
                // The test looks at the launch URL captured once here, not at each request's URL,
                // so when it matches, every data source the player creates gets the same
                // Authorization header.
                if (videoUrl.contains("whatbox")) {
                    dataSource.setRequestProperty(
                        "Authorization",
                        "Basic $basicAuthToken"
                    )
                }
                dataSource
            }

            // Wrapping the custom factory in DefaultMediaSourceFactory keeps choosing the media
            // source type from the URI while routing every load through the header-adding data
            // sources.
            exoPlayer = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(this)
                    .setDataSourceFactory(mediaSourceFactory)
                ).build()

            val mediaItem = MediaItem.fromUri(videoUrl)

            exoPlayerView.player = exoPlayer
            // Controls stay hidden until the viewer taps, instead of appearing by themselves when
            // playback starts or stops.
            exoPlayerView.controllerAutoShow = false
            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.prepare()
            exoPlayer?.playWhenReady = true
            // A position of 0 plays from the start, while for example last_position 90000 starts
            // playback 90 seconds in, since seekTo takes milliseconds.
            if(fromPosition > 0){
                exoPlayer?.seekTo(fromPosition)
            }

            // Listen to the button fullscreen
            exoPlayerView.setFullscreenButtonClickListener{ isFullScreen ->
                if(isFullScreen){
                    Toast.makeText(this, "Fullscreen", Toast.LENGTH_SHORT).show()
                    // Landscape is forced while full screen, and UNSPECIFIED on exit hands
                    // orientation back to the system.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }else{
                    Toast.makeText(this, "Exit Fullscreen", Toast.LENGTH_SHORT).show()
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }

            // When exoplayer change his state
            exoPlayer?.addListener(object : Player.Listener{
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    // Save last position when playback stops
                    if(!isPlaying){
                        // isPlaying turns false on pause, buffering, end of media and errors
                        // alike, so each of these saves the position.
                        saveLastPosition()
                    }
                }
            })
        }
        // Configure ads
        initAds()
    }

    /**
     * Hides the status and navigation bars, through the insets controller on API 30 and later and
     * through the deprecated visibility flags below that, which this annotation silences.
     */
    @Suppress("DEPRECATION")
    private fun setFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                // An edge swipe shows the bars briefly, and they hide again on their own.
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // IMMERSIVE stops an ordinary touch from bringing the navigation bar back, so only an
            // edge swipe reveals the bars.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE // Don't resize when These bars are shown
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                )
        }
    }

    /**
     * Nothing is saved when the episode_id extra is missing (0), when there is no player, or at
     * position 0. For example, episode 42 stopped at 90000 ms stores id 42, lastPosition 90000 and
     * the current wall-clock time in milliseconds.
     */
    private fun saveLastPosition(){
        // Send to room the last position for active record
        val currentEpisode = intent.getIntExtra("episode_id", 0)
        val currentPosition = exoPlayer?.currentPosition
        val lastTime = System.currentTimeMillis()
        if(currentPosition != null && currentPosition > 0 && currentEpisode != 0){
            val lastHistory = HistoryEntity(
                id           = currentEpisode,
                lastPosition = currentPosition,
                lastTime     = lastTime
            )
            coroutineScope.launch {
                appDatabase.historyDao().insertHistory(lastHistory)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback stops while the activity is hidden, and the player listener may also save once
        // isPlaying turns false.
        exoPlayer?.playWhenReady = false
        if(exoPlayer != null) saveLastPosition()
        // The IronSource banner is destroyed on every pause, and onResume builds a new one when
        // IronSource is the active provider.
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The final save is launched before release, while the player can still report its
        // position.
        if(exoPlayer != null) saveLastPosition()
        coroutineScope.cancel()
        exoPlayer?.release()
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
        unityBanner?.destroy()
        maxBannerAd?.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Reload the IronSource banner on resume
        val isAdEnabled = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")
        // This is the same condition initAds checks, and onResume always follows onCreate, so on
        // first start the banner initAds created is replaced here right away.
        if(isAdEnabled && adProvider == "ironsource_mediation") {
            loadIronSourceBannerAd()
        }
    }

    private fun initAds() {
        val enableAd = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")
        if(enableAd){
            // Any other provider value, including a missing one, falls back to Unity, and the MAX
            // banner loads alongside whichever was chosen.
            if(adProvider == "ironsource_mediation"){
                loadIronSourceBannerAd()
            }else{
                loadUnityBannerAd()
            }
            loadMaxBannerAd()
        }
    }

    private fun loadIronSourceBannerAd(){
        val bannerId = sessionManager.getConfigString("ironsource_banner_id")
        // Without a configured banner id, nothing changes and any earlier banner is left in place.
        if(bannerId != null){
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val bannerContainer = findViewById<FrameLayout>(R.id.view_ironsource_ad_banner)

            // Replaces the banner that onCreate's initAds made
            ironSourceBanner?.let { IronSource.destroyBanner(it) }
            ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER)
            ironSourceBanner?.let { isb ->
                bannerContainer.addView(isb, 0, layoutParams)
                IronSource.loadBanner(isb)
                isb.levelPlayBannerListener = IronSourceBannerListener("IS_AD_BANNER")
            }
        }
    }

    private fun loadUnityBannerAd(){
        val appId = sessionManager.getConfigString("unity_app_id")
        val bannerId = sessionManager.getConfigString("unity_banner_id")
        val bannerContainer = findViewById<RelativeLayout>(R.id.view_unity_ad_banner)

        // The initialization outcome is ignored, and the banner load below goes ahead either way.
        val listener = object : IUnityAdsInitializationListener{
            override fun onInitializationComplete() {}
            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError?,
                message: String?
            ) {}
        }

        val unityListener = object : BannerView.Listener(){
            override fun onBannerLoaded(bannerAdView: BannerView?) {
                // The container becomes visible only once a banner has actually loaded.
                bannerContainer.visibility = RelativeLayout.VISIBLE
            }
        }

        if(appId != null && bannerId != null){
            // Both ids must be configured, and UnityAds is initialized with test mode off on every
            // call.
            UnityAds.initialize(this,appId,false,listener)
            // 320 by 50 is the standard banner size.
            val bannerAd = BannerView(this,bannerId, UnityBannerSize(320,50))
            unityBanner = bannerAd
            bannerAd.listener = unityListener
            bannerAd.load()
            bannerContainer.addView(bannerAd)
        }

    }

    private fun loadMaxBannerAd(){
        val bannerId = sessionManager.getConfigString("max_banner_id")
        if(bannerId != null){
            val bannerContainer = findViewById<FrameLayout>(R.id.view_max_ad_banner)
            val adview = MaxAdView(bannerId, this)
            maxBannerAd = adview
            // The container shows on load and is set to GONE on failure, so a failed banner takes
            // no space.
            adview.setListener(object : MaxAdViewAdListener{
                override fun onAdLoaded(ad: MaxAd) {
                    bannerContainer.visibility = FrameLayout.VISIBLE
                }

                override fun onAdDisplayed(ad: MaxAd) {}
                override fun onAdHidden(ad: MaxAd) {}
                override fun onAdClicked(ad: MaxAd) {}
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    bannerContainer.visibility = FrameLayout.GONE
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                override fun onAdExpanded(ad: MaxAd) {}
                override fun onAdCollapsed(ad: MaxAd) {}

            })
            bannerContainer.addView(adview)
            adview.loadAd()
        }

    }

}
