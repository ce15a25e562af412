/*
 * Fetches one getMovies type page by page into a MovieRowAdapter. onCreateView builds the adapter,
 * layout manager and scroll listener. onViewCreated asks for the first page and hooks up
 * pull-to-refresh, and the requestDataApi callback merges each page into the adapter. The scroll
 * lambdas and that callback share currentPage, isLoading and isLastPage, which hold all the paging
 * state. The system runs onCreateView first, and it sets swipeRefresh before onViewCreated uses
 * it.
 */
package com.example.streamingapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.streamingapp.PagingScrollListener
import com.example.streamingapp.adapters.MovieRowAdapter
import com.example.streamingapp.models.Movie
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.MoviesResponse
import com.example.streamingapp.utils.launchMovieDetailActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A bottom-navigation tab listing the movies of one getMovies [type] as rows, paged with a loading
 * row, refreshed by pulling down; a tap opens the movie detail.
 */
abstract class MovieRowTabFragment(
    private val type: String,
    private val layoutId: Int,
    private val recyclerId: Int,
    private val swipeRefreshId: Int,
) : Fragment() {
    /**
     * Set in onCreateView; onViewCreated and setLoading depend on that having run.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var movieRowAdapter: MovieRowAdapter
    private val startPage = 1
    /**
     * The next page to fetch; the callback moves it on after every page that is not the last.
     */
    private var currentPage = startPage
    /**
     * The scroll lambda sets it before each request and any answer or failure clears it, so one
     * request is in flight from scrolling.
     */
    private var isLoading = false
    /**
     * Worked out in the callback from currentPage and last_page; once true, the scroll listener
     * stops asking.
     */
    private var isLastPage = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(layoutId, container, false)
        val recycler: RecyclerView = rootView.findViewById(recyclerId)
        swipeRefresh = rootView.findViewById(swipeRefreshId)
        movieRowAdapter = MovieRowAdapter(requireContext())

        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recycler.layoutManager = layoutManager
        recycler.adapter = movieRowAdapter
        movieRowAdapter.setOnItemClick(object : MovieRowAdapter.OnItemClickListener {
            override fun onMovieLargeClick(movie: Movie?) {
                if (movie != null) launchMovieDetailActivity(requireContext(), movie)
            }
        })
        // The lambdas read the fields at each scroll rather than copying them, so the callback's
        // updates count from the next scroll on.
        recycler.addOnScrollListener(PagingScrollListener(layoutManager, { !isLoading && !isLastPage }, {
            isLoading = true
            requestDataApi(currentPage)
        }))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A pull asks for startPage, which the callback treats as a reset that clears the list and
        // puts currentPage back to 1.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }
        // The first page loads as the view appears, with the spinner shown until an answer or
        // failure.
        setLoading(true)
        requestDataApi(startPage)
    }

    private fun requestDataApi(page: Int) {
        // A fresh client per call takes the bearer token saved at this moment; its callbacks are
        // posted to the main looper, so the adapter is changed on the UI thread.
        ApiClient(requireContext()).apiService().getMovies(type, page)
            .enqueue(object : Callback<MoviesResponse> {
                override fun onResponse(call: Call<MoviesResponse>, response: Response<MoviesResponse>) {
                    if (response.isSuccessful) {
                        response.body()?.let { moviesResponse ->
                            // As in MovieActivity: a first page replaces the list, and the loading
                            // row goes back at the end only while more pages remain.
                            movieRowAdapter.removeLoading()
                            // Only a startPage answer resets the counter, so a refresh arriving
                            // after later pages starts the list over from page 1.
                            if (page == startPage) {
                                currentPage = startPage
                                movieRowAdapter.clearMovies()
                            }
                            // With last_page 3 and currentPage 1 this is false, so currentPage
                            // becomes 2 and a loading row is added; when page 3 arrives, 3 >= 3
                            // ends paging with no loading row.
                            isLastPage = currentPage >= moviesResponse.last_page
                            // An empty data list still passes through here and adds no rows.
                            movieRowAdapter.addMovies(moviesResponse.data)
                            if (!isLastPage) {
                                currentPage++
                                movieRowAdapter.setLoading()
                            }
                        }
                    }
                    // Any answer lets paging ask again.
                    isLoading = false
                    setLoading(false)
                }

                // A failure keeps the rows and both page counters, so the next scroll to the end
                // asks for the same page again.
                override fun onFailure(call: Call<MoviesResponse>, t: Throwable) {
                    isLoading = false
                    setLoading(false)
                }
            })
    }

    /**
     * Drives only the pull-to-refresh spinner; the loading row at the end of the list belongs to
     * the adapter.
     */
    private fun setLoading(loading: Boolean) {
        swipeRefresh.isRefreshing = loading
    }
}
