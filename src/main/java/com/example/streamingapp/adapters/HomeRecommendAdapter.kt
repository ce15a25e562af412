/*
 * Builds the "weekly hot" home-screen row: exactly one item whose large-card layout holds a title,
 * a "more" text and a horizontal RecyclerView fed by MovieLargeAdapter. The movie list may be null
 * or empty, and then the item still exists but its container layout is set to GONE. Movie taps
 * from the inner adapter and taps on "more" both go through the listener given to setOnItemClick,
 * which has to be registered before any click.
 */
package com.example.streamingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.R
import com.example.streamingapp.models.Movie

/**
 * Defaults to an empty list, and null is also accepted; onBindViewHolder treats both cases the
 * same way.
 */
class HomeRecommendAdapter(private val movies: List<Movie>? = emptyList())
    : RecyclerView.Adapter<HomeRecommendAdapter.ViewHolder>() {

    private lateinit var onItemClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onMovieClick(movie: Movie)
        fun onMovieMoreClick()
    }

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutMovie: LinearLayout = view.findViewById(R.id.layout_movies_list_large)
        val sectionTitle: TextView = view.findViewById(R.id.tv_movies_section_large)
        val sectionMore: TextView = view.findViewById(R.id.tv_movies_section_more_large)
        val sectionRecycler: RecyclerView = view.findViewById(R.id.rv_movies_section_large)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movies_list_large, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Always 1, even with no movies, so hiding the row is done through visibility inside the
        // bound view rather than by reporting zero items.
        return 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context

        // Both branches set visibility, because a recycled holder keeps whatever state its
        // previous bind left on it. In the else branch, the isNullOrEmpty contract smart-casts
        // movies to non-null, which is what lets it be passed to MovieLargeAdapter.
        if (movies.isNullOrEmpty())
        {
            holder.layoutMovie.visibility = View.GONE
        } else {
            holder.layoutMovie.visibility = View.VISIBLE

            holder.sectionTitle.text = context.getString(R.string.emoji_weekly_hot)

            // A fresh layout manager and inner adapter are created on every bind, replacing any
            // list that was attached earlier.
            val manager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = MovieLargeAdapter(context, movies)
            holder.sectionRecycler.layoutManager = manager
            holder.sectionRecycler.adapter = adapter

            adapter.setOnItemClick(object : MovieLargeAdapter.OnItemClickListener {
                override fun onMovieLargeClick(movie: Movie) {
                    onItemClickListener.onMovieClick(movie)
                }
            })

            holder.sectionMore.setOnClickListener {
                onItemClickListener.onMovieMoreClick()
            }
        }
    }
}
