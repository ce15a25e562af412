/*
 * Lists one home-screen row per MovieSection, each showing the section's title and its movies in a
 * horizontal MovieSmallAdapter list. Movie taps are passed on unchanged. A tap on "more" builds a
 * Genre from the section's genre_id and title, so the receiver knows which genre was asked for.
 * Both routes call the listener given to setOnItemClick, so that listener must be set before the
 * user taps.
 */
package com.example.streamingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.R
import com.example.streamingapp.models.Genre
import com.example.streamingapp.models.Movie
import com.example.streamingapp.models.MovieSection

class HomeSectionAdapter(private val movieSection: List<MovieSection>)
    : RecyclerView.Adapter<HomeSectionAdapter.ViewHolder>() {

    private lateinit var onItemClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onMovieSectionClick(movie: Movie)
        fun onMovieMoreClick(genre: Genre)
    }

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sectionTitle: TextView = view.findViewById(R.id.tv_movies_section)
        val sectionMore: TextView = view.findViewById(R.id.tv_movies_section_more)
        val sectionRecycler: RecyclerView = view.findViewById(R.id.rv_movies_section)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movies_list_section, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // One row per section, so an empty list shows nothing at all, unlike the fixed single row
        // used by the latest and recommended adapters.
        return movieSection.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position ranges over 0 until movieSection.size, as reported by getItemCount; for
        // example, three sections bind positions 0, 1 and 2.
        val section = movieSection[position]
        val context = holder.itemView.context

        holder.sectionTitle.text = section.title

        // The inner adapter is rebuilt on each bind, so a recycled holder shows only the movies of
        // the section it now represents.
        val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = MovieSmallAdapter(context, section.movies)
        holder.sectionRecycler.layoutManager = manager
        holder.sectionRecycler.adapter = adapter

        adapter.setOnItemClick(object : MovieSmallAdapter.OnItemClickListener {
            override fun onMovieSmallClick(movie: Movie) {
                onItemClickListener.onMovieSectionClick(movie)
            }
        })

        // The lambda captures this bind's section and is replaced on every bind, so a recycled
        // holder reports the genre it currently shows; for example, genre_id 5 with title Action
        // yields Genre(5, Action).
        holder.sectionMore.setOnClickListener {
            val genre = Genre(section.genre_id, section.title)
            onItemClickListener.onMovieMoreClick(genre)
        }
    }
}
