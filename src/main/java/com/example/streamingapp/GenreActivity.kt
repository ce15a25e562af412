/*
 * Shows the genres returned by the API in a vertical list and opens a genre detail screen when one
 * is tapped. requestGenresData runs once at creation and again on each pull-to-refresh. It turns
 * the spinner on, and its callback turns it off on any response or failure. Only a successful,
 * non-null body reaches setGenresData, which builds a fresh adapter for that list.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.streamingapp.adapters.GenreRowAdapter
import com.example.streamingapp.models.Genre
import com.example.streamingapp.networks.ApiClient
import com.google.android.material.appbar.MaterialToolbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GenreActivity : AppCompatActivity() {

    private lateinit var genreToolbar: MaterialToolbar
    private lateinit var genreRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genre)

        genreToolbar = findViewById(R.id.genre_toolbar)
        genreRecycler = findViewById(R.id.rv_genre)
        swipeRefresh = findViewById(R.id.swipe_refresh_genre)

        setSupportActionBar(genreToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        requestGenresData()

        swipeRefresh.setOnRefreshListener {
            requestGenresData()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun requestGenresData() {
        setLoading(true)
        ApiClient(this)
            .apiService()
            .getGenres()
            .enqueue(object : Callback<List<Genre>> {
                override fun onResponse(
                    call: Call<List<Genre>>,
                    response: Response<List<Genre>>
                ) {
                    // An unsuccessful status code or a null body leaves the rows already shown in
                    // place; only the spinner stops.
                    if (response.isSuccessful) {
                        val genres = response.body()
                        genres?.let {
                            setGenresData(it)
                        }
                    }
                    setLoading(false)
                }

                override fun onFailure(call: Call<List<Genre>>, t: Throwable) {
                    setLoading(false)
                }
            })
    }

    /**
     * Builds a new adapter and layout manager on every call, so each refresh replaces the whole
     * list. The click listener must therefore be attached again to the new adapter.
     */
    private fun setGenresData(genres: List<Genre>) {
        val genreRowAdapter = GenreRowAdapter(genres)

        genreRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        genreRecycler.adapter = genreRowAdapter

        genreRowAdapter.setOnItemClick(object : GenreRowAdapter.OnItemClickListener {
            override fun onGenreClick(genre: Genre) {
                // Shows the genre name briefly, then passes its id and name under the "id" and
                // "name" extras, which are the keys the detail screen has to read.
                Toast.makeText(this@GenreActivity, genre.name, Toast.LENGTH_SHORT).show()
                val intent = Intent(this@GenreActivity, GenreDetailActivity::class.java)
                intent.putExtra("id", genre.id)
                intent.putExtra("name", genre.name)
                startActivity(intent)
            }
        })
    }

    /**
     * Starts or stops the pull-to-refresh spinner, which also marks the initial load.
     */
    private fun setLoading(loading: Boolean) {
        swipeRefresh.isRefreshing = loading
    }
}
