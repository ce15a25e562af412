/*
 * A reply carrying only a message; the callbacks shown act on HTTP status.
 */
package com.example.streamingapp.networks.responses

data class BasicResponse(
    val message: String,
)
