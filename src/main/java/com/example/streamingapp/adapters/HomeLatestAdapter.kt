/*
 * Shows a single "latest update" row on the home screen: one section view whose title comes from a
 * string resource and whose nested horizontal RecyclerView lists the whole movie list through a
 * MovieSmallAdapter. Taps on a movie in the inner list, and taps on the "more" text, are both
 * forwarded to the one listener stored by setOnItemClick, so that method has to be called before
 * the user can tap anything.
 */
package com.example.streamingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.R
import com.example.streamingapp.models.Movie

class HomeLatestAdapter(private val movies: List<Movie>)
    : RecyclerView.Adapter<HomeLatestAdapter.ViewHolder>()
{

    /**
     * This is read only inside click callbacks, so it needs no value until the first tap, but
     * reading it before setOnItemClick has run throws because it is lateinit.
     */
    private lateinit var onItemClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onMovieClick(movie: Movie)
        fun onMovieMoreClick()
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
        // Always one row, however many movies there are: the whole list goes into this row's
        // nested RecyclerView, so an empty list still shows the title and the "more" text.
        return 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context

        holder.sectionTitle.text = holder.itemView.context.getString(R.string.latest_update)

        // A new layout manager and a new inner adapter are made on each bind, so binding a row
        // again replaces its previous inner list instead of updating it.
        val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = MovieSmallAdapter(context, movies)
        holder.sectionRecycler.layoutManager = manager
        holder.sectionRecycler.adapter = adapter

        adapter.setOnItemClick(object : MovieSmallAdapter.OnItemClickListener {
            override fun onMovieSmallClick(movie: Movie) {
                onItemClickListener.onMovieClick(movie)
            }
        })

        holder.sectionMore.setOnClickListener {
            onItemClickListener.onMovieMoreClick()
        }
    }
}
