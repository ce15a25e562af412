/*
 * Lists Movie entries as large cards from one fixed list in adapter order. Each card shows the
 * name, rating, formatted view count, last episode and, depending on a config flag, a rounded
 * image. Clicks go out through the listener set with setOnItemClick.
 */
package com.example.streamingapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import com.example.streamingapp.R
import com.example.streamingapp.models.Movie
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.prettyCount

class MovieLargeAdapter(context: Context, private val movies: List<Movie>) :
    RecyclerView.Adapter<MovieLargeAdapter.ViewHolder>() {

    /**
     * Lateinit: setOnItemClick must be called before any card is clicked, or the click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnItemClickListener
    /**
     * Read once at construction, so the show_image setting is fixed for this adapter: either every
     * bind loads its image or none does.
     */
    private val isShowImage: Boolean = SessionManager(context).getConfigBoolean("show_image")

    interface OnItemClickListener {
        fun onMovieLargeClick(movie: Movie)
    }

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_movies_large, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val movie: Movie = movies[position]

        with(holder) {
            movieTitle.text = movie.name
            movieRating.text = movie.rating
            // The view count goes through prettyCount, and both counts are placed into string
            // resources that supply the surrounding wording.
            movieViews.text = context.getString(R.string.value_views, movie.views.prettyCount())
            movieEpisode.text = context.getString(R.string.value_episode, movie.last)

            //Image View
            if (isShowImage) movieImage.load(movie.image) {
                transformations(RoundedCornersTransformation(25f))
            }

            // Each bind replaces the click listener, so a recycled holder reports the movie it now
            // shows.
            itemView.setOnClickListener { onItemClickListener.onMovieLargeClick(movie) }
        }
    }

    override fun getItemCount(): Int {
        return movies.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val movieTitle: TextView = view.findViewById(R.id.tv_movie_title_large)
        val movieImage: ImageView = view.findViewById(R.id.iv_movie_image_large)
        val movieRating: TextView = view.findViewById(R.id.tv_movie_rating_large)
        val movieViews: TextView = view.findViewById(R.id.tv_movie_views_large)
        val movieEpisode: TextView = view.findViewById(R.id.tv_movie_episode_large)
    }

}
