/*
 * Shows one movie's details from the launching intent and a paged list of its episodes loaded from
 * the API, and lets the user favorite the movie or open an episode. onCreate finds the views and
 * calls setMovieData. That method builds the adapter, sets up scroll paging and swipe-to-refresh,
 * then requests the first page, prepares the favorite button and starts ads. requestDataApi and
 * the scroll listener share currentPage, isLoading, isLastPage and shouldScroll, so a new page is
 * asked for only after the previous response or failure has reset them. A session config flag
 * picks the banner provider, and onResume and onPause recreate and destroy the IronSource banner.
 */
package com.example.streamingapp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.streamingapp.adapters.MovieDetailAdapter
import com.example.streamingapp.models.Episode
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.EpisodesResponse
import com.example.streamingapp.networks.responses.StatusBooleanResponse
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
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

class MovieDetailActivity : AppCompatActivity() {

    /**
     * Next page to request. requestDataApi moves it forward after each page that is not the last,
     * and a startPage response resets it.
     */
    private var currentPage: Int = 1
    private val startPage: Int = 1
    /**
     * True while a scroll-triggered page request is in flight, which keeps the scroll listener
     * from queueing a second one.
     */
    private var isLoading: Boolean = false
    /**
     * Recomputed on every successful response. Once true, scrolling stops requesting pages until a
     * refresh replaces the list.
     */
    private var isLastPage: Boolean = false
    /**
     * Starts false, so scrolling loads nothing until the first response or failure sets it. Each
     * scroll-triggered load clears it again.
     */
    private var shouldScroll: Boolean = false

    private lateinit var sessionManager: SessionManager
    private lateinit var movieDetailAdapter: MovieDetailAdapter
    private lateinit var episodeRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var movieToolbar: MaterialToolbar
    /**
     * Kept so the previous banner can be destroyed before loadIronSourceBannerAd replaces it, and
     * again in onPause and onDestroy.
     */
    private var ironSourceBanner: IronSourceBannerLayout? = null
    /**
     * Set only when the Unity path runs with both ids configured. It lives until onDestroy.
     */
    private var unityBanner: BannerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        episodeRecycler = findViewById(R.id.rv_movie_detail_episode)
        movieToolbar = findViewById(R.id.movie_detail_toolbar)
        swipeRefresh = findViewById(R.id.swipe_refresh_movie_detail)

        sessionManager = SessionManager(this)

        setSupportActionBar(movieToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The spinner shows before the first request, and either requestDataApi callback turns it
        // off.
        setLoading(true)
        setMovieData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases whichever banners exist when the activity goes away.
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
        unityBanner?.destroy()
    }

    override fun onResume() {
        super.onResume()

        // Only the IronSource banner is reloaded here, because onPause destroys only that one. On
        // first start this runs right after onCreate's initAds, so the banner made there is
        // replaced at once.
        val adStatusEnable = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        if (adStatusEnable && adProvider == "ironsource_mediation") {
            loadIronSourceBannerAd()
        }
    }

