/*
 * Fetches the getMovies "ongoing" list page by page into MovieOngoingAdapter. onCreateView builds
 * the adapter, layout manager and scroll listener. onViewCreated requests the first page and hooks
 * up pull-to-refresh, and the callback in requestDataApi merges each answer. The scroll lambdas
 * and that callback share currentPage, isLoading and isLastPage, the only paging state.
 * swipeRefresh is assigned in onCreateView, which the system runs before onViewCreated.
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
import com.example.streamingapp.R
import com.example.streamingapp.adapters.MovieOngoingAdapter
import com.example.streamingapp.models.Movie
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.MoviesResponse
import com.example.streamingapp.utils.launchMovieDetailActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The ongoing tab: ongoing movies under the day headers of MovieOngoingAdapter, paged with a
 * loading row, refreshed by pulling down; a tap opens the movie detail.
 */
class OngoingFragment : Fragment() {
    /**
     * Assigned in onCreateView; setLoading and the refresh listener expect it to be set already.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var movieOngoingAdapter: MovieOngoingAdapter
    private val startPage = 1
    /**
     * Page number the next scroll request will ask for; it moves up only after a page that is not
     * the last.
     */
    private var currentPage = startPage
    /**
     * Raised by the scroll lambda just before a request and lowered by any answer or failure, so a
     * fling does not repeat the request.
     */
    private var isLoading = false
    /**
     * Computed in the callback; while true, scrolling to the end asks for nothing.
     */
    private var isLastPage = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_ongoing, container, false)
        val ongoingRecycler: RecyclerView = rootView.findViewById(R.id.rv_ongoing_fragment)
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_ongoing)
        movieOngoingAdapter = MovieOngoingAdapter(requireContext())

        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        ongoingRecycler.layoutManager = layoutManager
        ongoingRecycler.adapter = movieOngoingAdapter
        // A null movie is ignored, so a tap on a row with no movie opens nothing.
        movieOngoingAdapter.setOnItemClick(object : MovieOngoingAdapter.OnItemClickListener {
            override fun onMovieLargeClick(movie: Movie?) {
                if (movie != null) launchMovieDetailActivity(requireContext(), movie)
            }
        })
        // The lambdas read the fragment's fields on every scroll, so the callback's changes apply
        // to the next check.
        ongoingRecycler.addOnScrollListener(PagingScrollListener(layoutManager, { !isLoading && !isLastPage }, {
            isLoading = true
            requestDataApi(currentPage)
        }))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Refreshing asks for startPage, and the callback answers that by clearing the list and
        // resetting currentPage.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }
        // The initial load shows the spinner until the first answer or failure.
        setLoading(true)
        requestDataApi(startPage)
    }

    private fun requestDataApi(page: Int) {
        // The client is made per request, so it sends whatever bearer token is saved at this
        // point; its callbacks run on the main looper.
        ApiClient(requireContext()).apiService().getMovies("ongoing", page)
            .enqueue(object : Callback<MoviesResponse> {
                override fun onResponse(call: Call<MoviesResponse>, response: Response<MoviesResponse>) {
                    if (response.isSuccessful) {
                        response.body()?.let { moviesResponse ->
                            // A first page replaces the list; the loading row goes back at the end
                            // only while more pages remain.
                            movieOngoingAdapter.removeLoading()
                            // Because only a startPage answer resets, a pull after several pages
                            // starts the list over from page 1.
                            if (page == startPage) {
                                currentPage = startPage
                                movieOngoingAdapter.clearMovies()
                            }
                            // With last_page 2 and currentPage 1 this is false, so currentPage
                            // goes to 2 and a loading row is added; when page 2 arrives, 2 >= 2
                            // ends paging.
                            isLastPage = currentPage >= moviesResponse.last_page
                            movieOngoingAdapter.addMovies(moviesResponse.data)
                            if (!isLastPage) {
                                currentPage++
                                movieOngoingAdapter.setLoading()
                            }
                        }
                    }
                    // Any answer lets paging ask again.
                    isLoading = false
                    setLoading(false)
                }

                // Rows and counters stay as they were, so reaching the end again asks for the same
                // page.
                override fun onFailure(call: Call<MoviesResponse>, t: Throwable) {
                    isLoading = false
                    setLoading(false)
                }
            })
    }

    /**
     * Controls only the pull-to-refresh spinner, not the loading row inside the list.
     */
    private fun setLoading(loading: Boolean) {
        swipeRefresh.isRefreshing = loading
    }
}
