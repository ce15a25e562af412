/*
 * Lists watched-episode history in pages, using a placeholder row at the end as a loading
 * indicator. All rows live in one mutable list. setLoading appends DummyModels.episode and raises
 * isLoadingAdded, and while that flag holds, getItemViewType reports the last position as LOADING.
 * removeLoading takes the placeholder off again, and clearEpisodes resets the flag when the list
 * is refreshed. Every list change is followed by the matching notify call so RecyclerView's
 * positions stay in step. Row taps and delete taps go to the listener, which must be set through
 * setOnItemClick before any row is tapped.
 */
package com.example.streamingapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.example.streamingapp.R
import com.example.streamingapp.models.Episode
import com.example.streamingapp.utils.DummyModels
import com.example.streamingapp.utils.SessionManager

class EpisodeHistoryAdapter(context: Context):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 1
        private const val LOADING = 0
    }

    /**
     * Read once when the adapter is built, so a later change to the setting does not affect an
     * existing adapter.
     */
    private val isShowImage = SessionManager(context).getConfigBoolean("show_image")

    /**
     * lateinit: a tap before setOnItemClick throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnItemClickListener
    /**
     * True exactly while the last element of episodes is the loading placeholder.
     */
    private var isLoadingAdded = false

    private val episodes = mutableListOf<Episode>()

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    class ItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val episodeMovie: TextView = view.findViewById(R.id.tv_episode_movie_history_row)
        val episodeTitle: TextView = view.findViewById(R.id.tv_episode_title_history_row)
        val episodeImage: ImageView = view.findViewById(R.id.iv_episode_history_row)
        val episodeDelete: ImageButton = view.findViewById(R.id.btn_episode_history_delete_row)
    }

    class LoadingViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.pb_loading_row)
    }

    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            LOADING -> {
                val view = inflater.inflate(
                    R.layout.item_loading_row, parent, false
                )

                LoadingViewHolder(view)
            }

            ITEM -> {
                val view = inflater.inflate(
                    R.layout.item_episodes_history_row, parent, false
                )

                ItemViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(
                    R.layout.item_episodes_history_row, parent, false
                )

                ItemViewHolder(view)
            }
        }
    }

    override
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This is read for every position, including the loading placeholder, where it is the
        // dummy episode and goes unused.
        val data = episodes[position]

        when (getItemViewType(position)) {
            LOADING -> {
                val loadingViewHolder = holder as LoadingViewHolder

                loadingViewHolder.progressBar.visibility = View.VISIBLE
            }

            ITEM -> {
                val itemViewHolder = holder as ItemViewHolder

                itemViewHolder.episodeMovie.text = data?.movie?.name
                itemViewHolder.episodeTitle.text = data?.name

                if (isShowImage) {
                    itemViewHolder.episodeImage.load(data?.movie?.image) {
                        // Coil's corner radius is in pixels.
                        transformations(RoundedCornersTransformation(15f))
                    }
                }

                holder.itemView.setOnClickListener {
                    // The episode is captured at bind time, so a tap reports the episode that was
                    // bound to this row.
                    onItemClickListener.onEpisodeRowClick(data)
                }

                itemViewHolder.episodeDelete.setOnClickListener {
                    // Passes the row's position at the time of the tap, which the listener can hand
                    // back to removeEpisode.
                    onItemClickListener.onEpisodeRowDelete(data, holder.bindingAdapterPosition)
                }
            }
        }
    }

    override
    fun getItemCount(): Int {
        return episodes.size
    }

    override
    fun getItemViewType(position: Int): Int {
        // Example: with five elements and the placeholder added, position 4 is LOADING and
        // positions 0–3 are ITEM.
        return if (position == episodes.size - 1 && isLoadingAdded) { LOADING }
        else { ITEM }
    }

    fun clearEpisodes() {
        // The size is taken before clearing so the removal notice covers every old row, the
        // placeholder included.
        val size = episodes.size
        // A refresh can clear the list while its loading row is still in it.
        isLoadingAdded = false
        if (size > 0) {
            episodes.clear()

            notifyItemRangeRemoved(0, size)
        }
    }

    fun addEpisodes(episodes: List<Episode>) {
        // Call removeLoading first. Otherwise the placeholder stays in the middle of the list
        // while the flag marks the newly added last episode as the loading row.
        val start = itemCount
        this.episodes.addAll(episodes)

        notifyItemRangeInserted(start, episodes.size)
    }

    interface OnItemClickListener {
        fun onEpisodeRowClick(episode: Episode?)
        fun onEpisodeRowDelete(episode: Episode?, position: Int)
    }

    fun removeEpisode(position: Int) {
        // The position must index the current list, or removeAt throws IndexOutOfBoundsException.
        episodes.removeAt(position)

        notifyItemRemoved(position)
    }

    /** Removes the row of episode [id] wherever it is now; a row already gone is left alone. */
    fun removeEpisodeWithId(id: Int) {
        // When ids repeat, only the first matching row is removed.
        val position = episodes.indexOfFirst { it.id == id }
        if (position >= 0) removeEpisode(position)
    }

    fun setLoading() {
        isLoadingAdded = true

        episodes.add(DummyModels.episode)
        notifyItemInserted(episodes.size - 1)
    }

    fun removeLoading() {
        if (isLoadingAdded) {
            // The flag is cleared before removal so getItemViewType no longer treats the new last
            // row as loading.
            isLoadingAdded = false

            val position = episodes.size - 1

            if (episodes[position] != null) {
                episodes.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }
}
