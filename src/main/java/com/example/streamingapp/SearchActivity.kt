/*
 * Shows movie search results as the user types, loading them from the API one page at a time into
 * a RecyclerView. A debounced watcher on the search field starts a first-page request for each new
 * non-empty query. The scroll listener requests later pages. Both paths go through requestDataApi.
 * Its callback replaces the list on a first-page answer, appends results, and adds a trailing
 * loading row while more pages remain. The watcher, the scroll listener and the callback share
 * querySearch, currentPage, isLoading and isLastPage.
 */
package com.example.streamingapp

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.adapters.MovieRowAdapter
import com.example.streamingapp.models.Movie
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.MoviesResponse
import com.example.streamingapp.utils.debounce
import com.example.streamingapp.utils.launchMovieDetailActivity
import com.google.android.material.appbar.MaterialToolbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchActivity : AppCompatActivity() {

    private val startPage = 1
    /**
     * Recomputed on every successful response with a body, and it stops scroll paging once true.
     * The debounced search path does not check it, so a new query still loads its first page.
     */
    var isLastPage = false
    /**
     * Lets only one scroll-triggered request run at a time. Both callbacks clear it, whatever the
     * outcome.
     */
    @JvmField var isLoading = false
    /**
     * Page the next scroll-triggered request asks for. After an answer that is not the last page,
     * it is one past the page just shown.
     */
    var currentPage = startPage
    private lateinit var searchToolbar: MaterialToolbar
    private lateinit var etSearch: EditText
    private lateinit var pbSearch: ProgressBar
    private lateinit var rvSearchResult: RecyclerView
    private lateinit var movieRowAdapter: MovieRowAdapter
    /**
     * Latest trimmed non-empty search text. Requests read it when sent, and responses compare
     * against it when they arrive.
     */
    private var querySearch: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        searchToolbar = findViewById(R.id.search_toolbar)
        etSearch = findViewById(R.id.et_search)
        pbSearch = findViewById(R.id.pb_search)
        rvSearchResult = findViewById(R.id.rv_search_result)
        movieRowAdapter = MovieRowAdapter(this@SearchActivity)

        setSupportActionBar(searchToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        etSearch.requestFocus()
        setSearchMovies()

        val layoutManager = LinearLayoutManager(
            this@SearchActivity, LinearLayoutManager.VERTICAL, false
        )
        rvSearchResult.layoutManager = layoutManager
        rvSearchResult.adapter = movieRowAdapter
        movieRowAdapter.setOnItemClick(object : MovieRowAdapter.OnItemClickListener {
            override fun onMovieLargeClick(movie: Movie?) {
                // A null movie from the adapter opens nothing.
                movie?.let { launchMovieDetailActivity(this@SearchActivity, it) }
            }
        })
        // Requests the next page once the list is scrolled to its end
        rvSearchResult.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                if (!isLoading && !isLastPage) {
                    // Example: 6 visible rows starting at position 14 of 20 gives 6 + 14 >= 20, so
                    // the next page loads. The >= 0 check skips the case where no position is
                    // found (-1), such as an empty list.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                        isLoading = true
                        requestDataApi(currentPage)
                    }
                }
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun setSearchMovies() {
        // Blank or whitespace-only text is ignored, so clearing the field keeps the previous
        // results on screen.
        etSearch.debounce(1000) { keyword ->
            val queryText: String = keyword.toString().trim()
            if (queryText.isNotEmpty()) {
                setLoading(true)
                querySearch = queryText
                // Resets paging so the callback treats this answer as page one and clears the old
                // results.
                currentPage = startPage
                requestDataApi(currentPage)
            }
        }
    }

    fun requestDataApi(page: Int) {
        // Captured at send time so the callback can tell whether the query changed while the
        // request was in flight.
        val query = querySearch
        ApiClient(this@SearchActivity)
            .apiService()
            .searchMovies(query, page)
            .enqueue(object : Callback<MoviesResponse> {
                override fun onResponse(call: Call<MoviesResponse>, response: Response<MoviesResponse>) {
                    // An answer to a query typed over since is dropped.
                    if (query != querySearch) return
                    if (response.isSuccessful) {
                        response.body()?.let { responseBody ->
                            movieRowAdapter.removeLoading()
                            // Example: with currentPage 2 and last_page 5 this is false, so
                            // currentPage becomes 3 below and a loading row is appended.
                            isLastPage = currentPage >= responseBody.last_page
                            // A first-page answer replaces the list instead of extending it.
                            if (page == startPage) {
                                currentPage = startPage
                                movieRowAdapter.clearMovies()
                            }
                            movieRowAdapter.addMovies(responseBody.data)
                            if (!isLastPage) {
                                currentPage++
                                movieRowAdapter.setLoading()
                            }
                        }
                    }
                    // Hides the progress bar and lets paging ask again for every response,
                    // including unsuccessful ones and those with no body.
                    isLoading = false
                    setLoading(false)
                }

                override fun onFailure(call: Call<MoviesResponse>, t: Throwable) {
                    isLoading = false
                    setLoading(false)
                }
            })
    }

    /**
     * The parameter shadows the isLoading field and only toggles the progress bar; the paging flag
     * is untouched.
     */
    private fun setLoading(isLoading: Boolean) {
        pbSearch.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
