/*
 * Lists the user's favourite movies from the API in pages, appending each page to one
 * MovieRowAdapter. The first load and pull-to-refresh both ask for startPage. The scroll listener
 * asks for currentPage once the end of the list is on screen. All of these go through
 * requestDataApi, whose callback is the only place that advances currentPage and sets isLastPage.
 * A startPage result empties the list first, so a refresh replaces the rows instead of adding to
 * them. Tapping a movie opens its detail screen.
 */
package com.example.streamingapp

import android.os.Bundle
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoriteActivity : AppCompatActivity() {

    private lateinit var favoriteToolbar: MaterialToolbar
    private lateinit var favoriteRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var movieRowAdapter: MovieRowAdapter
    private lateinit var sessionManager: SessionManager

    // Paging
    private val startPage = 1
    /**
     * Holds the next page to fetch, not the last one loaded: after page 1 arrives with last_page
     * 3, it becomes 2.
     */
    var currentPage = startPage
    @JvmField var isLoading = false
    var isLastPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        favoriteToolbar = findViewById(R.id.favorite_toolbar)
        favoriteRecycler = findViewById(R.id.rv_favorites)
        swipeRefresh = findViewById(R.id.swipe_refresh_favorite)
        movieRowAdapter = MovieRowAdapter(this)
        sessionManager = SessionManager(this)

        setSupportActionBar(favoriteToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }

        // Shows the refresh spinner for the first request, which is made at the end of onCreate.
        setLoading(true)

        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        favoriteRecycler.layoutManager = manager
        favoriteRecycler.adapter = movieRowAdapter

        // recycler click
        movieRowAdapter.setOnItemClick(object : MovieRowAdapter.OnItemClickListener {
            override fun onMovieLargeClick(movie: Movie?) {
                if (movie != null) launchMovieDetailActivity(
                    this@FavoriteActivity,
                    movie
                )
            }
        })

        // scroll listener
        favoriteRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = manager.childCount
                val totalItemCount = manager.itemCount
                val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()
                // load the next page once the end of the list is reached
                if (!isLoading && !isLastPage) {
                    // Fires when the last item is on screen: 5 visible items starting at position
                    // 15, out of 20, gives 20 >= 20. The position check skips the -1 returned when
                    // no item is visible.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                        && firstVisibleItemPosition >= 0
                    ) {
                        // Set before the request so that further scroll events during it do not
                        // enqueue the same page again.
                        isLoading = true
                        requestDataApi(currentPage)
                    }
                }
            }
        })

        requestDataApi(startPage)

        initAds()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Each call builds a new ApiClient and enqueues the request asynchronously. Retrofit delivers
     * the callback on the Android main thread, so the views and paging fields are changed there
     * directly.
     */
    fun requestDataApi(page: Int) {
        ApiClient(this)
            .apiService()
            .getMovieFavorites(page)
            .enqueue(object : Callback<MoviesResponse> {
                override fun onResponse(
                    call: Call<MoviesResponse>,
                    response: Response<MoviesResponse>
                ) {
                    if (response.isSuccessful){
                        val moviesResponse = response.body()
                        if (moviesResponse != null){
                            // Pairs with the adapter's setLoading call below, which is made only
                            // after a page that is not the last. It runs before the new movies are
                            // appended.
                            movieRowAdapter.removeLoading()
                            // This compares the page just loaded. For example, page 2 with
                            // last_page 3 is not the last page, and currentPage becomes 3.
                            isLastPage = page >= moviesResponse.last_page
                            // A startPage result resets the counter and empties the adapter, so
                            // pull-to-refresh shows fresh data instead of duplicates.
                            if (page == startPage){
                                currentPage = startPage
                                movieRowAdapter.clearMovies()
                            }
                            movieRowAdapter.addMovies(moviesResponse.data)
                            if (!isLastPage){
                                currentPage++
                                movieRowAdapter.setLoading()
                            }
                        }
                    }
                    // The spinner stops and paging may ask again on every response, including an
                    // unsuccessful one or an empty body.
                    isLoading = false
                    setLoading(false)
                }

                // On a network or parsing failure currentPage stays unchanged, so the next scroll
                // to the end retries the same page.
                override fun onFailure(call: Call<MoviesResponse>, t: Throwable) {
                    isLoading = false
                    setLoading(false)
                }
            })
    }

    /**
     * Only drives the swipe spinner; the isLoading paging flag is kept separately.
     */
    private fun setLoading(loading: Boolean) {
        swipeRefresh.isRefreshing = loading
    }

    private fun initAds() {
        sessionManager.getConfigBoolean("ad_status_enable")
    }

}
