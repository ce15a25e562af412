package com.example.streamingapp

import com.example.streamingapp.networks.responses.BasicResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Empties the history list on screen once the server has cleared it; a failure leaves it shown.
 */
class ClearHistoryCallback(private val activity: HistoryActivity) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        if (response.isSuccessful) {
            activity.episodeHistoryRowAdapter.removeLoading()
            activity.episodeHistoryRowAdapter.clearEpisodes()
        }
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
}
