/*
 * The login answer; token is the new bearer token from postMemberLogin.
 */
package com.example.streamingapp.networks.responses

data class LoginResponse(
    val token: String,
)
