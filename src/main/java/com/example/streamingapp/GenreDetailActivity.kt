/*
 * Shows a paged, pull-to-refresh list of movies for one genre, taken from the launching intent's
 * "id" and "name" extras, and places a banner ad under the app's ad settings. Data flows from
 * requestDataApi through the Retrofit callback into MovieRowAdapter, while currentPage, isLastPage
 * and isLoading are shared between that callback and the scroll listener to decide which page to
 * ask for next and whether asking is allowed. Ads start from onCreate through initAds; the
 * IronSource banner is destroyed in onPause and recreated in onResume, and both banners are
 * released in onDestroy.
 */
package com.example.streamingapp

import android.os.Bundle
import android.util.Log
import android.view.View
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
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.launchMovieDetailActivity
import com.google.android.material.appbar.MaterialToolbar
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GenreDetailActivity : AppCompatActivity() {

    private lateinit var genreDetailToolbar: MaterialToolbar
    private lateinit var genreDetailRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var sessionManager: SessionManager
    private lateinit var movieRowAdapter: MovieRowAdapter
    /**
     * Held so onPause and onDestroy can release the IronSource banner; stays null when that
     * provider is not used or no banner id is configured.
     */
    private var ironSourceBanner: IronSourceBannerLayout? = null
    private var unityBanner: BannerView? = null
    /**
     * Falls back to 0 when the launching intent carries no "id" extra, and that value is then sent
     * to the API as is.
     */
    private var genreId: Int = 0
    private val startPage = 1
    /**
     * The next page the scroll listener will request; the response callback resets it to startPage
     * on a first-page answer and advances it after every page that is not the last.
     */
    private var currentPage = startPage
    private var isLastPage = false
    /**
     * Set only by the scroll listener and cleared by both callbacks, so at most one scroll-driven
     * request is in flight at a time.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genre_detail)

        genreDetailToolbar = findViewById(R.id.genre_detail_toolbar)
        genreDetailRecycler = findViewById(R.id.rv_genre_detail)
        swipeRefresh = findViewById(R.id.swipe_refresh_genre_detail)
        movieRowAdapter = MovieRowAdapter(this)
        sessionManager = SessionManager(this)

        genreId = intent.getIntExtra("id", 0)
        val genreName = intent.getStringExtra("name")

        setSupportActionBar(this.genreDetailToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = genreName

        // A pull-to-refresh asks for page 1 again, and the response for that page clears the
        // adapter and resets currentPage.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }

        setLoading(true)

        val linearLayoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        genreDetailRecycler.layoutManager = linearLayoutManager
        genreDetailRecycler.adapter = movieRowAdapter

        movieRowAdapter.setOnItemClick(object : MovieRowAdapter.OnItemClickListener {
            override fun onMovieLargeClick(movie: Movie?) {
                if (movie != null) {
                    launchMovieDetailActivity(this@GenreDetailActivity, movie)
                }
            }
        })

        // Loads the next page once the end of the list is reached
        genreDetailRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = linearLayoutManager.childCount
                val totalItemCount = linearLayoutManager.itemCount
                val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage) {
                    // The end is reached when the visible rows reach past the last item: with 5
                    // rows visible, the first at position 15 and 20 items in all, 5 + 15 >= 20
                    // triggers a load; the >= 0 check skips the -1 that
                    // findFirstVisibleItemPosition returns when no row is shown.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                        isLoading = true
                        requestDataApi(currentPage)
                    }
                }
            }
        })

        // First load for the genre; the spinner was turned on just above and is turned off by
        // either callback.
        requestDataApi(startPage)

        initAds()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like the back button, so the activity is closed through the back
        // dispatcher.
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
        val isAdEnable: Boolean = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        // Only the IronSource provider is reloaded here; a Unity banner created in onCreate stays
        // in place across pause and resume.
        if (isAdEnable) {
            when (adProvider) {
                "ironsource_mediation" -> loadIronSourceBannerAd()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the IronSource banner is torn down on pause; onResume builds a new one when ads are
        // still enabled.
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
    }

    /**
     * Fetches one page of the genre's movies asynchronously and merges it into the adapter in the
     * callback, on the main thread as Retrofit delivers it on Android.
     */
    fun requestDataApi(page: Int) {
        val apiClient = ApiClient(this)
        val apiService = apiClient.apiService()

        apiService.getGenreDetail(genreId, page).enqueue(object : Callback<MoviesResponse> {
            override fun onResponse(
                call: Call<MoviesResponse>,
                response: Response<MoviesResponse>
            ) {
                if (response.isSuccessful) {
                    val moviesResponse = response.body()
                    if (moviesResponse != null) {
                        val isFirstPage = page == startPage
                        val movies = moviesResponse.data

                        // The loading row added after the previous page is dropped before new rows
                        // are appended, so it only ever sits at the end of the list.
                        movieRowAdapter.removeLoading()

                        // With last_page 3, pages 1 and 2 leave paging open and page 3 closes it,
                        // so no loading row is added and the scroll listener stops asking.
                        isLastPage = page >= moviesResponse.last_page

                        if (isFirstPage) {
                            currentPage = startPage
                            movieRowAdapter.clearMovies()
                        }

                        movieRowAdapter.addMovies(movies)
                        if (!isLastPage) {
                            // After page 2 of 3 arrives, currentPage becomes 3, which is the page
                            // the next end-of-list scroll will request.
                            currentPage++
                            movieRowAdapter.setLoading()
                        }
                    }
                }
                // Any answer lets paging ask again.
                isLoading = false
                setLoading(false)
            }

            // A failed call leaves currentPage as it was, so the next end-of-list scroll asks for
            // the same page again.
            override fun onFailure(call: Call<MoviesResponse>, t: Throwable) {
                isLoading = false
                setLoading(false)
            }
        })
    }

    private fun setLoading(loading: Boolean) {
        swipeRefresh.setRefreshing(loading)
    }

    /**
     * Any provider other than "ironsource_mediation", including a missing value, falls through to
     * the Unity banner.
     */
    private fun initAds() {
        val isAdEnable: Boolean = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        if (isAdEnable) {
            if (adProvider == "ironsource_mediation") {
                loadIronSourceBannerAd()
            } else {
                loadUnityBannerAd()
            }
        }
    }

    private fun loadIronSourceBannerAd() {
        val bannerId = sessionManager.getConfigString("ironsource_banner_id")

        // Without a configured banner id no banner is created, and ironSourceBanner keeps whatever
        // it held before.
        if (bannerId != null) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            val bannerContainer: FrameLayout = findViewById(R.id.view_ironsource_ad_banner)
            // The banner is created fresh on each call, in place of the one before it, and stored
            // in the field so that onPause and onDestroy can destroy it.
            ironSourceBanner?.let { IronSource.destroyBanner(it) }
            ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER)

            ironSourceBanner?.let {
                // Inserted at index 0 so the banner is drawn before any other child of the
                // container.
                bannerContainer.addView(it, 0, params)
                IronSource.loadBanner(it)

                val tagBannerAd = "IS_AD_BANNER"
                val bannerListener = object : LevelPlayBannerListener {
                    override fun onAdLoaded(adInfo: AdInfo?) {
                        Log.d(tagBannerAd, "onAdLoaded")
                    }

                    override fun onAdLoadFailed(error: IronSourceError?) {
                        Log.d(tagBannerAd, "onAdLoadFailed")
                    }

                    override fun onAdClicked(adInfo: AdInfo?) {
                        Log.d(tagBannerAd, "onAdClicked")
                    }

                    override fun onAdLeftApplication(adInfo: AdInfo?) {
                        Log.d(tagBannerAd, "onAdLeftApplication")
                    }

                    override fun onAdScreenPresented(adInfo: AdInfo?) {
                        Log.d(tagBannerAd, "onAdScreenPresented")
                    }

                    override fun onAdScreenDismissed(adInfo: AdInfo?) {
                        Log.d(tagBannerAd, "onAdScreenDismissed")
                    }
                }
                // The listener only logs each banner event under one tag and does not change the
                // layout.
                it.setLevelPlayBannerListener(bannerListener)
            }
        }
    }

    private fun loadUnityBannerAd() {
        val gameId = sessionManager.getConfigString("unity_app_id")
        val bannerId = sessionManager.getConfigString("unity_banner_id")

        val bannerContainer: RelativeLayout = findViewById(R.id.view_unity_ad_banner)

        val initializationListener: IUnityAdsInitializationListener = object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {}
                override fun onInitializationFailed(
                    error: UnityAds.UnityAdsInitializationError,
                    message: String
                ) {
                }
            }

        // The Unity container is shown only after a banner has loaded, so a failed load adds
        // nothing visible.
        val bannerListener: BannerView.Listener = object : BannerView.Listener() {
            override fun onBannerLoaded(bannerAdView: BannerView) {
                bannerContainer.setVisibility(View.VISIBLE)
            }
        }

        // Both the Unity app id and banner id must be configured; otherwise no SDK start-up or
        // banner happens.
        if (gameId != null && bannerId != null) {
            UnityAds.initialize(this, gameId, false, initializationListener)

            // 320 by 50 is the standard phone banner size passed to the Unity banner view.
            val bannerSize = UnityBannerSize(320, 50)
            unityBanner = BannerView(this, bannerId, bannerSize)
            unityBanner!!.setListener(bannerListener)
            unityBanner?.load()

            bannerContainer.addView(unityBanner)
        }
    }
}
