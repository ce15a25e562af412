/*
 * Shows the user's movie requests as a paged list with pull-to-refresh, and lets the user add a
 * request through a dialog or delete one after confirming. Each page load goes through
 * requestDataApi, whose callback either resets the adapter or appends rows to it, then moves
 * currentPage forward. The paging fields isLoading, isLastPage and currentPage are public, and the
 * activity itself is handed to RequestScrollListener and RequestDeleteCallback. A successful new
 * request reloads the list from startPage.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.streamingapp.adapters.RequestMovieAdapter
import com.example.streamingapp.models.RequestMovie
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.RequestMoviesResponse
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestActivity : AppCompatActivity() {

    private lateinit var requestToolbar : MaterialToolbar
    private lateinit var requestRecycler : RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnRequestAdd : FloatingActionButton
    /**
     * Public and assigned in onCreate, so reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var requestRowAdapter : RequestMovieAdapter
    private lateinit var tvRequestAttention : TextView
    private lateinit var sessionManager: SessionManager

    @JvmField var isLoading = false
    var isLastPage = false
    val startPage = 1
    /**
     * After a response is handled, this holds the next page to ask for, unless isLastPage is true,
     * in which case it stays on the last page loaded.
     */
    var currentPage = startPage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request)

        requestToolbar = findViewById(R.id.request_toolbar)
        requestRecycler = findViewById(R.id.rv_request)
        swipeRefresh = findViewById(R.id.swipe_refresh_request)
        btnRequestAdd = findViewById(R.id.btn_request_add)
        tvRequestAttention = findViewById(R.id.tv_request_attention)
        requestRowAdapter = RequestMovieAdapter()
        sessionManager = SessionManager(this)

        setSupportActionBar(requestToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // A refresh always asks for startPage, which makes the callback clear the existing rows
        // rather than append to them.
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi(startPage)
        }

        // Starts the spinner before the first load in onCreate; the load's callback stops it.
        setLoading(true)

        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        requestRecycler.layoutManager = linearLayoutManager
        requestRecycler.adapter = requestRowAdapter

        requestRecycler.addOnScrollListener(RequestScrollListener(linearLayoutManager, this))

        // The adapter passes the row's RequestMovie and position. A null request is ignored and no
        // dialog is shown.
        requestRowAdapter.setOnItemClick(object : RequestMovieAdapter.OnItemClickListener{
            override fun onRequestDelete(request: RequestMovie?, position: Int) {
                if (request != null) {
                    val builder = AlertDialog.Builder(this@RequestActivity)
                    builder.setTitle(R.string.are_you_sure)
                    builder.setMessage(R.string.delete_requested_movie)
                    // The request's id goes to the delete callback, which finds its row again when
                    // the server answers, as other rows may have gone by then.
                    builder.setPositiveButton(R.string.delete) { _, _ ->
                        ApiClient(this@RequestActivity).apiService().postDeleteRequestMovies(request.id).enqueue(RequestDeleteCallback(this@RequestActivity, request.id))
                    }
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.show()

                }
            }
        })

        setRequestAttention()

        // Runs after the adapter and listeners are attached, so the first page's rows have
        // somewhere to go.
        requestDataApi(startPage)
        addNewRequestMovie()

        initAds()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        // Sends the toolbar's up arrow through the back dispatcher, so it behaves like the system
        // back action.
        return super.onSupportNavigateUp()
    }

    fun requestDataApi(page : Int) {
        ApiClient(this).apiService().getRequestMovies(page).enqueue(object : Callback<RequestMoviesResponse> {
            override fun onResponse(call: Call<RequestMoviesResponse>, response: Response<RequestMoviesResponse>) {
                if (response.isSuccessful) {
                    val requestMovies = response.body()
                    if (requestMovies != null) {
                        // The loading marker is removed before the new rows are added and is set
                        // again only when more pages remain.
                        requestRowAdapter.removeLoading()

                        // A startPage response comes from the first load, a refresh or a new
                        // request. It resets paging and drops the old rows so the list is not
                        // duplicated.
                        if (page == startPage) {
                            currentPage = startPage
                            requestRowAdapter.clearRequestMovies()
                        }

                        // Compares currentPage, not the page argument. With last_page 3: page 1
                        // gives 1 >= 3 false and currentPage becomes 2; page 2 gives 2 >= 3 false
                        // and it becomes 3; page 3 gives 3 >= 3 true, so currentPage stays 3.
                        isLastPage = currentPage >= requestMovies.last_page

                        requestRowAdapter.addRequestMovies(requestMovies.data)

                        if (!isLastPage){
                            currentPage++
                            requestRowAdapter.setLoading()
                        }
                    }
                }
                // This runs for error responses and null bodies too, so the refresh spinner always
                // stops and paging may ask again once a response arrives.
                isLoading = false
                setLoading(false)
            }

            // On a network failure the rows and currentPage stay as they were, so the next request
            // asks for the same page again.
            override fun onFailure(call: Call<RequestMoviesResponse>, t: Throwable) {
                isLoading = false
                setLoading(false)
            }
        })
    }

    /**
     * Each tap on the add button builds a new dialog with its own views, so no dialog state
     * carries over between taps.
     */
    private fun addNewRequestMovie() {
        btnRequestAdd.setOnClickListener {
            val alertDialog = AlertDialog.Builder(this).create()
            val dialogView = layoutInflater.inflate(R.layout.dialog_request_movie, null)

            val etNameRequest = dialogView.findViewById<EditText>(R.id.et_name_request_dialog)
            val etNotesRequest = dialogView.findViewById<EditText>(R.id.et_notes_request_dialog)
            val btnSubmitRequest = dialogView.findViewById<MaterialButton>(R.id.btn_submit_request_dialog)
            val btnCancelRequest = dialogView.findViewById<MaterialButton>(R.id.btn_cancel_request_dialog)
            val pbRequestDialogProgress = dialogView.findViewById<ProgressBar>(R.id.pb_request_movie)
            val tvRequestDescription = dialogView.findViewById<TextView>(R.id.tv_request_info)

            alertDialog.setView(dialogView)
            alertDialog.show()

            btnSubmitRequest.setOnClickListener {
                // Both fields are trimmed, so a name made only of spaces counts as empty. Notes
                // may be sent empty.
                val name = etNameRequest.text.toString().trim()
                val notes = etNotesRequest.text.toString().trim()

                if (name.isEmpty()) {
                    etNameRequest.error = getString(R.string.required)
                } else {
                    pbRequestDialogProgress.visibility = View.VISIBLE
                    // The submit button stays disabled while the call is in flight, which blocks
                    // duplicate submissions. Both callbacks enable it again.
                    btnSubmitRequest.isEnabled = false

                    ApiClient(this).apiService().postStoreRequestMovies(name, notes).enqueue(object : Callback<RequestMovie>{
                        override fun onResponse(call: Call<RequestMovie>, response: Response<RequestMovie>) {
                            if (response.isSuccessful) {
                                alertDialog.dismiss()
                                requestDataApi(startPage)
                            } else {
                                tvRequestDescription.visibility = View.VISIBLE
                                tvRequestDescription.text = getString(R.string.desc_request_quota_exceed)
                            }
                            pbRequestDialogProgress.visibility = View.GONE
                            btnSubmitRequest.isEnabled = true
                        }

                        // A network failure leaves the dialog open with no message, so the user
                        // can submit again.
                        override fun onFailure(call: Call<RequestMovie>, t: Throwable) {
                            pbRequestDialogProgress.visibility = View.GONE
                            btnSubmitRequest.isEnabled = true
                        }
                    })
                }
            }

            btnCancelRequest.setOnClickListener {
                alertDialog.dismiss()
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        swipeRefresh.isRefreshing = loading
    }

    private fun setRequestAttention() {
        tvRequestAttention.isSelected = true
        // The attention text only becomes clickable when the config holds banned_accounts_url.
        // Without it, tapping the text does nothing.
        val url = sessionManager.getConfigString("banned_accounts_url")
        if (url != null) {
            tvRequestAttention.setOnClickListener {
                val webviewIntent = Intent(this, WebviewActivity::class.java)
                // Passes the title and url to WebviewActivity under the "title" and "url" extra
                // keys.
                webviewIntent.putExtra("title", getString(R.string.banned_list))
                webviewIntent.putExtra("url", url)
                startActivity(webviewIntent)
            }
        }
    }

    private fun initAds() {
        sessionManager.getConfigBoolean("ad_status_enable")
    }
}
