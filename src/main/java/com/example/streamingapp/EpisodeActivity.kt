/*
 * Shows one episode of a movie. It reads the movie image, title and episode id from the launching
 * intent, fetches the episode detail with Retrofit, and fills the title, the previous and next
 * links, a horizontal list of suggested movies, and the play, share and download buttons. Previous
 * and next reload this same screen in place through requestDataApi, so currentEpisodeId and the
 * cached title fields are rewritten after each successful load. Playback either opens
 * PlayerActivity directly or goes through server-choice dialogs, and the resume position comes
 * from the local Room history. Interstitials from IronSource or Unity Ads share one counter that
 * paces the non-forced shows, next to an AppLovin MAX banner and interstitial.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import coil.Coil
import coil.request.ImageRequest

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.example.streamingapp.adapters.MovieSmallAdapter
import com.example.streamingapp.db.AppDatabase
import com.example.streamingapp.models.Episode
import com.example.streamingapp.models.Movie
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.BasicResponse
import com.example.streamingapp.networks.responses.EpisodeDetailResponse
import com.example.streamingapp.networks.responses.EpisodeMediaResponse
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.launchMovieDetailActivity
import com.example.streamingapp.utils.millisToStringTime
import com.example.streamingapp.utils.setWindowTransparent
import com.google.android.material.button.MaterialButton
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * UI references, ad objects and per-episode state live in fields, because the click handlers read
 * them when tapped, not when the handler is set.
 */