    override fun onPause() {
        super.onPause()
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves like the back button.
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun setMovieData() {
        // A missing string extra becomes null in the map, and a missing is_completed becomes "0".
        val movieName = intent.getStringExtra("name")
        val movieRating = intent.getStringExtra("rating")
        val movieCompleted = intent.getIntExtra("is_completed", 0).toString()
        val movieImage = intent.getStringExtra("image")
        val movieDescription = intent.getStringExtra("description")
        val movieGenres = intent.getStringExtra("genres")

        // This map is the adapter's header data and comes back as movie in onEpisodeClick, so the
        // "name" and "image" keys must match what the click handler reads.
        val movies: HashMap<String, String?> = hashMapOf(
            "name" to movieName,
            "rating" to movieRating,
            "isCompleted" to movieCompleted,
            "image" to movieImage,
            "description" to movieDescription,
            "genres" to movieGenres,
        )

        movieDetailAdapter = MovieDetailAdapter(movies)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // A refresh requests startPage, and requestDataApi then clears the list and resets
        // currentPage instead of appending.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }
        episodeRecycler.layoutManager = linearLayoutManager
        episodeRecycler.adapter = movieDetailAdapter
        // Loads the next page once the end of the list is reached
        episodeRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: 5 rows visible from position 15 with 20 items gives 5 + 15 >= 20, so
                // the end is reached and currentPage is requested. The position is -1 when nothing
                // is laid out, hence the >= 0 check.
                val visibleItemCount = linearLayoutManager.childCount
                val totalItemCount = linearLayoutManager.itemCount
                val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage && shouldScroll) {
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                        && firstVisibleItemPosition >= 0
                    ) {
                        // Both flags change before the request, so further onScrolled calls do
                        // nothing while it is in flight.
                        isLoading = true
                        shouldScroll = false
                        requestDataApi(currentPage)
                    }
                }
            }
        })
        movieDetailAdapter.setOnItemClick(object : MovieDetailAdapter.OnItemClickListener {
            override fun onEpisodeClick(movie: HashMap<String, String?>, episode: Episode?) {
                // While a bot is detected, tapping an episode shows the dialog instead of opening
                // EpisodeActivity.
                if (sessionManager.getBotDetected()) {
                    val dialog: MaterialAlertDialogBuilder =
                        MaterialAlertDialogBuilder(this@MovieDetailActivity)
                    dialog.setTitle("Spam terdeteksi")
                    dialog.setMessage("Silahkan restart aplikasi untuk melakukan pengecekan spam ulang")
                    dialog.setPositiveButton("OK", null)
                    dialog.show()
                } else {
                    // Only the movie title, image and the tapped episode's id are passed on.
                    val intent = Intent(this@MovieDetailActivity, EpisodeActivity::class.java)
                    intent.putExtra("movie_title", movie["name"])
                    intent.putExtra("movie_image", movie["image"])
                    intent.putExtra("episode_id", episode?.id)
                    startActivity(intent)
                }
            }
        })

        // The first page is requested first, then the favorite button is set up, then the ads
        // start.
        requestDataApi(startPage)
        setFavoriteMovie()
        initAds()
    }

    /**
     * Mengambil data Episodes
     */
    internal fun requestDataApi(page: Int) {
        // A missing "id" extra requests movie 0.
        val movieId = intent.getIntExtra("id", 0)
        ApiClient(this)
            .apiService()
            .getMovieEpisodes(movieId, page)
            .enqueue(object : Callback<EpisodesResponse> {
                override fun onResponse(
                    call: Call<EpisodesResponse>,
                    response: Response<EpisodesResponse>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.also {
                            // The adapter's loading marker is removed before new rows are appended
                            // and added back only when more pages remain, so it stays after the
                            // last episode.
                            movieDetailAdapter.removeLoading()

                            // Only a startPage response replaces the list. Any other page is
                            // appended.
                            if (page == startPage) {
                                currentPage = startPage
                                movieDetailAdapter.clearEpisodes()
                            }
                            // Compares the page just loaded with the server's last_page. Example:
                            // with last_page 3, loading page 2 leaves this false and moves
                            // currentPage to 3, while loading page 3 sets it true.
                            isLastPage = currentPage >= it.last_page

                            movieDetailAdapter.addEpisodes(it.data)

                            if (!isLastPage) {
                                currentPage++
                                movieDetailAdapter.setLoading()
                            }
                        }
                    }
                    // Runs for every response, including unsuccessful ones and ones without a
                    // body, so the refresh spinner always stops and paging may ask again.
                    isLoading = false
                    shouldScroll = true
                    setLoading(false)
                }

                // The list stays as it was. The flags are reset so the next scroll to the end
                // retries the same currentPage.
                override fun onFailure(call: Call<EpisodesResponse>, t: Throwable) {
                    isLoading = false
                    shouldScroll = true
                    setLoading(false)
                }
            })
    }

    /**
     * Menambahkan fitur dan cek favorite
     */
    private fun setFavoriteMovie() {
        val movieId = intent.getIntExtra("id", 0)
        // The starting icon comes from this extra. After a toggle it follows the server's returned
        // status.
        val isFavorite = intent.getBooleanExtra("is_favorite", false)
        val fabFavorite: FloatingActionButton = findViewById(R.id.fab_movie_detail_favorite)
        val sessionManager = SessionManager(this)

        setFavoriteFab(isFavorite, fabFavorite)

        fabFavorite.setOnClickListener {
            // Without a bearer token, a tap opens LoginActivity instead of calling the API.
            val bearerToken = sessionManager.getBearerToken()
            if (!bearerToken.isNullOrEmpty()) {
                // The button is unclickable while the toggle request is in flight, so double taps
                // do not send two toggles. Both callbacks make it clickable again.
                fabFavorite.isClickable = false
                ApiClient(this)
                    .apiService()
                    .postToggleMovieFavorite(movieId)
                    .enqueue(object : Callback<StatusBooleanResponse> {
                        override fun onResponse(
                            call: Call<StatusBooleanResponse>,
                            response: Response<StatusBooleanResponse>
                        ) {
                            if (response.isSuccessful) {
                                response.body()?.let { body ->
                                    setFavoriteFab(body.status, fabFavorite)

                                    if (body.status) {
                                        Toast.makeText(
                                            this@MovieDetailActivity,
                                            "Added to Favorite",
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    } else {
                                        Toast.makeText(
                                            this@MovieDetailActivity,
                                            "Removed to Favorite",
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                }
                            }
                            // Runs after any response, successful or not, so the button never
                            // stays locked.
                            fabFavorite.isClickable = true
                        }

                        override fun onFailure(call: Call<StatusBooleanResponse>, t: Throwable) {
                            fabFavorite.isClickable = true
                        }
                    })
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * Mengatur tampilan FAB favorite berdasarkan variabel `favorite`
     */
    internal fun setFavoriteFab(favorite: Boolean, view: FloatingActionButton) {
        // A favorite gets the filled icon tinted red, otherwise the outline icon tinted black.
        if (favorite) {
            view.setImageResource(R.drawable.ic_favorite)
            view.setColorFilter(Color.RED)
        } else {
            view.setImageResource(R.drawable.ic_favorite_border)
            view.setColorFilter(Color.BLACK)
        }
    }

    private fun setLoading(isLoading: Boolean) {
        swipeRefresh.isRefreshing = isLoading
    }

    private fun initAds() {
        val adStatusEnable = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        // With ads enabled, any provider other than "ironsource_mediation", including a missing
        // one, falls back to Unity.
        if (adStatusEnable) {
            if (adProvider == "ironsource_mediation") {
                loadIronSourceBannerAd()
            } else {
                loadUnityBannerAd()
            }
        }
    }

    private fun loadIronSourceBannerAd() {
        // The id is only checked for null here and is not passed to createBanner, so a missing id
        // just means no banner.
        val bannerId = sessionManager.getConfigString("ironsource_banner_id")

        bannerId?.let {
            // init banner
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val bannerViewContainer: FrameLayout = findViewById(R.id.view_ironsource_ad_banner)
            // Replaces the banner that onCreate's initAds made
            ironSourceBanner?.let { IronSource.destroyBanner(it) }
            ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER)
            ironSourceBanner?.also { banner ->
                val tag = "IS_AD_BANNER"
                // The banner is inserted as the container's first child, filling its width and
                // sized to its own height.
                bannerViewContainer.addView(banner, 0, layoutParams)
                IronSource.loadBanner(banner)
                // Every callback only writes a debug log under the tag. None of them changes the
                // layout.
                banner.levelPlayBannerListener = object : LevelPlayBannerListener {
                    override fun onAdLoaded(adInfo: AdInfo?) {
                        Log.d(tag, "onAdLoaded")
                    }

                    override fun onAdLoadFailed(error: IronSourceError?) {
                        Log.d(tag, "onAdLoadFailed")
                    }

                    override fun onAdClicked(adInfo: AdInfo?) {
                        Log.d(tag, "onAdClicked")
                    }

                    override fun onAdLeftApplication(adInfo: AdInfo?) {
                        Log.d(tag, "onAdLeftApplication")
                    }

                    override fun onAdScreenPresented(adInfo: AdInfo?) {
                        Log.d(tag, "onAdScreenPresented")
                    }

                    override fun onAdScreenDismissed(adInfo: AdInfo?) {
                        Log.d(tag, "onAdScreenDismissed")
                    }
                }
            }
        }
    }

    private fun loadUnityBannerAd() {
        val gameId = sessionManager.getConfigString("unity_app_id")
        val bannerId = sessionManager.getConfigString("unity_banner_id")

        val unityContainer: RelativeLayout = findViewById(R.id.view_unity_ad_banner)

        // Both initialization outcomes are ignored, so a failed initialization shows nothing to
        // the user.
        val unityInitListener = object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {}

            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError?,
                message: String?
            ) {
            }
        }

        // The container becomes visible only once a banner has loaded. Until then it keeps the
        // visibility it has in the layout.
        val unityBannerListener = object : BannerView.Listener() {
            override fun onBannerLoaded(bannerAdView: BannerView?) {
                unityContainer.visibility = View.VISIBLE
            }
        }

        // Both ids must be present. Otherwise the SDK is not initialized and unityBanner stays
        // null. The banner is 320 by 50 and is added to the container before it has loaded.
        if (gameId != null && bannerId != null) {
            UnityAds.initialize(this, gameId, false, unityInitListener)
            unityBanner = BannerView(
                this, bannerId, UnityBannerSize(320, 50)
            )
            unityBanner?.setListener(unityBannerListener)
            unityBanner?.load()

            unityContainer.addView(unityBanner)
        }
    }
}
