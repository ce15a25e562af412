/*
 * Binds a fixed list of movies to compact rows showing the title, a relative update time, a
 * completion label and, if the stored show_image setting was on when the adapter was built, a
 * cover image loaded through Coil with rounded corners. Each row tap goes to the listener given
 * through setOnItemClick, which has to be registered before the first tap.
 */
package com.example.streamingapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.example.streamingapp.R
import com.example.streamingapp.models.Movie
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.dateStringAgo

class MovieSmallAdapter(context: Context, private val movies: List<Movie>) :
    RecyclerView.Adapter<MovieSmallAdapter.ViewHolder>() {

    /**
     * Lateinit with no default, so a tap before setOnItemClick has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnItemClickListener

    /**
     * Read once when the adapter is built, so a later change to the setting only shows in a newly
     * created adapter.
     */
    private val isShowImage: Boolean = SessionManager(context).getConfigBoolean("show_image")

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onMovieSmallClick(movie: Movie)
    }

    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val movieTitle: TextView = view.findViewById(R.id.tv_movie_title_small)
        val movieImage: ImageView = view.findViewById(R.id.iv_movie_image_small)
        val movieEpisode: TextView = view.findViewById(R.id.tv_movie_episode_small)
        val movieStatus: TextView = view.findViewById(R.id.iv_movie_status_small)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movies_small, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = movies[position]

        holder.movieTitle.text = movie.name
        holder.movieEpisode.text = dateStringAgo(movie.episode_update)
        // Only 0 counts as ongoing; any other value, such as 1 or 2, shows Completed.
        holder.movieStatus.text = if (movie.is_completed == 0) {
            "Ongoing"
        } else {
            "Completed"
        }

        if (isShowImage) {
            val movieImage = holder.movieImage
            val image = movie.image
            val loader: ImageLoader = Coil.imageLoader(movieImage.context)
            val builder = ImageRequest.Builder(movieImage.context)
                .data(image)
                .target(movieImage)
            // Coil takes this radius in pixels, so the corners are 15 px regardless of screen
            // density.
            builder.transformations(RoundedCornersTransformation(15f))
            loader.enqueue(builder.build())
        }

        // Set again on every bind, so a recycled holder reports the movie it currently shows
        // rather than an earlier one.
        holder.itemView.setOnClickListener {
            onItemClickListener.onMovieSmallClick(movie)
        }
    }

    override fun getItemCount(): Int {
        return movies.size
    }
}
