/*
 * Shows one title's detail screen as a list. Adapter position 0 is a header built from the movie
 * map, and each later position is an episode read from episodes at index position - 1. Paging is
 * driven from outside through clearEpisodes, addEpisodes, setLoading and removeLoading, which keep
 * the episode list and the isLoadingAdded flag in step and send the matching insert or remove
 * notices. A loading row is a placeholder entry appended to episodes, so it counts in
 * getItemCount. It is told apart only by being last while the flag is set.
 */
package com.example.streamingapp.adapters

import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.example.streamingapp.R
import com.example.streamingapp.models.Episode
import com.example.streamingapp.utils.DummyModels
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.dateServerConvert

class MovieDetailAdapter(private val movie: HashMap<String, String?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Lateinit: setOnItemClick must run before any episode row is clicked, or the click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: OnItemClickListener
    /**
     * True while the last entry in episodes is the loading placeholder; getItemViewType uses it to
     * turn that last position into a LOADING row.
     */
    private var isLoadingAdded: Boolean = false

    /**
     * Episodes in display order, nulls allowed; list index i is shown at adapter position i + 1
     * because the header takes position 0.
     */
    private val episodes: MutableList<Episode?> = mutableListOf<Episode?>()

    interface OnItemClickListener {
        fun onEpisodeClick(movie: HashMap<String, String?>, episode: Episode?)
    }

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HEADER -> {
                val headerView = inflater.inflate(R.layout.item_movies_detail, parent, false)
                HeaderViewHolder(headerView)
            }
            LOADING -> {
                val loadingView = inflater.inflate(R.layout.item_loading_row, parent, false)
                LoadingViewHolder(loadingView)
            }
            ITEM -> {
                val episodeView = inflater.inflate(R.layout.item_episodes_row, parent, false)
                ItemViewHolder(episodeView)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.item_episodes_row, parent, false)
                ItemViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            HEADER -> {
                // Session config is read on every header bind, so a changed ad flag or banner id
                // takes effect the next time the header is bound.
                val session = SessionManager(holder.itemView.context)
                val adEnable = session.getConfigBoolean("ad_status_enable")
                (holder as HeaderViewHolder).apply {
                    movieName.text = movie["name"]
                    movieRating.text = movie["rating"]
                    movieGenre.text = movie["genres"]
                    movieStatus.text =
                        if (movie["isCompleted"] == "0") "Ongoing" else "Completed"
                    //Image View
                    movieImage.load(movie["image"]) {
                        transformations(RoundedCornersTransformation(15f))
                    }

                    //Expand The Movie's Description
                    if (!movie["description"].isNullOrEmpty()) {
                        movieDesc.visibility = View.VISIBLE
                        // The flag lives in this bind's click closure, so every rebind starts
                        // collapsed. The first tap expands to up to 50 lines with a Show less
                        // link, and the next tap collapses again.
                        var isDescSpanned = false
                        setSpannedDescription(movieDesc, movie["description"])
                        movieDesc.setOnClickListener {
                            when (isDescSpanned) {
                                true -> {
                                    setSpannedDescription(movieDesc, movie["description"])
                                    isDescSpanned = false
                                }
                                else -> {
                                    movieDesc.maxLines = 50
                                    val moreText = "<span style='color:#00B4D8'>Show less</span>"
                                    // The flag is set inside the posted task, so it turns true
                                    // only once the expanded text is actually shown.
                                    movieDesc.post {
                                        val spannedDescription = HtmlCompat.fromHtml(
                                            movie["description"] + moreText,
                                            HtmlCompat.FROM_HTML_MODE_COMPACT)
                                        movieDesc.text = spannedDescription
                                        isDescSpanned = true
                                    }
                                }
                            }
                        }
                    }

                    //Load The Ad
                    if (adEnable) {
                        val maxBannerAdId = session.getConfigString("max_banner_id")
                        if (maxBannerAdId != null) {
                            // A new banner view is made on every header bind. The listener is
                            // attached before loadAd so the load result reaches it, showing the
                            // container on success and hiding it on failure.
                            val maxAdView = MaxAdView(maxBannerAdId, holder.itemView.context)
                            maxAdView.setListener(object: MaxAdViewAdListener{
                                override fun onAdLoaded(ad: MaxAd?) {
                                    holder.maxBannerAds.visibility = View.VISIBLE
                                }

                                override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                                    Log.e("Applovin Error", error?.message.toString())
                                    holder.maxBannerAds.visibility = View.GONE
                                }

                                override fun onAdDisplayed(ad: MaxAd?) {
                                }

                                override fun onAdHidden(ad: MaxAd?) {
                                }

                                override fun onAdClicked(ad: MaxAd?) {
                                }

                                override fun onAdExpanded(ad: MaxAd?) {
                                }

                                override fun onAdCollapsed(ad: MaxAd?) {
                                }

                                override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                                }

                            })
                            // A rebound header drops the banner of its previous bind first.
                            (holder.maxBannerAds.getChildAt(0) as? MaxAdView)?.destroy()
                            holder.maxBannerAds.removeAllViews()
                            holder.maxBannerAds.addView(maxAdView)
                            maxAdView.loadAd()
                        }
                    }
                }

            }
            LOADING -> {
                (holder as LoadingViewHolder).progressBar.visibility = ProgressBar.VISIBLE
            }
            ITEM -> {
                (holder as ItemViewHolder).apply {
                    try {
                        // One is subtracted for the header, so adapter position 1 reads
                        // episodes[0]. An out-of-range index is caught and logged, and the row
                        // keeps whatever it showed before.
                        val episode: Episode? = episodes[position - 1]

                        title.text = episode?.name
                        date.text = dateServerConvert(episode?.updated_at, "dd-MM-yyyy")
                        itemView.setOnClickListener {
                            onItemClickListener.onEpisodeClick(movie, episode)
                        }
                        // Only watched episodes get a dimmed row at half opacity; a reused row is
                        // set back to full opacity.
                        val rowAlpha = if (episode?.is_watched == true) 0.5f else 1f
                        title.alpha = rowAlpha
                        date.alpha = rowAlpha
                        layout.alpha = rowAlpha
                    } catch (e: IndexOutOfBoundsException) {
                        Log.d("Error index ", "${position + 1}")
                    }
                }
            }
        }
    }

    /**
     * The one extra slot is the header. A loading placeholder is already inside episodes, so 3
     * episodes plus loading give 5 rows.
     */
    override fun getItemCount(): Int {
        return episodes.size + 1
    }

    /**
     * The loading type applies only to the last position, episodes.size, and only while the flag
     * is set. With 3 episodes and the placeholder, size is 4 and position 4 is LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> HEADER
            position == episodes.size && isLoadingAdded -> LOADING
            else -> ITEM
        }
    }

    fun clearEpisodes() {
        val size = episodes.size
        // A refresh can clear the list while its loading row is still in it.
        isLoadingAdded = false
        // The header stays. Removal starts at adapter position 1 and covers every former entry,
        // placeholder included; nothing is notified when the list was already empty.
        if (size > 0) {
            this.episodes.clear()
            notifyItemRangeRemoved(1, size)
        }
    }

    fun addEpisodes(episodes: List<Episode?>) {
        // itemCount before adding is the adapter position of the first new entry. With 2 episodes
        // it is 3, so 5 new episodes are announced at positions 3 to 7.
        val start = itemCount
        this.episodes.addAll(episodes)
        notifyItemRangeInserted(start, episodes.size)
    }

    fun setLoading() {
        // After the add, adapter position episodes.size is the new last row: list index size - 1
        // plus the header offset.
        isLoadingAdded = true
        episodes.add(DummyModels.episode)
        notifyItemInserted(episodes.size)
    }

    fun removeLoading() {
        // Does nothing unless the flag is set. The last entry sits at adapter position size, hence
        // position + 1 in the notice, and it is removed only when non-null.
        if (isLoadingAdded) {
            isLoadingAdded = false
            val position = episodes.size - 1
            if (episodes[position] != null) {
                episodes.removeAt(position)
                notifyItemRemoved(position + 1)
            }
        }
    }

    /**
     * Collapses the description to three lines ending in "... More". Line counts and the layout
     * exist only after the view is measured, so the check runs in a posted task after the full
     * text is set. Text of three lines or fewer stays as set.
     */
    private fun setSpannedDescription(layoutView: TextView, description: String?) {
        if(description != null){
            val spannedDescription = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT)
            layoutView.text = spannedDescription
            layoutView.post {
                if(layoutView.lineCount > 3) {
                    val lineEnd = layoutView.layout.getLineVisibleEnd(2)
                    val moreText = " More"
                    // The cut keeps the visible end of the third line: with lineEnd 120 the text
                    // is cut at 120 - 5 - 3 = 112, and "... More" adds 8 characters. toString
                    // drops the HTML styling from the collapsed text.
                    val newText = spannedDescription.toString().substring(0,(lineEnd - moreText.length - 3)) + "..." + moreText
                    val endIndex = newText.indexOf("More")
                    val txtSpannable = SpannableString(newText)
                    txtSpannable.setSpan(null, endIndex, endIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    layoutView.text = txtSpannable
                }
            }
        }
    }

    companion object {
        /**
         * View type ids shared by getItemViewType and onCreateViewHolder; only their being
         * distinct matters in this code.
         */
        private const val HEADER = 1
        private const val ITEM = 3
        private const val LOADING = 2
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val movieName: TextView = view.findViewById(R.id.tv_movie_detail_title)
        val movieRating: TextView = view.findViewById(R.id.tv_movie_detail_ratings)
        val movieStatus: TextView = view.findViewById(R.id.tv_movie_detail_status)
        val movieGenre: TextView = view.findViewById(R.id.tv_movie_detail_genre)
        val movieImage: ImageView = view.findViewById(R.id.iv_movie_detail_image)
        val movieDesc: TextView = view.findViewById(R.id.tv_movie_detail_desc)
        val maxBannerAds: FrameLayout = view.findViewById(R.id.view_max_ad_banner)
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.pb_loading_row)
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = view.findViewById(R.id.layout_episode_row)
        val title: TextView = view.findViewById(R.id.tv_episode_row_title)
        val date: TextView = view.findViewById(R.id.tv_episode_row_date)
    }
}
