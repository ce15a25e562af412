package com.example.streamingapp

import com.example.streamingapp.networks.responses.BasicResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Removes the row of request [requestId], wherever it is by then, once the server has deleted it;
 * a failure keeps the row.
 */
class RequestDeleteCallback(
    private val activity: RequestActivity,
    private val requestId: Int,
) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        if (response.isSuccessful) activity.requestRowAdapter.removeRequestMovieWithId(requestId)
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
}
