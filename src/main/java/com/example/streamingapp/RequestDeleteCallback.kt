package com.example.streamingapp

import com.example.streamingapp.networks.responses.BasicResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Removes the request row at [position] once the server has deleted it; a failure keeps the row.
 */
class RequestDeleteCallback(
    private val activity: RequestActivity,
    private val position: Int,
) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        if (response.isSuccessful) activity.requestRowAdapter.removeRequestMovie(position)
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
}
