/*
 * Shows a fixed list of genres, each row pairing the first character of the genre's name with the
 * full name. The list is used exactly as passed in. Taps on the name are forwarded to a listener,
 * which must be set through setOnItemClick before any tap.
 */
package com.example.streamingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.R
import com.example.streamingapp.models.Genre

class GenreRowAdapter(private val genres: List<Genre>):
    RecyclerView.Adapter<GenreRowAdapter.ViewHolder>() {

    private lateinit var onItemClickListener: OnItemClickListener

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val genreAlphabet: TextView = view.findViewById(R.id.tv_genre_list_alphabet)
        val genreName: TextView = view.findViewById(R.id.tv_genre_list_name)
    }

    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre_list, parent, false)

        return ViewHolder(view)
    }

    override
    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = genres[position]

        // For example, "Action" gives "A". An empty name gives "" rather than throwing.
        holder.genreAlphabet.text = data.name.take(1)

        holder.genreName.text = data.name
        // Only the name text is clickable, not the whole row or the letter beside it.
        holder.genreName.setOnClickListener {
            onItemClickListener.onGenreClick(data)
        }
    }

    override
    fun getItemCount(): Int {
        return genres.size
    }

    interface OnItemClickListener {
        fun onGenreClick(genre: Genre)
    }
}
