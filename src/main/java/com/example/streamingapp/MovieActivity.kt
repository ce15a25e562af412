/*
 * Shows a paged, vertically scrolling list of movies of one type, with pull-to-refresh and an
 * optional banner ad. onCreate wires the toolbar, adapter and refresh listener, hands a scroll
 * listener this activity together with its public paging fields, then requests the first page and
 * sets up ads. requestDataApi enqueues a Retrofit call whose callback replaces or extends the
 * list, moves currentPage forward and clears isLoading. Which banner appears depends on session
 * config: the ironSource banner is rebuilt in onResume and destroyed in onPause, while the Unity
 * banner is created once and destroyed in onDestroy.
 */
package com.example.streamingapp

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.streamingapp.adapters.MovieRowAdapter
import com.example.streamingapp.models.Movie
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.MoviesResponse
import com.example.streamingapp.utils.launchMovieDetailActivity
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.appbar.MaterialToolbar
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MovieActivity : AppCompatActivity() {

    private lateinit var movieToolbar: MaterialToolbar
    private lateinit var movieRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var movieRowAdapter: MovieRowAdapter
    private lateinit var sessionManager: SessionManager
    private var movieType: String? = ""

    private var unityBanner: BannerView? = null
    private var ironSourceBanner: IronSourceBannerLayout? = null

    // Pagination Variables
    private val startPage = 1
    /**
     * Holds the next page to request once a response is handled, not the page on screen.
     */
    var currentPage = 1
    /**
     * Exposed as a plain field so the scroll listener can read and set it directly.
     */
    @JvmField var isLoading = false
    var isLastPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie)

        movieToolbar = findViewById(R.id.movie_toolbar)
        movieRecycler = findViewById(R.id.rv_movie)
        swipeRefresh = findViewById(R.id.swipe_refresh_movie)
        movieRowAdapter = MovieRowAdapter(this)
        sessionManager = SessionManager(this)

        movieType = intent.getStringExtra("type")
        val movieTitle = intent.getStringExtra("title")
        setSupportActionBar(movieToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The type extra wins when present, e.g. "action" becomes "Action"; the title extra is
        // used only when the type extra is null.
        supportActionBar?.title = movieType?.replaceFirstChar(Char::titlecase) ?: movieTitle

        // A refresh asks for startPage, and a startPage response clears the adapter, so the list
        // is replaced rather than extended.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }
        setLoading(true)

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        movieRecycler.layoutManager = layoutManager
        movieRecycler.adapter = movieRowAdapter

        movieRowAdapter.setOnItemClick(object : MovieRowAdapter.OnItemClickListener{
            override fun onMovieLargeClick(movie: Movie?) {
                if (movie != null){
                    launchMovieDetailActivity(this@MovieActivity, movie)
                }
            }
        })

        // The listener gets this activity, so it shares currentPage, isLoading and isLastPage with
        // the response callback below.
        movieRecycler.addOnScrollListener(MovieScrollListener(layoutManager, this))
        requestDataApi(startPage)

        initAds()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
        unityBanner?.destroy()
    }

    override fun onResume() {
        super.onResume()
        val isAdEnable = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        // Only ironSource is reloaded here, because onPause destroys that banner but leaves the
        // Unity banner alone.
        if (isAdEnable && adProvider == "ironsource_mediation") {
            loadIronSourceBannerAd()
        }
    }

    override fun onPause() {
        super.onPause()
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
    }

    fun requestDataApi(page: Int) {
        // Builds a new ApiClient for every request.
        val apiService = ApiClient(this).apiService()
        apiService.getMovies(movieType, page)
            .enqueue(object: Callback<MoviesResponse> {
                override fun onResponse(
                    call: Call<MoviesResponse?>,
                    response: Response<MoviesResponse?>
                ) {
                    if (response.isSuccessful){
                        val moviesResponse = response.body()
                        moviesResponse?.let {
                            // Removes the placeholder row that the previous page appended before
                            // new movies are added after it.
                            movieRowAdapter.removeLoading()
                            // page is the page just loaded, so with last_page = 3 the third
                            // response sets this true and no further page is requested.
                            isLastPage = page >= moviesResponse.last_page
                            // A first-page response resets currentPage and empties the list before
                            // adding, which is what makes pull-to-refresh a full reload.
                            if (page == startPage){
                                currentPage = startPage
                                movieRowAdapter.clearMovies()
                            }
                            movieRowAdapter.addMovies(moviesResponse.data)
                            if (!isLastPage){
                                // After page 1 of 3 is loaded, currentPage becomes 2 and a loading
                                // row is appended; after page 3, isLastPage is true, so neither
                                // happens.
                                currentPage++
                                movieRowAdapter.setLoading()
                            }
                        }
                    }
                    // The spinner stops and paging may ask again on every response, including
                    // unsuccessful ones and ones with a null body.
                    isLoading = false
                    setLoading(false)
                }

                // A failure leaves currentPage and isLastPage unchanged, so the same page can be
                // requested again.
                override fun onFailure(call: Call<MoviesResponse?>, t: Throwable) {
                    isLoading = false
                    setLoading(false)
                }
            })
    }
    /**
     * The parameter shadows the isLoading field; this only drives the refresh spinner and does not
     * touch the paging flag.
     */
    private fun setLoading(isLoading: Boolean){
        swipeRefresh.isRefreshing = isLoading
    }

    private fun initAds() {
        val isAdEnable = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        // Any provider value other than ironsource_mediation, including a missing one, falls
        // through to Unity.
        if (isAdEnable){
            if (adProvider == "ironsource_mediation"){
                loadIronSourceBannerAd()
            } else {
                loadUnityBannerAd()
            }
        }
    }

    private fun loadIronSourceBannerAd() {
        // Only checks that a banner id is configured; the id itself is not passed to the banner
        // calls below.
        sessionManager.getConfigString("ironsource_banner_id") ?: return
        val adsParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val bannerContainer = findViewById<FrameLayout>(R.id.view_ironsource_ad_banner)

        // Replaces the banner that onCreate's initAds made
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
        val banner = IronSource.createBanner(this, ISBannerSize.BANNER)
        ironSourceBanner = banner
        if (banner != null){
            // Inserted at index 0, so the banner sits before any other children of the container.
            bannerContainer.addView(banner, 0, adsParams)

            IronSource.loadBanner(banner)
            // The listener is attached after loadBanner is called.
            banner.setLevelPlayBannerListener(IronSourceBannerListener("IS_AD_BANNER"))
        }
    }

    private fun loadUnityBannerAd() {
        val gameId = sessionManager.getConfigString("unity_app_id")
        val bannerId = sessionManager.getConfigString("unity_banner_id")
        val bannerFrame = findViewById<RelativeLayout>(R.id.view_unity_ad_banner)

        val unityInitListener = object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {}
            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError?,
                message: String?
            ) {}
        }

        val bannerListener = object : BannerView.Listener(){
            override fun onBannerLoaded(bannerAdView: BannerView) {
                bannerFrame.visibility = View.VISIBLE
            }
        }

        // Nothing is created unless both ids are configured, and the frame only becomes visible
        // once onBannerLoaded fires.
        if (gameId != null && bannerId != null) {
            UnityAds.initialize(this, gameId, false, unityInitListener)
            // The banner is requested at a fixed 320 by 50 size.
            unityBanner = BannerView(this, bannerId, UnityBannerSize(320, 50))
            unityBanner?.listener = bannerListener
            unityBanner?.load()
            bannerFrame.addView(unityBanner)
        }
    }
}
