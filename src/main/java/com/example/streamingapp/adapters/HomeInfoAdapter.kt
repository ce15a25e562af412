/*
 * Supplies the single header row of the home screen: a search button plus an optional line of info
 * text. The adapter always reports one item. The info text is hidden when it is null or empty, and
 * otherwise shown and made clickable. Both taps are forwarded to a listener, which must be set
 * through setOnItemClick before the row is tapped.
 */
package com.example.streamingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.streamingapp.R
import com.google.android.material.button.MaterialButton

class HomeInfoAdapter(private val infoText: String?): RecyclerView.Adapter<HomeInfoAdapter.ViewHolder>() {

    private lateinit var onItemClickListener: OnItemClickListener


    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val btnSearch: MaterialButton = view.findViewById(R.id.btn_home_search)
        val tvInfo: TextView = view.findViewById(R.id.tv_home_info)
    }

    override
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeInfoAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_info, parent, false)

        return ViewHolder(view)
    }

    override
    fun onBindViewHolder(holder: HomeInfoAdapter.ViewHolder, position: Int) {
        when {
            // When the text is empty, the view is removed from layout with GONE and no tap handler
            // is attached to it.
            infoText.isNullOrEmpty() -> {
                holder.tvInfo.visibility = View.GONE
            }
            else -> {
                holder.tvInfo.visibility = View.VISIBLE
                holder.tvInfo.text = infoText

                holder.tvInfo.setOnClickListener { onItemClickListener.onInfoClick() }
            }
        }

        holder.btnSearch.setOnClickListener {
            onItemClickListener.onSearchClick()
        }
    }

    override
    fun getItemCount(): Int {
        // Always one row, whatever infoText holds, so the search button is always shown.
        return 1
    }

    interface OnItemClickListener {
        fun onInfoClick()
        fun onSearchClick()
    }
}
