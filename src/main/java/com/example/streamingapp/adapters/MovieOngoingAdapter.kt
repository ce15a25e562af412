/*
 * Supplies a RecyclerView with movie rows that carry a weekday header, plus an optional trailing
 * loading row for paging. The list movies and the flag isLoadingAdded are shared state: each
 * mutating method changes them and sends the matching notify call, and getItemViewType reads them
 * to decide which position is the loading row. A page load is expected to go setLoading, then
 * removeLoading, then addMovies, so the placeholder stays last. setOnItemClick must run before any
 * row is tapped, since the listener is lateinit.
 */
package com.example.streamingapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.example.streamingapp.R
import com.example.streamingapp.models.Movie
import com.example.streamingapp.utils.DummyModels
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.dateStringAgo
import com.example.streamingapp.utils.prettyCount
import com.google.android.material.button.MaterialButton

class MovieOngoingAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Lateinit, so tapping a row before setOnItemClick has been called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnItemClickListener
    /**
     * Read once when the adapter is built; a later change to the show_image setting only takes
     * effect in a new adapter.
     */
    private val isShowImage = SessionManager(context).getConfigBoolean("show_image")
    private var isLoadingAdded = false
    /**
     * Element type is nullable; while isLoadingAdded is true the last element is the loading
     * placeholder rather than a real movie.
     */
    private val movies = mutableListOf<Movie?>()

    interface OnItemClickListener {
        fun onMovieLargeClick(movie: Movie?)
    }

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            LOADING -> LoadingViewHolder(
                inflater.inflate(
                    R.layout.item_loading_row,
                    parent,
                    false
                )
            )
            ITEM -> ItemViewHolder(
                inflater.inflate(
                    R.layout.item_movies_ongoing,
                    parent,
                    false
                )
            )
            else -> ItemViewHolder(
                inflater.inflate(
                    R.layout.item_movies_ongoing,
                    parent,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Read before the type switch, so for the loading row this is the placeholder, which the
        // LOADING branch never uses.
        val movie = movies[position]
        val context = holder.itemView.context
        when (getItemViewType(position)) {
            LOADING -> {
                (holder as LoadingViewHolder).progressBar.visibility = View.VISIBLE
            }
            ITEM -> {
                (holder as ItemViewHolder).run {
                    movieTitle.text = movie?.name
                    movieRating.text = movie?.rating
                    movieDate.text = dateStringAgo(movie?.episode_update)
                    movieViews.text = movie?.views.prettyCount()
                    movieEpisode.text = context.getString(R.string.value_episode, movie?.last)
                    movieStatus.text = context.getString(R.string.ongoing)
                    if (isShowImage) {
                        movieImage.load(movie?.image) {
                            transformations(RoundedCornersTransformation(15f))
                        }
                    }
                    // The lambda captures this row's movie; each bind replaces the listener, so a
                    // recycled view reports the movie it currently shows.
                    holder.itemView.setOnClickListener { onItemClickListener.onMovieLargeClick(movie) }

                    // Show the day header only on the first item of each day group
                    movie?.let {
                        // Each movie's ongoing value is used as an index into this array, so it
                        // must lie within the array's bounds.
                        val days = context.resources.getStringArray(R.array.days_array)
                        if (position > 0) {
                            val prev: Movie? = movies[position - 1]
                            // The header shows only where ongoing differs from the previous item;
                            // for ongoing values 2, 2, 3 it shows at positions 0 and 2 and is
                            // hidden at 1.
                            if ((prev?.ongoing == movie.ongoing)) {
                                // Set to GONE explicitly because a recycled view may still be
                                // showing a header from an earlier binding.
                                movieOngoing.visibility = View.GONE
                            } else {
                                movieOngoing.visibility = View.VISIBLE
                                movieOngoing.text = days[movie.ongoing]
                            }
                        } else {
                            // The first position has no predecessor to compare, so it always
                            // starts a day group.
                            movieOngoing.visibility = View.VISIBLE
                            movieOngoing.text = days[movie.ongoing]
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return movies.size
    }

    override fun getItemViewType(position: Int): Int {
        // With five movies plus the placeholder the size is 6, so only position 5 is LOADING, and
        // only while the flag is set.
        return if (position == movies.size -1 && isLoadingAdded) LOADING else ITEM
    }


    fun clearMovies() {
        val size = movies.size
        // A refresh can clear the list while its loading row is still in it.
        isLoadingAdded = false
        // The flag is reset even when the list is already empty; the removal notice is sent only
        // when rows actually existed.
        if (size > 0) {
            movies.clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    fun addMovies(movies: List<Movie>) {
        // Insertion starts at the old count: with 10 rows and a 20-item page, rows 10 to 29 are
        // announced as inserted.
        val start = itemCount
        this.movies.addAll(movies)
        notifyItemRangeInserted(start, movies.size)
    }

    fun setLoading() {
        isLoadingAdded = true
        // The placeholder gives the loading row its own slot, so itemCount and positions stay
        // aligned with the list.
        movies.add(DummyModels.movie)
        notifyItemInserted(movies.size - 1)
    }

    fun removeLoading() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            val position = movies.size -1
            // Only the last element is removed, which relies on no movies having been appended
            // after setLoading.
            if (movies[position] != null) {
                movies.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val movieImage: ImageView = view.findViewById(R.id.iv_movie_image_ongoing)
        val movieTitle: TextView = view.findViewById(R.id.tv_movie_title_ongoing)
        val movieEpisode: TextView = view.findViewById(R.id.tv_movie_episode_ongoing)
        val movieDate: TextView = view.findViewById(R.id.tv_movie_date_ongoing)
        val movieStatus: TextView = view.findViewById(R.id.tv_movie_status_ongoing)
        val movieRating: TextView = view.findViewById(R.id.tv_movie_rating_ongoing)
        val movieViews: TextView = view.findViewById(R.id.tv_movie_views_ongoing)
        /**
         * Day header button, reset on every bind of a non-null movie.
         */
        val movieOngoing: MaterialButton = view.findViewById(R.id.btn_movie_ongoing)

    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.pb_loading_row)
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        private const val LOADING = 0
        private const val ITEM = 1
    }
}
