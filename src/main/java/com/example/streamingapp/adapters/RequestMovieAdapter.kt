/*
 * Shows movie requests as rows with a name, a creation time, a colored status badge and a delete
 * button, and can append a progress row while more data loads. The loading row is a dummy entry in
 * the same list, and isLoadingAdded makes getItemViewType treat the last position as LOADING, so
 * the list and the flag have to change together. For paging, call setLoading before a fetch, then
 * removeLoading and then addRequestMovies; adding while the dummy is still last would leave it
 * mid-list as an ordinary row. Delete taps go to the listener, which removes rows through
 * removeRequestMovie or removeRequestMovieWithId.
 */
package com.example.streamingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.R
import com.example.streamingapp.models.RequestMovie
import com.example.streamingapp.utils.DummyModels
import com.example.streamingapp.utils.dateStringAgo

class RequestMovieAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through setOnItemClick before any delete button is tapped, or the lateinit
     * access throws.
     */
    private lateinit var onItemClickListener: OnItemClickListener

    private val requestMovies: MutableList<RequestMovie> = ArrayList()

    /**
     * Set by setLoading and cleared by removeLoading and clearRequestMovies; while it is true, the
     * last entry is treated as the loading row.
     */
    private var isLoadingAdded = false

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onRequestDelete(request: RequestMovie?, position: Int)
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val requestName: TextView = view.findViewById(R.id.tv_request_name_row)
        val requestDate: TextView = view.findViewById(R.id.tv_request_date_row)
        val requestStatus: TextView = view.findViewById(R.id.tv_request_status_row)
        val requestDelete: ImageButton = view.findViewById(R.id.btn_request_delete)

    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.pb_loading_row)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            ITEM -> {
                val viewItem = inflater.inflate(R.layout.item_request_row, parent, false)
                ItemViewHolder(viewItem)
            }
            LOADING -> {
                val viewItem = inflater.inflate(R.layout.item_loading_row, parent, false)
                LoadingViewHolder(viewItem)
            }
            else -> {
                val viewItem = inflater.inflate(R.layout.item_request_row, parent, false)
                ItemViewHolder(viewItem)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val request = requestMovies[position]
        val context = holder.itemView.context

        when(getItemViewType(position)) {
            ITEM -> {
                val holderItem = holder as ItemViewHolder
                holderItem.requestName.text = request?.name
                // The pattern expects milliseconds and a literal Z, and the text is read as UTC
                // before dateStringAgo formats it.
                holderItem.requestDate.text = dateStringAgo(
                    date = request?.created_at,
                    format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    timeZone = "UTC"
                )

                holderItem.requestDelete.setOnClickListener {
                    // The row's position at the time of the tap.
                    onItemClickListener.onRequestDelete(request, holder.bindingAdapterPosition)
                }

                // Only statuses 1 to 3 set the badge; any other value leaves the badge as this
                // holder was last bound.
                when(request?.status) {
                    ITEM_STATUS_PENDING -> {
                        holderItem.requestStatus.backgroundTintList = ContextCompat.getColorStateList(context, R.color.yellow_700)
                        holderItem.requestStatus.setTextColor(ContextCompat.getColor(context, R.color.black))
                        holderItem.requestStatus.text = context.getString(R.string.sent)
                    }
                    ITEM_STATUS_ACCEPT -> {
                        holderItem.requestStatus.backgroundTintList = ContextCompat.getColorStateList(context, R.color.green_500)
                        holderItem.requestStatus.setTextColor(ContextCompat.getColor(context, R.color.white))
                        holderItem.requestStatus.text = context.getString(R.string.accepted)
                    }
                    ITEM_STATUS_REJECTED -> {
                        holderItem.requestStatus.backgroundTintList = ContextCompat.getColorStateList(context, R.color.red_500)
                        holderItem.requestStatus.setTextColor(ContextCompat.getColor(context, R.color.white))
                        holderItem.requestStatus.text = context.getString(R.string.rejected)
                    }
                }
            }
            LOADING -> {
                val holderLoading = holder as LoadingViewHolder
                holderLoading.progressBar.visibility = View.VISIBLE
            }
        }

    }

    override fun getItemCount(): Int {
        return requestMovies.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 entries and the flag set, position 4 is LOADING and positions 0 to 3 are ITEM; an
        // empty list gives -1, which no position matches.
        return if (position == requestMovies.size - 1 && isLoadingAdded)
            LOADING
        else
            ITEM
    }

    fun clearRequestMovies() {
        val size = requestMovies.size
        // A refresh can clear the list while its loading row is still in it.
        isLoadingAdded = false
        if (size > 0) {
            requestMovies.clear()
            // Uses the size captured before clear, so the range covers every row that was shown.
            notifyItemRangeRemoved(0, size)
        }
    }

    fun addRequestMovies(movies: List<RequestMovie>) {
        // The new rows start after the current ones: 10 existing rows plus 3 added notifies
        // positions 10 to 12.
        val start = itemCount
        requestMovies.addAll(movies)
        notifyItemRangeInserted(start, movies.size)
    }

    fun removeRequestMovie(position: Int) {
        // position must lie within 0 until size, or removeAt throws IndexOutOfBoundsException.
        requestMovies.removeAt(position)
        notifyItemRemoved(position)
    }

    /** Removes the row of request [id] wherever it is now; a row already gone is left alone. */
    fun removeRequestMovieWithId(id: Int) {
        // Searching by id instead of relying on a remembered position stays correct after other
        // rows were removed or inserted.
        val position = requestMovies.indexOfFirst { it.id == id }
        if (position >= 0) removeRequestMovie(position)
    }

    fun setLoading() {
        isLoadingAdded = true
        val requestMovie = DummyModels.requestMovie
        // The dummy goes last, which is where getItemViewType looks for it.
        requestMovies.add(requestMovie)
        notifyItemInserted(requestMovies.size - 1)
    }

    fun removeLoading() {
        // Does nothing when no loading row was added, so it can be called after every fetch.
        if (isLoadingAdded) {
            isLoadingAdded = false
            // Removes whatever entry is last, so this relies on nothing having been appended since
            // setLoading.
            val position = requestMovies.size - 1
            val dummy = requestMovies[position]
            if (dummy != null) {
                requestMovies.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    companion object {
        private const val LOADING = 0
        private const val ITEM = 1

        private const val ITEM_STATUS_PENDING = 1
        private const val ITEM_STATUS_ACCEPT = 2
        private const val ITEM_STATUS_REJECTED = 3
    }
}
