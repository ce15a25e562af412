package com.example.streamingapp

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [loadNextPage] once the last row of a paged list is on screen while [canLoad] holds, the
 * rule the list screens write inline. An empty list (first visible position -1) never pages.
 */
open class PagingScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val canLoad: () -> Boolean,
    private val loadNextPage: () -> Unit,
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (canLoad() && firstVisibleItemPosition >= 0 &&
            layoutManager.childCount + firstVisibleItemPosition >= layoutManager.itemCount
        ) {
            loadNextPage()
        }
    }
}

/**
 * Pages MovieActivity; isLoading is set before the request so one fling asks for a page once.
 */
class MovieScrollListener(layoutManager: LinearLayoutManager, activity: MovieActivity) :
    PagingScrollListener(layoutManager, { !activity.isLoading && !activity.isLastPage }, {
        activity.isLoading = true
        activity.requestDataApi(activity.currentPage)
    })

class HistoryScrollListener(layoutManager: LinearLayoutManager, activity: HistoryActivity) :
    PagingScrollListener(layoutManager, { !activity.isLoading && !activity.isLastPage }, {
        activity.isLoading = true
        activity.requestDataApi(activity.currentPage)
    })

class RequestScrollListener(layoutManager: LinearLayoutManager, activity: RequestActivity) :
    PagingScrollListener(layoutManager, { !activity.isLoading && !activity.isLastPage }, {
        activity.isLoading = true
        activity.requestDataApi(activity.currentPage)
    })
