/*
 * Checks what the list adapters report to RecyclerView, with no activity involved. pagedLists
 * wraps five paged adapters in Paged, so that a single loop can put each through the same sequence
 * of appending, adding the loading row, clearing and removing it, while an observer records the
 * insertions. A second test binds one GenreRowAdapter row for a genre with an empty name and reads
 * the letter it shows.
 */
package com.example.streamingapp

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.streamingapp.adapters.EpisodeHistoryAdapter
import com.example.streamingapp.adapters.GenreRowAdapter
import com.example.streamingapp.adapters.MovieDetailAdapter
import com.example.streamingapp.adapters.MovieOngoingAdapter
import com.example.streamingapp.adapters.MovieRowAdapter
import com.example.streamingapp.adapters.RequestMovieAdapter
import com.example.streamingapp.models.Genre
import com.example.streamingapp.utils.DummyModels
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the list adapters tell RecyclerView, whichever screen shows them. */
@RunWith(RobolectricTestRunner::class)
class ListAdaptersTest {
    /**
     * Used to build the adapters that take a context, and the parent for the genre row's view
     * holder.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A paged list: [add] appends that many rows; the rest are the adapter's own calls. */
    private class Paged(
        val adapter: RecyclerView.Adapter<*>, val add: (Int) -> Unit, val setLoading: () -> Unit,
        val removeLoading: () -> Unit, val clear: () -> Unit,
    )

    /**
     * Builds fresh adapters on each call; ids are numbered from 1 by copying the dummy models, so
     * the rows in a batch differ from one another.
     */
    private fun pagedLists(): List<Paged> {
        val movies = { n: Int -> List(n) { DummyModels.movie.copy(id = it + 1) } }
        val episodes = { n: Int -> List(n) { DummyModels.episode.copy(id = it + 1) } }
        val row = MovieRowAdapter(context)
        val ongoing = MovieOngoingAdapter(context)
        val detail = MovieDetailAdapter(hashMapOf())
        val history = EpisodeHistoryAdapter(context)
        val requests = RequestMovieAdapter()
        return listOf(
            Paged(row, { row.addMovies(movies(it)) }, row::setLoading, row::removeLoading, row::clearMovies),
            Paged(ongoing, { ongoing.addMovies(movies(it)) }, ongoing::setLoading, ongoing::removeLoading, ongoing::clearMovies),
            Paged(detail, { detail.addEpisodes(episodes(it)) }, detail::setLoading, detail::removeLoading, detail::clearEpisodes),
            Paged(history, { history.addEpisodes(episodes(it)) }, history::setLoading, history::removeLoading, history::clearEpisodes),
            Paged(requests, { requests.addRequestMovies(List(it) { n -> DummyModels.requestMovie.copy(id = n + 1) }) },
                requests::setLoading, requests::removeLoading, requests::clearRequestMovies),
        )
    }

    @Test
    fun pagesAndTheLoadingRowArriveAsInsertionsAndARefreshEndsLoading() {
        for (list in pagedLists()) {
            // Used as the assertion message, so a failure names the adapter that broke.
            val name = list.adapter.javaClass.simpleName
            val inserted = mutableListOf<Pair<Int, Int>>()
            // Only insertions are recorded; changes and removals are not checked here.
            list.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    inserted += positionStart to itemCount
                }
            })
            // The count before any add, which need not be zero for every adapter.
            val start = list.adapter.itemCount
            list.add(2)
            list.add(3)
            list.setLoading()
            // With start 0 this expects (0,2), (2,3) and (5,1): each batch is inserted at the
            // current end, and the loading row comes after both batches.
            assertEquals(name, listOf(start to 2, start + 2 to 3, start + 5 to 1), inserted)

            // A refresh clears the list while its loading row is in it: the next row is a real one.
            list.clear()
            list.add(1)
            list.removeLoading()
            // After the clear the count is back to start and one row is added, so removeLoading
            // must leave that real row in place; with start 0 the count is 1.
            assertEquals(name, start + 1, list.adapter.itemCount)
        }
    }

    @Test
    fun aGenreWithoutANameGetsNoLetter() {
        val adapter = GenreRowAdapter(listOf(Genre(1, "")))
        // Creates the holder with a plain FrameLayout parent and view type 0, then binds position
        // 0 into it.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        // A genre with an empty name shows an empty letter.
        assertEquals("", holder.genreAlphabet.text.toString())
    }
}