class EpisodeActivity : AppCompatActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var recyclerRecommend: RecyclerView
    private lateinit var swipeEpisode: SwipeRefreshLayout
    private lateinit var pbEpisodePlay: ProgressBar
    private lateinit var ivEpisodePlay: ImageView
    private lateinit var tvEpisodeTitle: TextView
    private lateinit var tvEpisodeNext: TextView
    private lateinit var tvEpisodePrev: TextView
    private lateinit var appDatabase: AppDatabase

    /**
     * Holds the "ad_provider" value set in onCreate. Any value other than "ironsource_mediation"
     * sends banners and interstitials to Unity Ads.
     */
    private var adProvider: String = ""
    /**
     * Set only when both Unity ids are configured, so onDestroy's safe call skips it otherwise.
     */
    private var unityBanner: BannerView? = null
    private var ironSourceBanner: IronSourceBannerLayout? = null
    /**
     * Checked by showUnityInterstitialAd before it shows anything. The Unity load listener sets
     * it, a completed show clears it, and the IronSource interstitial listener also writes it.
     */
    private var isUnityInterstitialReady: Boolean = false
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private var maxBannerAd: MaxAdView? = null

    private var movieName: String? = ""
    private var episodeName: String = ""
    private var episodeTitle: String = ""
    /**
     * A value of 0 means no episode id was passed, and setDataViews and onResume then skip the
     * detail and history lookups. After each successful load it holds the id the server returned.
     * The refresh listener, onResume and the player intent all reuse that id.
     */
    private var currentEpisodeId: Int = 0
    /**
     * Counts the non-forced interstitial chances since the last non-forced show. It starts at 1,
     * so with an interval of 3 the calls at 1 and 2 only increment it and the third call shows an
     * ad.
     */
    private var interstitialCounter = 1
    /**
     * The resume position handed to PlayerActivity. setEpisodeData sets it to 0 and
     * getWatchLocalHistory overwrites it when a saved position above 0 exists.
     */
    private var episodeLastPosition: Long? = null

    /**
     * A scope owned by the activity that runs Room reads on the IO dispatcher. onDestroy cancels
     * its Job, so history lookups still running stop with the screen.
     */
    private val coroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext = Dispatchers.IO + Job()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode)
        window.setWindowTransparent()

        // view initialize
        recyclerRecommend = findViewById(R.id.rv_episode_recommendation)
        swipeEpisode = findViewById(R.id.swipe_refresh_episode)
        pbEpisodePlay = findViewById(R.id.pb_episode_play)
        tvEpisodeTitle = findViewById(R.id.iv_episode_title)

        tvEpisodeNext = findViewById(R.id.tv_episode_next)
        tvEpisodePrev = findViewById(R.id.tv_episode_prev)
        ivEpisodePlay = findViewById(R.id.iv_episode_play)

        // initialize room database
        appDatabase = AppDatabase.getInstance(this)

        // initialize session manager
        sessionManager = SessionManager(this)
        // The value is read once here and used by every later click handler; onResume reads its
        // own local copy.
        adProvider = sessionManager.getConfigString("ad_provider")
            ?: "ironsource_mediation"

        // get the extra data from intent and set to view
        setDataViews()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the history on every return to the foreground, so the continue-watching label
        // shows whatever the history table holds at that moment.
        if (currentEpisodeId > 0) {
            getWatchLocalHistory(currentEpisodeId)
        }

        val adsIsEnable = sessionManager.getConfigBoolean("ad_status_enable")
        // The same default as onCreate, so a missing "ad_provider" reloads the IronSource banner.
        val adProvider = sessionManager.getConfigString("ad_provider") ?: "ironsource_mediation"

        // Only the IronSource banner is rebuilt here, because onPause destroys it. The Unity and
        // MAX banners are not touched on pause.
        if (adsIsEnable && adProvider == "ironsource_mediation") {
            loadIronSourceBannerAd()
        }
    }

    /**
     * Releases the four ad objects and cancels the IO scope. The safe calls skip any ad that was
     * never created because its config id was missing.
     */
    override fun onDestroy() {
        super.onDestroy()
        maxInterstitialAd?.destroy()
        maxBannerAd?.destroy()
        ironSourceBanner?.let {
            IronSource.destroyBanner(ironSourceBanner)
        }
        unityBanner?.destroy()
        coroutineScope.cancel()
    }

    /**
     * The IronSource banner is torn down each time the screen leaves the foreground, and onResume
     * builds a new one.
     */
    override fun onPause() {
        super.onPause()
        ironSourceBanner?.let {
            IronSource.destroyBanner(ironSourceBanner)
        }
    }

    /**
     * Loading is switched on before the id check. With an id of 0, no request is made and the
     * spinner and refresh indicator stay on.
     */
    private fun setDataViews() {
        // initialize view
        val ivThumbnail: ImageView = findViewById(R.id.iv_episode_image)
        val tvTitle: TextView = findViewById(R.id.tv_episode_movie_name)
        val imgBackBtn: ImageView = findViewById(R.id.iv_episode_back)
        val mbAllEpisode: MaterialButton = findViewById(R.id.btn_episode_all)

        // Getting Extra data from sending intent
        val movieThumbnail = intent.getStringExtra("movie_image")
        movieName = intent.getStringExtra("movie_title")
        currentEpisodeId = intent.getIntExtra("episode_id", 0)

        // put data to views
        Coil.imageLoader(ivThumbnail.context).enqueue(
            ImageRequest.Builder(ivThumbnail.context).data(movieThumbnail).target(ivThumbnail).build()
        )
        tvTitle.text = movieName

        // to back button
        imgBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // Both buttons only navigate back to the screen that launched this one.
        mbAllEpisode.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // request episode detail when an episode id was passed
        setLoading(true)
        if (currentEpisodeId > 0) {
            requestDataApi(currentEpisodeId)
        }

        // Refresh Callback
        swipeEpisode.setOnRefreshListener {
            // Refresh reloads the current episode. After previous or next navigation, that is the
            // last successfully loaded id, not the id from the intent.
            requestDataApi(currentEpisodeId)
        }

        // initialize ads when view ready
        initAds()
    }

    /**
     * Loading stays on when the body is empty. A successful, non-null response reaches
     * setEpisodeData, which clears it; a failed call clears it and says so.
     */
    private fun requestDataApi(episodeId: Int) {
        setLoading(true)

        // A new ApiClient is built for each call, just as in playFbVideoApi and
        // postWatchEpisodeHistory.
        val apiClient = ApiClient(this)
        val apiService = apiClient.apiService()
        val call: Call<EpisodeDetailResponse> = apiService.getEpisodeDetail(episodeId)

        call.enqueue(object : Callback<EpisodeDetailResponse> {
            override fun onResponse(
                call: Call<EpisodeDetailResponse>,
                response: Response<EpisodeDetailResponse>
            ) {
                if (response.isSuccessful) {
                    val episodeDetailResponse = response.body()
                    if (episodeDetailResponse != null) {
                        // The id is taken from the response rather than the argument, so previous
                        // and next navigation also updates the id used by refresh, onResume and
                        // the player intent.
                        currentEpisodeId = episodeDetailResponse.episode.id
                        setEpisodeData(episodeDetailResponse)
                    }
                }
            }

            override fun onFailure(call: Call<EpisodeDetailResponse>, t: Throwable) {
                setLoading(false)
                Toast.makeText(this@EpisodeActivity, R.string.desc_something_error, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Rebinds the whole screen for one response. Each click listener is replaced so it captures
     * this episodeData, and setOnClickListener overwrites the previous episode's handlers rather
     * than adding more.
     */
    private fun setEpisodeData(episodeData: EpisodeDetailResponse) {
        setLoading(false)

        episodeName = episodeData.episode.name
        tvEpisodeTitle.text = episodeName
        episodeTitle = "$movieName - $episodeName"
        // Reset before the history lookup at the end of this method. An episode with no saved
        // progress then starts at 0, not at the previous episode's position.
        episodeLastPosition = 0

        // Hidden when the server sends no neighbour. The let in the click handler below guards the
        // same null case.
        tvEpisodeNext.visibility = if (episodeData.next_episode != null) View.VISIBLE else View.GONE
        episodeData.next_episode?.let {
            tvEpisodeNext.text = it.name
        }

        tvEpisodePrev.visibility = if (episodeData.prev_episode != null) View.VISIBLE else View.GONE
        episodeData.prev_episode?.let {
            tvEpisodePrev.text = it.name
        }

        // initiate adapter and recyclerView
        val movieRecommendAdapter = MovieSmallAdapter(this, episodeData.suggested)
        recyclerRecommend.apply {
            layoutManager = LinearLayoutManager(this@EpisodeActivity, RecyclerView.HORIZONTAL, false)
            adapter = movieRecommendAdapter
        }

        movieRecommendAdapter.setOnItemClick(object : MovieSmallAdapter.OnItemClickListener {
            override fun onMovieSmallClick(movie: Movie) {
                launchMovieDetailActivity(this@EpisodeActivity, movie)
            }

        })

        // set event on episode play button click
        ivEpisodePlay.setOnClickListener { playMovieEpisode(episodeData.episode) }

        // set event on option button
        setOptionButton(episodeData.episode)

        // set event on prev button
        tvEpisodePrev.setOnClickListener {
            // The neighbour loads in place and counts as a non-forced interstitial chance. An ad
            // appears only when the shared counter has reached the configured interval.
            episodeData.prev_episode?.let {
                requestDataApi(it.id)

                if (adProvider == "ironsource_mediation") {
                    showIronSourceInterAd(false)
                } else showUnityInterstitialAd(false)
            }
        }

        // set event on next button
        tvEpisodeNext.setOnClickListener {
            episodeData.next_episode?.let {
                // Mirrors the previous-episode handler: the next episode loads in place and takes
                // one non-forced interstitial chance.
                requestDataApi(it.id)
                if (adProvider == "ironsource_mediation") {
                    showIronSourceInterAd(false)
                } else showUnityInterstitialAd(false)
            }
        }

        // hit post watch episode history
        postWatchEpisodeHistory(episodeData.episode.id)

        // get local watch history
        getWatchLocalHistory(episodeData.episode.id)
    }

    /**
     * Chooses the playback route from episode.type. "URL" goes straight to the player, "FACEBOOK"
     * opens a server-choice dialog, and any other type makes the tap do nothing.
     */
    private fun playMovieEpisode(episode: Episode) {
        val type = episode.type
        val urlVideo = episode.video_url
        val fbVideoId = episode.fb_video_id
        val fbPageId = episode.facebook_page_id

        if (type == "FACEBOOK") {
            // The first comma-separated id is bound to the HD button and the second to the SD
            // button. For example, "111,222" gives ["111", "222"], while "111" gives one element,
            // which hides the SD button so listId[1] is never read.
            val listId = fbVideoId.split(",")

            // Create the alert dialog
            val alertDialog = AlertDialog.Builder(this).create()
            val inflater = layoutInflater

            // Inflate the layout for the dialog box
            val dialogView = inflater.inflate(R.layout.dialog_select_video, null)

            // Find the dialog views
            val btnServer1Hd: MaterialButton = dialogView.findViewById(R.id.select_video_s1_hd)
            val btnServer1Sd: MaterialButton = dialogView.findViewById(R.id.select_video_s1_sd)
            val btnServer2: MaterialButton = dialogView.findViewById(R.id.select_video_s2)
            val s2Label: TextView = dialogView.findViewById(R.id.select_video_s2_label)
            val imgClose: ImageButton = dialogView.findViewById(R.id.select_video_close)
            val btnAlternative: MaterialButton = dialogView.findViewById(R.id.select_video_alt)

            alertDialog.setView(dialogView)
            // Visibility is changed after show(), on the same inflated views the dialog displays.
            alertDialog.show()

            if (listId.size < 2) {
                btnServer1Sd.visibility = View.GONE
            }
            // Server 2 plays video_url directly, so it is hidden when that URL contains
            // "facebook", leaving only the id-based buttons and the alternative.
            if (urlVideo.contains("facebook")) {
                s2Label.visibility = View.GONE
                btnServer2.visibility = View.GONE
            }
            // With an empty video_url_alt, the alternative route has nothing to open.
            if (episode.video_url_alt.isEmpty()) {
                btnAlternative.visibility = View.GONE
            }

            btnServer1Hd.setOnClickListener {
                playFbVideoApi(listId[0], fbPageId)
                alertDialog.dismiss()
            }

            btnServer1Sd.setOnClickListener {
                playFbVideoApi(listId[1], fbPageId)
                alertDialog.dismiss()
            }

            btnServer2.setOnClickListener {
                launchPlayerActivity(urlVideo)
                alertDialog.dismiss()
            }

            imgClose.setOnClickListener {
                alertDialog.dismiss()
            }

            btnAlternative.setOnClickListener {
                showAlternativeDialog(episode)
                alertDialog.dismiss()
            }

        } else if (type == "URL") {
            launchPlayerActivity(urlVideo)
        }
    }

    /**
     * video_url_alt is a comma-separated list. With two or more entries, the user picks one by a
     * generated label: "u1,u2,u3" gives "Server 1" to "Server 3", and picking "Server 2" opens u2.
     * With one entry, the whole string opens directly.
     */
    private fun showAlternativeDialog(episode: Episode) {
        val altServers = episode.video_url_alt.split(",")

        if (altServers.size > 1) {
            val servers = altServers.mapIndexed { index, _ -> "Server ${index + 1}" }
            val builder = AlertDialog.Builder(this)

            builder.setTitle("Choose Servers Alternative")
            builder.setItems(servers.toTypedArray()) { dialog, index ->
                launchPlayerWebviewActivity(altServers[index])
                dialog.dismiss()
            }
            builder.setNegativeButton("Cancel", null)
            builder.show()
        } else {
            // The web-view route goes through launchPlayerWebviewActivity, so no resume position
            // or interstitial goes with it.
            launchPlayerWebviewActivity(episode.video_url_alt)
        }
    }

    /**
     * Resolves a playable URL through the "fb" media endpoint, then opens the player. Loading is
     * cleared after any HTTP response, and after a transport failure, which is also shown.
     */
    private fun playFbVideoApi(videoId: String, pageId: String) {
        setLoading(true)

        val apiClient = ApiClient(this)
        val apiService = apiClient.apiService()
        // Both server-1 buttons call here with their own id; the page id is the same for both.
        val call: Call<EpisodeMediaResponse> = apiService.getEpisodeMedia("fb", videoId, pageId)

        call.enqueue(object : Callback<EpisodeMediaResponse> {
            override fun onResponse(
                call: Call<EpisodeMediaResponse>,
                response: Response<EpisodeMediaResponse>
            ) {
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        Toast.makeText(this@EpisodeActivity, "Playing video", Toast.LENGTH_LONG).show()
                        // The resolved URL goes through launchPlayerActivity, so this route also
                        // carries the resume position and requests a forced interstitial.
                        launchPlayerActivity(responseBody.url)
                    }
                }
                // Runs for every HTTP response, including error codes and empty bodies. Those end
                // with only the log line and no toast.
                setLoading(false)
                Log.d("Episode Response", response.message())
            }

            override fun onFailure(call: Call<EpisodeMediaResponse>, t: Throwable) {
                Log.e("Error", t.message.toString())
                setLoading(false)
                Toast.makeText(this@EpisodeActivity, R.string.desc_something_error, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Sets up share and download for one episode. The handlers read episodeTitle and movieName
     * from the fields when tapped, while the type and source fields come from the captured
     * episode.
     */
    private fun setOptionButton(episode: Episode) {
        val btnDownload: MaterialButton = findViewById(R.id.btn_episode_download)
        val btnShare: MaterialButton = findViewById(R.id.btn_episode_share)

        btnShare.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // The share text is a string resource formatted with the episode title and the
                // app's package name.
                putExtra(
                    Intent.EXTRA_TEXT,
                    resources.getString(
                        R.string.value_share_episode,
                        episodeTitle,
                        "com.example.streamingapp"
                    )
                )
                type = "text/plain"
            }

            startActivity(Intent.createChooser(sendIntent, null))
        }

        btnDownload.setOnClickListener {
            // Passes every source field of the episode, for both the "FACEBOOK" and "URL" types,
            // together with the display title and movie name.
            val downloadIntent = Intent(this, DownloadActivity::class.java).apply {
                putExtra("title", episodeTitle)
                putExtra("type", episode.type)
                putExtra("movie_name", movieName)
                putExtra("fb_video_id", episode.fb_video_id)
                putExtra("fb_page_id", episode.facebook_page_id)
                putExtra("video_alt", episode.video_url_alt)
                putExtra("video_url", episode.video_url)
            }
            startActivity(downloadIntent)
            // The MAX interstitial appears over the download screen only if the ad loaded in
            // initAds is ready. Otherwise the tap just opens DownloadActivity.
            showMaxInterstitialAd()
        }
    }

    private fun postWatchEpisodeHistory(episodeId: Int) {
        val apiClient = ApiClient(this)
        val apiService = apiClient.apiService()
        val call: Call<BasicResponse> = apiService.postAddHistory(episodeId)
        call.enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Looks up the saved position on the IO scope, then switches to Main to show or hide the
     * continue-watching label. When there is no row or the position is 0, the label is hidden and
     * episodeLastPosition keeps its current value, which setEpisodeData has just set to 0.
     */
    private fun getWatchLocalHistory(episodeId: Int) {
        // Resolved on the calling main thread before the coroutine starts.
        val tvContinue: TextView = findViewById(R.id.tv_episode_continue_watch)

        coroutineScope.launch {
            val history = appDatabase.historyDao().getByEpisodeId(episodeId)

            if (history != null && history.lastPosition > 0) {
                val continueWatchingText = millisToStringTime(history.lastPosition)
                val continueWatchingValue = getString(R.string.value_continue_watching, continueWatchingText)
                // Stored for the next launchPlayerActivity call, which reads it when the player is
                // started.
                episodeLastPosition = history.lastPosition

                // views may only be touched on the main thread
                GlobalScope.launch(Dispatchers.Main) {
                    tvContinue.visibility = View.VISIBLE
                    tvContinue.text = continueWatchingValue
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) { tvContinue.visibility = View.GONE }
            }

            Log.d("History data", history.toString())
        }
    }
    /**
     * The only route into PlayerActivity. The title, episode id and resume position come from the
     * fields, so they match the latest detail load and history read. Every launch requests a
     * forced interstitial, which skips the counter check and leaves the counter unchanged.
     */
    private fun launchPlayerActivity(url: String) {
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("title", episodeTitle)
        intent.putExtra("url", url)
        intent.putExtra("episode_id", currentEpisodeId)
        intent.putExtra("last_position", episodeLastPosition)

        startActivity(intent)

        if (adProvider == "ironsource_mediation") {
            showIronSourceInterAd(true)
        } else {
            showUnityInterstitialAd(true)
        }
    }

    /**
     * The web-view player gets only the title and the URL.
     */
    private fun launchPlayerWebviewActivity(url: String) {
        val intent = Intent(this, PlayerWebviewActivity::class.java)
        intent.putExtra("title", episodeTitle)
        intent.putExtra("url", url)

        startActivity(intent)
    }

    /**
     * Swaps the play button for the progress bar and mirrors the state on the pull-to-refresh
     * indicator, so the play button can't be tapped while loading is on.
     */
    private fun setLoading(value: Boolean) {
        this.ivEpisodePlay.visibility = if (value) View.GONE else View.VISIBLE
        this.pbEpisodePlay.visibility = if (value) View.VISIBLE else View.GONE
        swipeEpisode.isRefreshing = value
    }

    // ads feature section
    private fun initAds() {
        // Runs once from setDataViews. adProvider picks the IronSource or Unity pair, and the MAX
        // banner and interstitial load in both cases. With ads disabled, none of these ad objects
        // is created.
        val isAdsEnable = sessionManager.getConfigBoolean("ad_status_enable")

        if (isAdsEnable) {
            if (adProvider == "ironsource_mediation") {
                loadIronSourceBannerAd()
                loadIronSourceInterAd()
            } else {
                loadUnityInterstitialAd()
                loadUnityBannerAd()
            }

            loadMaxBannerAd()
            loadMaxInterstitialAd()
        }
    }

    /**
     * Called from initAds and again from onAdClosed after each shown IronSource interstitial.
     */
    private fun loadIronSourceInterAd() {
        IronSource.loadInterstitial()

    }

    /**
     * Nothing happens, not even counting, when "ironsource_interstitial_id" is missing. The
     * counter resets in onAdOpened rather than here. If the counter is at the interval and the ad
     * never opens, it stays there, so the next non-forced call tries again.
     */
    private fun showIronSourceInterAd(force: Boolean) {
        val interstitialId = sessionManager.getConfigString("ironsource_interstitial_id")
        val interstitialInterval = sessionManager.getAdsInterstitialInterval()

        if (interstitialId != null) {
            val shouldShowInterstitial = interstitialCounter == interstitialInterval || force

            if (shouldShowInterstitial) {
                IronSource.showInterstitial(interstitialId)
                // A new listener replaces the previous one on every show, so onAdOpened sees the
                // force flag of the latest call.
                IronSource.setLevelPlayInterstitialListener(object : LevelPlayInterstitialListener {
                    override fun onAdReady(ad: AdInfo?) {
                        isUnityInterstitialReady = true
                    }

                    override fun onAdLoadFailed(error: IronSourceError?) {
                        isUnityInterstitialReady = false
                    }

                    override fun onAdOpened(ad: AdInfo?) {
                        // Forced shows from the player launch leave the non-forced pacing as it
                        // was.
                        if (!force) interstitialCounter = 1
                    }

                    override fun onAdShowSucceeded(ad: AdInfo?) {}

                    override fun onAdShowFailed(error: IronSourceError?, ad: AdInfo?) {}

                    // The next interstitial loads once this one is closed.
                    override fun onAdClosed(ad: AdInfo?) { loadIronSourceInterAd() }

                    override fun onAdClicked(ad: AdInfo?) {}

                })
            } else {
                interstitialCounter++
            }
        }
    }

    /**
     * Called from initAds and from every onResume while IronSource ads are on, so the first start
     * reaches it twice. A missing "ironsource_banner_id" skips it entirely.
     */
    private fun loadIronSourceBannerAd() {
        val bannerId = sessionManager.getConfigString("ironsource_banner_id")

        if (bannerId != null) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val containerView: FrameLayout = findViewById(R.id.view_ironsource_ad_banner)

            // Create ironSource Banner, in place of one that onCreate's initAds made
            ironSourceBanner?.let { IronSource.destroyBanner(it) }
            ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER)
            ironSourceBanner?.let {
                // Inserted at index 0 with full width and wrap-content height, then its load is
                // requested.
                containerView.addView(it, 0, params)
                IronSource.loadBanner(it)
                val tag = "IS_AD_BANNER"
                it.setLevelPlayBannerListener(object : LevelPlayBannerListener {
                    override fun onAdLoaded(adInfo: AdInfo?) {
                        Log.d(tag, "onAdLoaded")
                    }

                    override fun onAdLoadFailed(error: IronSourceError?) {
                        Log.d(tag, "onAdLoadFailed")
                    }

                    override fun onAdClicked(adInfo: AdInfo?) {}

                    override fun onAdLeftApplication(adInfo: AdInfo?) {}

                    override fun onAdScreenPresented(adInfo: AdInfo?) {}

                    override fun onAdScreenDismissed(adInfo: AdInfo?) {}
                })
            }
        }
    }

    /**
     * Needs both "unity_app_id" and "unity_interstitial_id". initialize runs on every call,
     * including the reload after each completed show. load is requested right after, without
     * waiting for onInitializationComplete.
     */
    private fun loadUnityInterstitialAd() {
        val gameId = sessionManager.getConfigString("unity_app_id")
        val adUnitId = sessionManager.getConfigString("unity_interstitial_id")

        if (gameId != null && adUnitId != null) {
            UnityAds.initialize(this, gameId, false, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                }

                override fun onInitializationFailed(
                    error: UnityAds.UnityAdsInitializationError?,
                    message: String?
                ) {
                }
            })

            UnityAds.load(adUnitId, object : IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(placementId: String?) {
                    isUnityInterstitialReady = true
                }

                override fun onUnityAdsFailedToLoad(
                    placementId: String?,
                    error: UnityAds.UnityAdsLoadError?,
                    message: String?
                ) {
                    isUnityInterstitialReady = false
                }
            })
        }
    }

    /**
     * Unlike the IronSource route, this one checks "ad_status_enable" on every call, and with ads
     * off nothing is counted. If the SDK is not initialised, no ad is ready, or the unit id is
     * missing, nothing shows and the counter stays as it is, so the next call tries again.
     */
    private fun showUnityInterstitialAd(force: Boolean) {
        val isAdsEnable = sessionManager.getConfigBoolean("ad_status_enable")
        val interstitialInterval = sessionManager.getAdsInterstitialInterval()

        if (isAdsEnable) {
            val shouldShowInterstitial = interstitialCounter == interstitialInterval || force

            if (shouldShowInterstitial) {
                if (UnityAds.isInitialized() && isUnityInterstitialReady) {
                    val adUnitId = sessionManager.getConfigString("unity_interstitial_id")

                    if (adUnitId != null) {
                        UnityAds.show(
                            this,
                            adUnitId,
                            UnityAdsShowOptions(),
                            object : IUnityAdsShowListener {
                                override fun onUnityAdsShowFailure(
                                    placementId: String?,
                                    error: UnityAds.UnityAdsShowError?,
                                    message: String?
                                ) {
                                }

                                override fun onUnityAdsShowStart(placementId: String?) {
                                }

                                override fun onUnityAdsShowClick(placementId: String?) {
                                }

                                // A shown ad is spent: the next one is loaded.
                                override fun onUnityAdsShowComplete(
                                    placementId: String?,
                                    state: UnityAds.UnityAdsShowCompletionState?
                                ) {
                                    isUnityInterstitialReady = false
                                    loadUnityInterstitialAd()
                                }
                            })

                        // The reset runs right after the show request, not in a show callback, so
                        // a show that fails still starts a new interval.
                        if (!force) interstitialCounter = 1
                    }
                }
            } else {
                interstitialCounter++
            }
        }
    }

    /**
     * Runs only when both Unity ids are configured. The container is resolved first, and the
     * banner is created, loaded and attached.
     */
    private fun loadUnityBannerAd() {
        val gameId = sessionManager.getConfigString("unity_app_id")
        val adUnitId = sessionManager.getConfigString("unity_banner_id")
        val containerView: RelativeLayout = findViewById(R.id.view_unity_ad_banner)

        if (gameId != null && adUnitId != null) {
            UnityAds.initialize(this, gameId, false, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                }

                override fun onInitializationFailed(
                    error: UnityAds.UnityAdsInitializationError?,
                    message: String?
                ) {
                }
            })

            // A fixed 320 by 50 banner. The listener only reveals the container once the banner
            // reports it has loaded.
            unityBanner = BannerView(this, adUnitId, UnityBannerSize(320, 50))
            unityBanner!!.setListener(object : BannerView.Listener() {
                override fun onBannerLoaded(bannerAdView: BannerView?) {
                    containerView.visibility = View.VISIBLE
                }
            })
            unityBanner?.load()

            // Attached after load is requested; onDestroy destroys it through the unityBanner
            // field.
            containerView.addView(unityBanner)
        }
    }

    /**
     * The MAX banner container is made visible when the ad loads and hidden when loading fails.
     */
    private fun loadMaxBannerAd() {
        val maxAdUnitId = sessionManager.getConfigString("max_banner_id")
        if (maxAdUnitId != null) {
            val containerView: FrameLayout = findViewById(R.id.view_max_ad_banner)
            val maxAdView = MaxAdView(maxAdUnitId, this)
            // Kept in a field so onDestroy can destroy it.
            maxBannerAd = maxAdView

            maxAdView.setListener(object : MaxAdViewAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    containerView.visibility = View.VISIBLE
                }

                override fun onAdDisplayed(ad: MaxAd) {}

                override fun onAdHidden(ad: MaxAd) {}

                override fun onAdClicked(ad: MaxAd) {}

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    containerView.visibility = View.GONE
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

                override fun onAdExpanded(ad: MaxAd) {}

                override fun onAdCollapsed(ad: MaxAd) {}
            })

            // Added before loadAd, so the container already holds the view when onAdLoaded makes
            // it visible.
            containerView.addView(maxAdView)
            maxAdView.loadAd()
        }
    }

    /**
     * Loaded once from initAds, and every listener callback is empty. Readiness is seen only
     * through isReady in showMaxInterstitialAd.
     */
    private fun loadMaxInterstitialAd() {
        val maxAdUnitId = sessionManager.getConfigString("max_interstitial_id")
        if (maxAdUnitId != null) {
            maxInterstitialAd = MaxInterstitialAd( maxAdUnitId, this)
            maxInterstitialAd!!.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    
                }

                override fun onAdDisplayed(ad: MaxAd) {}

                override fun onAdHidden(ad: MaxAd) {}

                override fun onAdClicked(ad: MaxAd) {}

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            })

            maxInterstitialAd!!.loadAd()
        }
    }

    private fun showMaxInterstitialAd() {
        // Skips without any feedback when no MAX unit id was configured or the ad has not finished
        // loading.
        if (maxInterstitialAd != null && maxInterstitialAd!!.isReady) {
            maxInterstitialAd!!.showAd()
        }
    }
}
