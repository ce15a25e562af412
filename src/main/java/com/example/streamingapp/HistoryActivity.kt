/*
 * Shows the user's episode history as a paged, pull-to-refresh list, fetching pages through the
 * API client and appending each answer's rows to EpisodeHistoryAdapter. The fields currentPage,
 * isLastPage and isLoading hold the paging state that requestDataApi updates and that
 * HistoryScrollListener receives along with this activity. Tapping a row opens EpisodeActivity for
 * that episode. Deleting a row or clearing all history first asks the server, and the list changes
 * only after a successful answer. Views and the adapter are bound in onCreate before any listener
 * or request uses them.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.streamingapp.adapters.EpisodeHistoryAdapter
import com.example.streamingapp.models.Episode
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.EpisodeHistoryResponse
import com.example.streamingapp.networks.responses.StatusBooleanResponse
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryActivity : AppCompatActivity() {
    private lateinit var historyToolbar: MaterialToolbar
    private lateinit var historyRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * This adapter and the paging fields below are not private, so code handed this activity, such
     * as the scroll listener or ClearHistoryCallback, can reach them.
     */
    lateinit var episodeHistoryRowAdapter: EpisodeHistoryAdapter
    /**
     * Asking for this page restarts paging and replaces the whole list.
     */
    private val startPage = 1
    var isLastPage = false
    @JvmField var isLoading = false
    /**
     * After a page loads, this holds the next page to ask for; on the last page it stays at that
     * page.
     */
    var currentPage = 1
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // bind views
        historyToolbar = findViewById(R.id.history_toolbar)
        historyRecycler = findViewById(R.id.rv_history)
        swipeRefresh = findViewById(R.id.swipe_refresh_history)
        episodeHistoryRowAdapter = EpisodeHistoryAdapter(this)
        sessionManager = SessionManager(this)

        setSupportActionBar(historyToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Pull-to-refresh reloads from the first page; the old rows are cleared only when that
        // answer arrives.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }
        setLoading(true)

        val linearLayoutManager  = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        historyRecycler.apply {
            layoutManager = linearLayoutManager
            adapter = episodeHistoryRowAdapter
        }
        episodeHistoryRowAdapter.setOnItemClick(object : EpisodeHistoryAdapter.OnItemClickListener{
            override fun onEpisodeRowClick(episode: Episode?) {
                // A null episode or movie puts null extras into the intent.
                val intent = Intent(this@HistoryActivity, EpisodeActivity::class.java)
                intent.putExtra("movie_title", episode?.movie?.name)
                intent.putExtra("movie_image", episode?.movie?.image)
                intent.putExtra("episode_id", episode?.id)
                startActivity(intent)
            }

            override fun onEpisodeRowDelete(episode: Episode?, position: Int) {
                // Rows without an id are ignored. The row is looked up again once the server
                // answers, since other rows may have gone or come by then.
                episode?.id?.let { removeHistory(it) }
            }
        })

        // The listener gets the layout manager and this activity, so it can read the paging
        // fields.
        historyRecycler.addOnScrollListener(HistoryScrollListener(linearLayoutManager, this))

        requestDataApi(startPage)
        setClearHistory()
        initAds()
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Results arrive asynchronously in the callbacks, which both end by resetting isLoading and
     * stopping the spinner.
     */
    fun requestDataApi(page: Int) {
        val apiInterface = ApiClient(this).apiService()
        apiInterface.getEpisodeHistory(page).enqueue(object : Callback<EpisodeHistoryResponse>{
            override fun onResponse(
                call: Call<EpisodeHistoryResponse>,
                response: Response<EpisodeHistoryResponse>
            ) {
                if (response.isSuccessful){
                    response.body()?.let { episodes ->
                        episodeHistoryRowAdapter.removeLoading()

                        // A first-page answer resets the counter and empties the list, so a
                        // refresh never duplicates rows.
                        if (page == startPage) {
                            currentPage = startPage
                            episodeHistoryRowAdapter.clearEpisodes()
                        }

                        // The check uses currentPage, not page: with last_page 3 and currentPage 1
                        // it is false, currentPage becomes 2 and a loading row is added; once
                        // currentPage reaches 3 it becomes true.
                        isLastPage = currentPage >= episodes.last_page

                        episodeHistoryRowAdapter.addEpisodes(episodes.data)
                        if (!isLastPage) {
                            currentPage++
                            episodeHistoryRowAdapter.setLoading()
                        }
                    }
                }

                // Runs for every response, including unsuccessful ones and empty bodies, so the
                // spinner always stops and paging may ask again.
                isLoading = false
                setLoading(false) // reset loading state

            }

            override fun onFailure(call: Call<EpisodeHistoryResponse>, t: Throwable) {
                isLoading = false
                setLoading(false)
            }
        })
    }

    private fun removeHistory(episodeId : Int){
        val apiInterface = ApiClient(this).apiService()
        apiInterface.postRemoveHistory(episodeId).enqueue(object : Callback<StatusBooleanResponse>{
            override fun onResponse(
                call: Call<StatusBooleanResponse>,
                response: Response<StatusBooleanResponse>
            ) {
                if (response.isSuccessful){
                    episodeHistoryRowAdapter.removeEpisodeWithId(episodeId)
                }
            }

            override fun onFailure(call: Call<StatusBooleanResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Nothing is sent unless the positive button is pressed; Cancel has no listener and only
     * closes the dialog, and ClearHistoryCallback handles the server's answer.
     */
    private fun setClearHistory(){
        val btnClearHistory = findViewById<MaterialButton>(R.id.btn_history_clear)
        btnClearHistory.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.are_you_sure)
            builder.setMessage(R.string.desc_clear_history)
            builder.setNegativeButton("Cancel", null)
            builder.setPositiveButton(getString(R.string.clear)){ _, _ ->
                val apiInterface = ApiClient(this).apiService()
                apiInterface.postClearHistory().enqueue(ClearHistoryCallback(this))
            }
            builder.show()
        }
    }

    /**
     * Only the swipe spinner changes here; isLoading and the adapter's own setLoading are
     * separate.
     */
    private fun setLoading(loading: Boolean){
        swipeRefresh.isRefreshing = loading
    }

    private fun initAds(){
        sessionManager.getConfigBoolean("ad_status_enable")
    }
}
